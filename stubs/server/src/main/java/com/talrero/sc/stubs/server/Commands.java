// Stand-in for the portal server's command dispatch (the portal server can't be had here): a map
// from command name to handler, shared by the HTTP endpoint and the broker responder. Each handler
// runs the project's own classes over the portal stand-in. A name without a handler goes to the
// portal stand-in's command manager (ping, ...). To add commands, register more handlers below.
package com.talrero.sc.stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.command.ICommand;
import com.talrero.portal.bizPolicy.command.ICommandManager;
import com.talrero.portal.system.PortalSystem;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Commands {

    /** A command: runs as the user with the JSON arguments; the result is sent back as JSON. */
    public interface Handler {
        Object handle(String userID, Map<String, Object> args) throws Exception;
    }

    /** Writes dates the way the remote calendar reads them. */
    public static final ObjectMapper JSON = new ObjectMapper()
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    static {
        CalendarCommands.register();
        DirectoryCommands.register();
    }

    private Commands() {
    }

    public static void register(String name, Handler handler) {
        HANDLERS.put(name, handler);
    }

    public static Object run(String name, String userID, Map<String, Object> args) throws Exception {
        Handler h = HANDLERS.get(name);
        if (h != null) {
            return h.handle(userID, args);
        }
        IContext ctx = ((IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class)).acquireContext(userID);
        ICommandManager cm = (ICommandManager) PortalSystem.getComponentProvider(ICommandManager.class);
        ICommand cmd = cm.getCommand(ctx, name);
        return cmd.handle(ctx, cmd.createBean(ctx, args));
    }
}
