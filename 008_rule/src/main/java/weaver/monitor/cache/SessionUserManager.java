package weaver.monitor.cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The logged-in user kept in the web session (attribute "_sesseion_user").
 */
public class SessionUserManager {

    public static final String SESSION_USER = "_sesseion_user";

    private static final SessionUserManager INSTANCE = new SessionUserManager();

    private SessionUserManager() {
    }

    public static SessionUserManager getInstance() {
        return INSTANCE;
    }

    /** Logs the request's session out: the user is removed and the session ended. */
    public void destroySession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        try {
            session.removeAttribute(SESSION_USER);
            session.invalidate();
        } catch (IllegalStateException e) {
            // already invalidated
        }
    }
}
