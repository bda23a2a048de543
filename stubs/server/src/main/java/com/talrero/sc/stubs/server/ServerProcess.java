// Stand-in for a running portal server (the portal server can't be had here): runs StandInServer
// in a JVM of its own, on this JVM's class path, so that a client JVM (a test) reaches it only
// over HTTP, the websocket and the broker, and keeps its own portal stand-in apart.
package com.talrero.sc.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ServerProcess implements AutoCloseable {
    private static final String STARTED = "Stand-in server on http://127.0.0.1:";
    private final Process process;
    private final int port;

    /** Starts the server on the port (0: any free port) with the system properties and seed files. */
    public ServerProcess(int port, Map<String, String> properties, String... seedFiles) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        properties.forEach((k, v) -> cmd.add("-D" + k + "=" + v));
        cmd.add(StandInServer.class.getName());
        cmd.add(String.valueOf(port));
        cmd.addAll(Arrays.asList(seedFiles));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder seen = new StringBuilder();
        int found = -1;
        String line;
        while (found < 0 && (line = out.readLine()) != null) {
            if (line.startsWith(STARTED)) {
                found = Integer.parseInt(line.substring(STARTED.length()).split("\\D", 2)[0]);
            } else {
                seen.append(line).append('\n');
            }
        }
        if (found < 0) {
            throw new IOException("The stand-in server did not start:\n" + seen);
        }
        this.port = found;
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    public int getPort() {
        return port;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
