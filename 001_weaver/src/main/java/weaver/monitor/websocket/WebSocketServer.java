/*
 * Keeps a registry from each targetPage path value to the sessions open on it. The open callback
 * adds a session, and close, error and any send that meets a closed session take it out again. The
 * static checkOnline and sendMessage read the same map, so other server code can test or push to a
 * page without an endpoint instance.
 */
package weaver.monitor.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import weaver.monitor.log.Logger;

/**
 * Browser websocket of the platform: a page opens /websocket/{targetPage} and receives the messages
 * that the server pushes to that targetPage.
 */
@ServerEndpoint("/websocket/{targetPage}")
public class WebSocketServer {
    private static final Logger logger = Logger.getLogger(WebSocketServer.class);

    /**
     * Static, so every endpoint instance shares it; the concurrent map and key sets let callbacks
     * and senders on different threads work on it together.
     */
    private static final Map<String, Set<Session>> PAGES = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("targetPage") String targetPage) {
        PAGES.computeIfAbsent(targetPage, k -> ConcurrentHashMap.newKeySet()).add(session);
    }

    @OnClose
    public void onClose(Session session, @PathParam("targetPage") String targetPage) {
        remove(targetPage, session);
    }

    @OnError
    public void onError(Session session, @PathParam("targetPage") String targetPage, Throwable error) {
        logger.warn("websocket of page {} failed: {}", targetPage, error.getMessage());
        remove(targetPage, session);
    }

    private static void remove(String targetPage, Session session) {
        Set<Session> sessions = PAGES.get(targetPage);
        if (sessions != null) {
            sessions.remove(session);
            if (sessions.isEmpty()) {
                // The two-argument remove drops the entry only while it still maps to this same
                // set.
                PAGES.remove(targetPage, sessions);
            }
        }
    }

    /**
     * Whether a browser page is open on this targetPage.
     */
    public static boolean checkOnline(String targetPage) {
        if (targetPage == null) {
            return false;
        }
        Set<Session> sessions = PAGES.get(targetPage);
        // A set can still hold a session that has closed; only an open one counts.
        return sessions != null && sessions.stream().anyMatch(Session::isOpen);
    }

    /**
     * Sends a text to every open session of the targetPage.
     */
    public static void sendMessage(String targetPage, String message) {
        if (targetPage == null) {
            return;
        }
        Set<Session> sessions = PAGES.get(targetPage);
        if (sessions == null) {
            return;
        }
        for (Session session : sessions) {
            if (!session.isOpen()) {
                // The concurrent key set's iterator allows removal during this loop.
                remove(targetPage, session);
                continue;
            }
            try {
                // Locking the session keeps two concurrent sends to one session from overlapping
                // on its blocking remote.
                synchronized (session) {
                    session.getBasicRemote().sendText(message);
                }
            } catch (IOException e) {
                logger.warn("websocket send to page {} failed: {}", targetPage, e.getMessage());
            }
        }
    }
}
