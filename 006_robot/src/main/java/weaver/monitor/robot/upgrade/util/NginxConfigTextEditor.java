/*
 * Merges a set of nginx location blocks into one chosen server block of a configuration text. The
 * snippet's locations are parsed into a path-keyed map. The server blocks lying outside any braces
 * are found and scored, and the winner's body is rebuilt with inserts and replacements before
 * being spliced back; text outside that server is kept as it was. Every parser walks the text with
 * a scanner state that ignores braces and keywords inside quotes and '#' comments.
 */
package weaver.monitor.robot.upgrade.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NginxConfigTextEditor {
    /**
     * Matches a location for exactly /api, followed by whitespace, '{' or line end, so 'location
     * /api/file' does not count. Like the other flag patterns it runs on raw text, so
     * commented-out lines match too.
     */
    private static final Pattern LOCATION_API_PATTERN =
            Pattern.compile("(?m)^\\s*location\\s+/api(\\s|\\{|$)");

    /**
     * Case-sensitive and anchored to line start; \b still lets 'weaver-gateway;' or
     * 'weaver-gateway/x' match.
     */
    private static final Pattern PROXY_WEAVER_GATEWAY_PATTERN =
            Pattern.compile("(?m)^\\s*proxy_pass\\s+http://weaver-gateway\\b");

    /**
     * 'listen 443 ssl' matches; 'listen [::]:443' does not, because 443 must follow the keyword
     * directly.
     */
    private static final Pattern LISTEN_443_PATTERN =
            Pattern.compile("(?mi)^\\s*listen\\s+443\\b");

    /**
     * Not line-anchored; \b rejects a longer port such as 106000.
     */
    private static final Pattern PROXY_LOCAL_10600_PATTERN =
            Pattern.compile("(?mi)\\bproxy_pass\\s+http://127\\.0\\.0\\.1:10600\\b");

    /**
     * Group 1 holds the arguments up to ';', a newline or '#', e.g. '[::]:443 ssl' from 'listen
     * [::]:443 ssl;'.
     */
    private static final Pattern LISTEN_PORT_PATTERN =
            Pattern.compile("(?mi)^\\s*listen\\s+([^;\\n#]+)");

    private NginxConfigTextEditor() {
    }

    /**
     * Returns the input unchanged when it is blank, when the snippet holds no location blocks, or
     * when the merge leaves the chosen body identical. Throws IllegalStateException when no
     * top-level server exists. The result keeps everything before the chosen block's 'server'
     * keyword and everything after its closing brace.
     */
    public static String upsertLocationsIntoBusinessServer(String existingConfig, String newLocationsConfig) {
        if (isBlank(existingConfig)) {
            return existingConfig;
        }

        Map<String, String> newBlocks = parseLocationBlocksText(newLocationsConfig);
        if (newBlocks.isEmpty()) {
            return existingConfig;
        }

        List<NginxServerBlock> servers = parseTopLevelServerBlocks(existingConfig);
        if (servers.isEmpty()) {
            throw new IllegalStateException("未找到 server 块，无法写入 location");
        }

        NginxServerBlock target = selectBusinessServer(servers);
        String lineSeparator = detectLineSeparator(existingConfig);
        String updatedBody = upsertLocationsInServerBody(target.getBody(), newBlocks, lineSeparator);
        if (equals(target.getBody(), updatedBody)) {
            return existingConfig;
        }

        String updatedServerText = rebuildServerText(existingConfig, target, updatedBody);
        return existingConfig.substring(0, target.getStartIndex())
                + updatedServerText
                + existingConfig.substring(target.getEndIndex() + 1);
    }

    /**
     * Only a case-insensitive whole-word 'server' at brace depth 0, outside quotes and comments,
     * starts a block. Servers nested in an http block and the 'server' lines of an upstream block
     * are therefore not returned. Each hit records its keyword, '{' and '}' offsets, text, body,
     * flags and listen ports. An unmatched brace ends the scan, keeping the blocks found so far.
     */
    public static List<NginxServerBlock> parseTopLevelServerBlocks(String configText) {
        List<NginxServerBlock> blocks = new ArrayList<NginxServerBlock>();
        if (isBlank(configText)) {
            return blocks;
        }

        ScannerState state = new ScannerState();
        int braceDepth = 0;
        for (int i = 0; i < configText.length(); ) {
            char c = configText.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                i++;
                continue;
            }
            if (c == '{') {
                braceDepth++;
                i++;
                continue;
            }
            if (c == '}') {
                braceDepth = Math.max(0, braceDepth - 1);
                i++;
                continue;
            }
            if (braceDepth != 0) {
                i++;
                continue;
            }
            if (!isWordTokenAt(configText, i, "server")) {
                i++;
                continue;
            }

            int tokenStart = i;
            // Starts from the current quote/comment context; the state is copied, so this
            // look-ahead does not advance it.
            int openBraceIndex = findNextOpenBrace(configText, tokenStart + "server".length(), state);
            if (openBraceIndex < 0) {
                i++;
                continue;
            }
            int endIndex = findMatchingBrace(configText, openBraceIndex);
            if (endIndex < 0) {
                break;
            }

            String serverText = configText.substring(tokenStart, endIndex + 1);
            String serverBody = configText.substring(openBraceIndex + 1, endIndex);
            boolean hasLocationApi = LOCATION_API_PATTERN.matcher(serverText).find();
            boolean hasProxyWeaverGateway = PROXY_WEAVER_GATEWAY_PATTERN.matcher(serverText).find();
            boolean hasListen443 = LISTEN_443_PATTERN.matcher(serverText).find();
            boolean hasProxyToLocal10600 = PROXY_LOCAL_10600_PATTERN.matcher(serverText).find();
            List<Integer> listenPorts = parseListenPorts(serverText);
            blocks.add(new NginxServerBlock(tokenStart, openBraceIndex, endIndex, serverText, serverBody,
                    hasLocationApi, hasProxyWeaverGateway, hasListen443, hasProxyToLocal10600, listenPorts));

            // The block's characters were scanned by other state objects and never fed to this
            // one. The scan therefore resumes past '}' with state and depth reset as at top level.
            i = endIndex + 1;
            state.reset();
            braceDepth = 0;
        }
        return blocks;
    }

    /**
     * A later block must score strictly higher to win, so ties keep the earliest. Example: a port
     * 80 listener with 'location /api' scores 10200 and beats a 10600 listener without it, which
     * scores 500.
     */
    private static NginxServerBlock selectBusinessServer(List<NginxServerBlock> servers) {
        NginxServerBlock best = null;
        int bestScore = Integer.MIN_VALUE;
        for (NginxServerBlock b : servers) {
            int score = scoreServerBlock(b);
            if (best == null || score > bestScore) {
                best = b;
                bestScore = score;
            }
        }
        return best == null ? servers.get(0) : best;
    }

    /**
     * Adds 10000 for the /api location and 5000 for the gateway proxy. Adds 200 without a 443
     * listener or -50 with one, and 300 for port 10600 or 20600. Example: /api plus gateway on
     * port 80 gives 15200.
     */
    private static int scoreServerBlock(NginxServerBlock b) {
        if (b == null) {
            return Integer.MIN_VALUE;
        }

        // 最低优先级：监听 443 且代理到本地 10600、又不含 /api 入口的 server
        if (b.isHasListen443() && b.isHasProxyToLocal10600() && !b.isHasLocationApi() && !b.isHasProxyWeaverGateway()) {
            // Every other block scores at least -50, so this value loses to any of them yet still
            // beats the null score.
            return Integer.MIN_VALUE / 2;
        }

        int score = 0;
        if (b.isHasLocationApi()) {
            score += 10000;
        }
        if (b.isHasProxyWeaverGateway()) {
            score += 5000;
        }
        // 默认倾向选择非 443 的 server
        if (!b.isHasListen443()) {
            score += 200;
        } else {
            score -= 50;
        }
        if (b.getListenPorts().contains(10600) || b.getListenPorts().contains(20600)) {
            score += 300;
        }
        return score;
    }

    /**
     * Offsets are made relative to the block start so they can index its stored text. Only the
     * part between '{' and '}' is swapped, and its line breaks are rewritten to the whole file's
     * separator.
     */
    private static String rebuildServerText(String wholeConfig, NginxServerBlock target, String updatedBody) {
        int openBraceOffset = target.getOpenBraceIndex() - target.getStartIndex();
        int closeBraceOffset = target.getEndIndex() - target.getStartIndex();
        String serverText = target.getText();
        String prefix = serverText.substring(0, openBraceOffset + 1);
        String suffix = serverText.substring(closeBraceOffset); // includes '}'
        String lineSeparator = detectLineSeparator(wholeConfig);
        String body = normalizeLineSeparators(updatedBody, lineSeparator);
        return prefix + body + suffix;
    }

    /**
     * New paths absent from the body are inserted before the existing '/api' location, else before
     * '/', else at the end, and present paths are replaced in place. An existing
     * /api/file/visitstatic is dropped while newBlocks still holds that path, and the snippet's
     * version goes with the inserts. A blank body, as in 'server {}', is returned unchanged.
     * newBlocks is mutated: entries are removed once written, and later containsKey checks see
     * that.
     */
    private static String upsertLocationsInServerBody(String serverBody,
                                                      Map<String, String> newBlocks,
                                                      String lineSeparator) {
        if (isBlank(serverBody) || newBlocks == null || newBlocks.isEmpty()) {
            return serverBody;
        }
        String locationIndent = detectLocationIndent(serverBody);

        // existing
        List<LocationBlock> existing = parseLocationBlocksInServerBody(serverBody);
        Set<String> existingPaths = new LinkedHashSet<String>();
        for (LocationBlock b : existing) {
            existingPaths.add(b.normalizedPath);
        }

        // determine inserts + replaces
        Set<String> insertPaths = new LinkedHashSet<String>();
        for (String p : newBlocks.keySet()) {
            if (!existingPaths.contains(p)) {
                insertPaths.add(p);
            }
        }
        // always (re)insert visitstatic if we have it
        if (newBlocks.containsKey("/api/file/visitstatic")) {
            insertPaths.add("/api/file/visitstatic");
        }

        Set<String> replacePaths = new LinkedHashSet<String>();
        for (String p : newBlocks.keySet()) {
            if (existingPaths.contains(p) && !equals(p, "/api/file/visitstatic")) {
                replacePaths.add(p);
            }
        }

        // build insert position anchor: before /api (preferred), else before '/', else at end
        String anchorPath = null;
        if (existingPaths.contains("/api")) {
            anchorPath = "/api";
        } else if (existingPaths.contains("/")) {
            anchorPath = "/";
        }

        // perform single-pass rebuild
        StringBuilder out = new StringBuilder(serverBody.length() + 512);
        int lastEnd = 0;
        boolean inserted = false;

        // Text between locations, such as other directives and comments, flows through 'before',
        // so only the location blocks themselves are dropped or swapped.
        for (LocationBlock loc : existing) {
            // append text before this location
            String before = serverBody.substring(lastEnd, loc.startIndex);

            // always drop visitstatic if we will insert updated version
            if (equals(loc.normalizedPath, "/api/file/visitstatic") && newBlocks.containsKey("/api/file/visitstatic")) {
                out.append(before);
                lastEnd = loc.endExclusive;
                continue;
            }

            // insert missing blocks before selected anchor
            if (!inserted && !isBlank(anchorPath) && equals(loc.normalizedPath, anchorPath)) {
                out.append(before);
                appendInsertBlocks(out, insertPaths, newBlocks, locationIndent, lineSeparator);
                inserted = true;
                before = ""; // already appended
            }

            // replace existing blocks for selected paths
            if (replacePaths.contains(loc.normalizedPath) && newBlocks.containsKey(loc.normalizedPath)) {
                // The replacement is re-indented and followed by a separator, while the whitespace
                // that followed the old block remains in the next 'before' or in the tail.
                out.append(before);
                out.append(indentLocationBlock(newBlocks.get(loc.normalizedPath), locationIndent, lineSeparator));
                out.append(lineSeparator);
                newBlocks.remove(loc.normalizedPath);
            } else {
                out.append(before);
                out.append(loc.fullText);
            }

            lastEnd = loc.endExclusive;
        }

        // remaining tail
        String remaining = serverBody.substring(lastEnd);
        out.append(remaining);

        // if anchor not found and there are inserts, append at end of server body with separator
        if (!inserted && !insertPaths.isEmpty()) {
            if (!endsWithLineSeparator(out, lineSeparator)) {
                out.append(lineSeparator);
            }
            appendInsertBlocks(out, insertPaths, newBlocks, locationIndent, lineSeparator);
        }

        return out.toString();
    }

    /**
     * Writes paths in set order, skipping any whose block is blank or already removed (get gives
     * null). Each block is indented and followed by two separators, leaving a blank line after it.
     * A separator is added before later blocks only if the buffer lacks one.
     */
    private static void appendInsertBlocks(StringBuilder out,
                                           Set<String> insertPaths,
                                           Map<String, String> newBlocks,
                                           String locationIndent,
                                           String lineSeparator) {
        if (out == null || insertPaths == null || insertPaths.isEmpty() || newBlocks == null) {
            return;
        }
        boolean first = true;
        for (String path : insertPaths) {
            String block = newBlocks.get(path);
            if (isBlank(block)) {
                continue;
            }
            if (!first && !endsWithLineSeparator(out, lineSeparator)) {
                out.append(lineSeparator);
            }
            out.append(indentLocationBlock(block, locationIndent, lineSeparator)).append(lineSeparator).append(lineSeparator);
            // remove so duplicates not inserted again in other branches
            newBlocks.remove(path);
            first = false;
        }
    }

    /**
     * An empty buffer counts as ending with a separator, so nothing is written ahead of the first
     * block.
     */
    private static boolean endsWithLineSeparator(StringBuilder sb, String lineSeparator) {
        if (sb == null || sb.length() == 0) {
            return true;
        }
        if (sb.length() < lineSeparator.length()) {
            return false;
        }
        return sb.substring(sb.length() - lineSeparator.length()).equals(lineSeparator);
    }

    /**
     * Trims the block, splits it on any line break, drops blank lines and rejoins with
     * lineSeparator without a trailing one. 'location ' lines and bare '}' get baseIndent, and all
     * others get four more spaces, so nesting collapses to one level. Example with a four-space
     * base: 'location /a {', 'proxy_pass x;' and '}' get 4, 8 and 4 spaces.
     */
    private static String indentLocationBlock(String rawBlock, String baseIndent, String lineSeparator) {
        if (isBlank(rawBlock)) {
            return rawBlock;
        }
        String innerIndent = baseIndent + "    ";
        String normalized = rawBlock.trim();
        String[] lines = normalized.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        StringBuilder sb = new StringBuilder(normalized.length() + 32);
        for (String line : lines) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(lineSeparator);
            }
            if (trimmed.startsWith("location ") || trimmed.equals("}")) {
                sb.append(baseIndent).append(trimmed);
            } else {
                sb.append(innerIndent).append(trimmed);
            }
        }
        return sb.toString();
    }

    /**
     * Copies the whitespace before the first 'location' line. A body without one gets eight
     * spaces, and a blank body gets four.
     */
    private static String detectLocationIndent(String serverBody) {
        if (isBlank(serverBody)) {
            return "    ";
        }
        Matcher m = Pattern.compile("(?m)^([ \\t]*)location\\s+").matcher(serverBody);
        if (m.find()) {
            String indent = m.group(1);
            return indent == null ? "    " : indent;
        }
        // 未找到已有 location 时默认缩进 8 个空格
        return "        ";
    }

    /**
     * The same depth-0 scan as for servers, applied to one body: nested locations are skipped and
     * offsets are relative to the body. The path is everything between the keyword and '{', so a
     * modifier such as '=' stays in it.
     */
    private static List<LocationBlock> parseLocationBlocksInServerBody(String serverBody) {
        List<LocationBlock> blocks = new ArrayList<LocationBlock>();
        if (isBlank(serverBody)) {
            return blocks;
        }

        ScannerState state = new ScannerState();
        int braceDepth = 0;
        for (int i = 0; i < serverBody.length(); ) {
            char c = serverBody.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                i++;
                continue;
            }
            if (c == '{') {
                braceDepth++;
                i++;
                continue;
            }
            if (c == '}') {
                braceDepth = Math.max(0, braceDepth - 1);
                i++;
                continue;
            }
            if (braceDepth != 0) {
                i++;
                continue;
            }
            if (!isWordTokenAt(serverBody, i, "location")) {
                i++;
                continue;
            }

            int start = i;
            int openBrace = findNextOpenBrace(serverBody, start + "location".length(), state);
            if (openBrace < 0) {
                i++;
                continue;
            }
            String path = serverBody.substring(start + "location".length(), openBrace).trim();
            int endBrace = findMatchingBrace(serverBody, openBrace);
            if (endBrace < 0) {
                break;
            }
            int endExclusive = endBrace + 1;
            String full = serverBody.substring(start, endExclusive);
            blocks.add(new LocationBlock(start, endExclusive, normalizeLocationPath(path), full));

            i = endExclusive;
            state.reset();
            braceDepth = 0;
        }
        return blocks;
    }

    /**
     * Maps each normalized path to its trimmed block text, in snippet order. A repeated path keeps
     * its first position but takes the later text, since LinkedHashMap.put on an existing key does
     * not move it.
     */
    private static Map<String, String> parseLocationBlocksText(String config) {
        Map<String, String> blocks = new LinkedHashMap<String, String>();
        if (isBlank(config)) {
            return blocks;
        }

        ScannerState state = new ScannerState();
        int braceDepth = 0;
        for (int i = 0; i < config.length(); ) {
            char c = config.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                i++;
                continue;
            }
            if (c == '{') {
                braceDepth++;
                i++;
                continue;
            }
            if (c == '}') {
                braceDepth = Math.max(0, braceDepth - 1);
                i++;
                continue;
            }
            if (braceDepth != 0) {
                i++;
                continue;
            }
            if (!isWordTokenAt(config, i, "location")) {
                i++;
                continue;
            }

            int start = i;
            int openBrace = findNextOpenBrace(config, start + "location".length(), state);
            if (openBrace < 0) {
                i++;
                continue;
            }
            String path = config.substring(start + "location".length(), openBrace).trim();
            int endBrace = findMatchingBrace(config, openBrace);
            if (endBrace < 0) {
                break;
            }
            int endExclusive = endBrace + 1;
            String full = config.substring(start, endExclusive).trim();
            blocks.put(normalizeLocationPath(path), full);

            i = endExclusive;
            state.reset();
            braceDepth = 0;
        }
        return blocks;
    }

    /**
     * Makes snippet and body paths comparable. '~' paths stay as written, a missing leading '/' is
     * added, and one trailing '/' is removed unless the path is '/'. Examples: 'api/' and '/api/'
     * both give '/api'; '= /x' gives '/= /x' on both sides.
     */
    private static String normalizeLocationPath(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        if (trimmed.startsWith("~")) {
            return trimmed;
        }
        if (!trimmed.startsWith("/")) {
            trimmed = "/" + trimmed;
        }
        if (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Case-insensitive; the neighbouring characters must not be letters, digits or '_', and the
     * string ends are read as '\0'. 'server_name' and 'myserver' fail, while 'server{' passes.
     */
    private static boolean isWordTokenAt(String text, int index, String token) {
        int end = index + token.length();
        if (index < 0 || end > text.length()) {
            return false;
        }
        if (!text.regionMatches(true, index, token, 0, token.length())) {
            return false;
        }
        char before = index > 0 ? text.charAt(index - 1) : '\0';
        char after = end < text.length() ? text.charAt(end) : '\0';
        return !isWordChar(before) && !isWordChar(after);
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * Returns the next '{' outside quotes and comments, or -1, working on a copy of sharedState;
     * it does not stop at ';'.
     */
    private static int findNextOpenBrace(String text, int fromIndex, ScannerState sharedState) {
        ScannerState state = sharedState == null ? new ScannerState() : sharedState.copy();
        for (int i = fromIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                continue;
            }
            if (c == '{') {
                return i;
            }
        }
        return -1;
    }

    /**
     * A fresh scanner starts at the brace and counts unquoted, uncommented braces until depth
     * returns to zero; '{ a { b } }' from 0 gives the last '}'. Gives -1 for a non-brace index or
     * unbalanced text.
     */
    private static int findMatchingBrace(String text, int openBraceIndex) {
        if (openBraceIndex < 0 || openBraceIndex >= text.length() || text.charAt(openBraceIndex) != '{') {
            return -1;
        }
        ScannerState state = new ScannerState();
        int depth = 0;
        for (int i = openBraceIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            state.accept(c);
            if (!state.isEffectiveChar()) {
                continue;
            }
            if (c == '{') {
                depth++;
                continue;
            }
            if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Takes the first argument, cuts at its last ':' and reads the first digit run: '80
     * default_server' gives 80, and '[::]:443 ssl' gives 443. Values without digits are skipped,
     * and values too large for int are skipped because the parse exception is caught.
     */
    private static List<Integer> parseListenPorts(String serverText) {
        List<Integer> ports = new ArrayList<Integer>();
        if (isBlank(serverText)) {
            return ports;
        }
        Matcher m = LISTEN_PORT_PATTERN.matcher(serverText);
        while (m.find()) {
            String part = trimToEmpty(m.group(1));
            if (isBlank(part)) {
                continue;
            }
            // An address:port argument keeps only the part after the last ':'.
            String address = part.split("\\s+")[0];
            int colon = address.lastIndexOf(':');
            if (colon >= 0) {
                part = address.substring(colon + 1);
            }
            // 取出第一个连续数字
            String digits = extractFirstNumber(part);
            if (isBlank(digits)) {
                continue;
            }
            try {
                ports.add(Integer.parseInt(digits));
            } catch (Exception ignored) {
            }
        }
        return ports;
    }

    /**
     * First maximal run of ASCII digits, or null; 'abc12d34' gives '12'.
     */
    private static String extractFirstNumber(String text) {
        if (isBlank(text)) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                int j = i + 1;
                while (j < text.length()) {
                    char cj = text.charAt(j);
                    if (cj >= '0' && cj <= '9') {
                        j++;
                        continue;
                    }
                    break;
                }
                return text.substring(i, j);
            }
        }
        return null;
    }

    /**
     * One CRLF anywhere makes the whole text count as CRLF; otherwise, including text with only
     * lone CR, LF is used.
     */
    private static String detectLineSeparator(String text) {
        if (text != null && text.contains("\r\n")) {
            return "\r\n";
        }
        return "\n";
    }

    /**
     * CRLF and lone CR become LF first, then LF becomes the target, so mixed input comes out
     * uniform.
     */
    private static String normalizeLineSeparators(String text, String lineSeparator) {
        if (text == null) {
            return null;
        }
        String normalized = text.replace("\r\n", "\n").replace("\r", "\n");
        if ("\n".equals(lineSeparator)) {
            return normalized;
        }
        return normalized.replace("\n", lineSeparator);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean equals(String a, String b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    private static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * startIndex is the 'l' of the keyword and endExclusive is one past the closing '}', both
     * relative to the server body; fullText is that exact, untrimmed slice.
     */
    private static class LocationBlock {
        private final int startIndex;
        private final int endExclusive;
        private final String normalizedPath;
        private final String fullText;

        private LocationBlock(int startIndex, int endExclusive, String normalizedPath, String fullText) {
            this.startIndex = startIndex;
            this.endExclusive = endExclusive;
            this.normalizedPath = normalizedPath;
            this.fullText = fullText;
        }
    }

    /**
     * Holds the quote and comment context. accept must see every character in order, since each
     * flag depends on all earlier characters.
     */
    private static class ScannerState {
        private boolean inSingleQuote;
        private boolean inDoubleQuote;
        private boolean inLineComment;

        void reset() {
            inSingleQuote = false;
            inDoubleQuote = false;
            inLineComment = false;
        }

        ScannerState copy() {
            ScannerState s = new ScannerState();
            s.inSingleQuote = inSingleQuote;
            s.inDoubleQuote = inDoubleQuote;
            s.inLineComment = inLineComment;
            return s;
        }

        /**
         * '#' opens a comment only outside quotes, and the comment ends at CR or LF. A quote
         * toggles only outside the other kind, so the apostrophe in "it's" stays inside the
         * double-quoted string.
         */
        void accept(char c) {
            if (inLineComment) {
                if (c == '\n' || c == '\r') {
                    inLineComment = false;
                }
                return;
            }

            if (!inSingleQuote && !inDoubleQuote && c == '#') {
                inLineComment = true;
                return;
            }

            if (c == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote;
                return;
            }
            if (c == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote;
            }
        }

        /**
         * Reflects the state after the latest accept: '#' and an opening quote are not effective,
         * while a closing quote and a comment-ending line break are.
         */
        boolean isEffectiveChar() {
            return !inLineComment && !inSingleQuote && !inDoubleQuote;
        }
    }
}
