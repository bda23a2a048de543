// Stand-in for the portal server's HTTP command endpoint POST /api/command/<name> (the portal
// server can't be had here). The login command impersonateandgetaxsrft checks j_username and
// j_password against the portal stand-in's directory, keeps remoteUserID in the session (cookie)
// and answers the session's token as a JSON string. Every other command needs that session and
// its token in the JSON argument "axsrft" (else 401) and runs as remoteUserID.
package com.talrero.sc.stubs.server;

import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy;
import com.talrero.portal.system.PortalSystem;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CommandServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final String LOGIN = "impersonateandgetaxsrft";

    @Override
    @SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        try {
            if (LOGIN.equals(name)) {
                IDirSystemBizPolicy dir = (IDirSystemBizPolicy) ((IBizPolicyManager) PortalSystem
                        .getComponentProvider(IBizPolicyManager.class)).getBizPolicy("directorysystem");
                if (dir.authenticateUser(null, req.getParameter("j_username"), req.getParameter("j_password"), null,
                        false) == null) {
                    write(resp, 401, Collections.singletonMap("message", "Wrong user name or password"));
                    return;
                }
                HttpSession session = req.getSession(true);
                String user = req.getParameter("remoteUserID");
                session.setAttribute("user", user != null ? user : req.getParameter("j_username"));
                session.setAttribute("axsrft", UUID.randomUUID().toString());
                write(resp, 200, session.getAttribute("axsrft"));
                return;
            }
            Map<String, Object> args = Commands.JSON.readValue(req.getInputStream(), Map.class);
            if ("ping".equals(name)) { // open to all: the online-server detectors ping before signing in
                write(resp, 200, Commands.run(name, "sysadmin", args));
                return;
            }
            HttpSession session = req.getSession(false);
            if (session == null || !Objects.equals(session.getAttribute("axsrft"), args.remove("axsrft"))) {
                write(resp, 401, Collections.singletonMap("message", "Not signed in, or the token is not valid"));
                return;
            }
            write(resp, 200, Commands.run(name, (String) session.getAttribute("user"), args));
        } catch (Exception e) {
            write(resp, 500, Collections.singletonMap("message", String.valueOf(e.getMessage())));
        }
    }

    private static void write(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.getOutputStream().write(Commands.JSON.writeValueAsBytes(body));
    }
}
