package hotswap;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.robot.upgrade.util.NginxServerBlock;

/**
 * Server-side edits of nginx configuration text, all on the "business" server block (the top-level
 * server that holds location /api or proxies to weaver-gateway, preferring one not on 443). Server
 * blocks are parsed and locations upserted by weaver.monitor.robot.upgrade.util.NginxConfigTextEditor,
 * so both sides edit the same way.
 */
public final class NginxConfigTextEditor {

    /**
     * An OPTIONS short-cut that answers 204: if ($request_method = OPTIONS) { ... return 204; }
     */
    private static final Pattern OPTIONS_204_PATTERN = Pattern.compile(
            "(?m)^([ \\t]*)if\\s*\\(\\s*\\$request_method\\s*=\\s*['\"]?OPTIONS['\"]?\\s*\\)\\s*\\{([^{}]*?)return\\s+204\\s*;([^{}]*)\\}",
            Pattern.CASE_INSENSITIVE);

    private NginxConfigTextEditor() {
    }

    public static String upsertLocationsIntoBusinessServer(String existingConfig, String newLocationsConfig) {
        return weaver.monitor.robot.upgrade.util.NginxConfigTextEditor.upsertLocationsIntoBusinessServer(existingConfig, newLocationsConfig);
    }

    /**
     * True when the business server has a top-level location with this path (trailing "/" ignored).
     */
    public static boolean hasLocationInBusinessServer(String configText, String locationPath) {
        return findLocationBody(configText, locationPath) != null;
    }

    /**
     * The root directive of the business server's location, or null.
     */
    public static String findRootInBusinessServerLocation(String configText, String locationPath) {
        return findDirective(findLocationBody(configText, locationPath), "root");
    }

    /**
     * The alias directive of the business server's location, or null.
     */
    public static String findAliasInBusinessServerLocation(String configText, String locationPath) {
        return findDirective(findLocationBody(configText, locationPath), "alias");
    }

    /**
     * Rewrites the old OPTIONS pre-flight answer of the business server, a bare "return 204", so that
     * it sends the CORS headers the browser needs first. Blocks that already send
     * Access-Control-Allow-Origin are left alone, so a second run changes nothing; text without a
     * business server is returned unchanged.
     */
    public static String replaceOldOptions204InBusinessServer(String configText) {
        NginxServerBlock server = businessServer(configText);
        if (server == null) {
            return configText;
        }
        String body = server.getBody();
        Matcher m = OPTIONS_204_PATTERN.matcher(body);
        StringBuilder sb = new StringBuilder();
        boolean changed = false;
        while (m.find()) {
            String inner = m.group(2) + m.group(3);
            if (inner.toLowerCase().contains("access-control-allow-origin")) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            String indent = m.group(1);
            String in = indent + "    ";
            String nl = configText.contains("\r\n") ? "\r\n" : "\n";
            String replacement = indent + "if ($request_method = 'OPTIONS') {" + nl
                    + in + "add_header Access-Control-Allow-Origin $http_origin always;" + nl
                    + in + "add_header Access-Control-Allow-Credentials true always;" + nl
                    + in + "add_header Access-Control-Allow-Methods 'GET, POST, PUT, DELETE, PATCH, OPTIONS' always;" + nl
                    + in + "add_header Access-Control-Allow-Headers $http_access_control_request_headers always;" + nl
                    + in + "add_header Access-Control-Max-Age 1728000 always;" + nl
                    + in + "return 204;" + nl
                    + indent + "}";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            changed = true;
        }
        if (!changed) {
            return configText;
        }
        m.appendTail(sb);
        int bodyStart = server.getOpenBraceIndex() + 1;
        return configText.substring(0, bodyStart) + sb + configText.substring(server.getEndIndex());
    }

    private static NginxServerBlock businessServer(String configText) {
        if (configText == null || configText.trim().isEmpty()) {
            return null;
        }
        List<NginxServerBlock> servers = weaver.monitor.robot.upgrade.util.NginxConfigTextEditor.parseTopLevelServerBlocks(configText);
        NginxServerBlock best = null;
        int bestScore = Integer.MIN_VALUE;
        for (NginxServerBlock b : servers) {
            int score = (b.isHasLocationApi() ? 10000 : 0) + (b.isHasProxyWeaverGateway() ? 5000 : 0)
                    + (b.isHasListen443() ? -50 : 200)
                    + (b.getListenPorts().contains(10600) || b.getListenPorts().contains(20600) ? 300 : 0);
            if (b.isHasListen443() && b.isHasProxyToLocal10600() && !b.isHasLocationApi() && !b.isHasProxyWeaverGateway()) {
                score = Integer.MIN_VALUE / 2;
            }
            if (best == null || score > bestScore) {
                best = b;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The text between the braces of the business server's top-level location whose path matches,
     * or null.
     */
    private static String findLocationBody(String configText, String locationPath) {
        NginxServerBlock server = businessServer(configText);
        if (server == null || locationPath == null) {
            return null;
        }
        String body = server.getBody();
        String wanted = normalizePath(locationPath);
        int depth = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '#') {
                int eol = body.indexOf('\n', i);
                i = eol < 0 ? body.length() : eol;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth = Math.max(0, depth - 1);
            } else if (depth == 0 && body.startsWith("location", i)
                    && (i == 0 || !Character.isLetterOrDigit(body.charAt(i - 1)))
                    && i + 8 < body.length() && Character.isWhitespace(body.charAt(i + 8))) {
                int open = body.indexOf('{', i);
                if (open < 0) {
                    return null;
                }
                int close = matchingBrace(body, open);
                if (close < 0) {
                    return null;
                }
                String path = body.substring(i + 8, open).trim();
                if (normalizePath(path).equals(wanted)) {
                    return body.substring(open + 1, close);
                }
                i = close;
            }
        }
        return null;
    }

    private static int matchingBrace(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static String findDirective(String locationBody, String name) {
        if (locationBody == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?m)^\\s*" + name + "\\s+([^;#]+);").matcher(locationBody);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String normalizePath(String path) {
        String p = path.trim();
        if (p.startsWith("=") || p.startsWith("^~")) {
            p = p.substring(p.startsWith("=") ? 1 : 2).trim();
        }
        if (p.startsWith("~")) {
            return p;
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
