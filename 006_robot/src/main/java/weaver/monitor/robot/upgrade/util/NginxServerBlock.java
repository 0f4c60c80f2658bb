/*
 * Immutable record of one server block found in an nginx config text: its position, its text, and
 * flags and listen ports read from it by regex. The editor uses the flags and ports to choose
 * which server to modify, and the indexes to splice the rewritten block back in.
 */
package weaver.monitor.robot.upgrade.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NginxServerBlock {
    /**
     * Index of the "server" keyword in the whole config text.
     */
    private final int startIndex;
    /**
     * Index of the block's opening '{' in the whole config.
     */
    private final int openBraceIndex;
    /**
     * Index of the matching '}', inclusive, so the text after the block starts at endIndex + 1.
     */
    private final int endIndex;
    /**
     * From the keyword through the closing brace.
     */
    private final String text;
    /**
     * Text strictly between the two braces.
     */
    private final String body;
    private final boolean hasLocationApi;
    private final boolean hasProxyWeaverGateway;
    private final boolean hasListen443;
    private final boolean hasProxyToLocal10600;
    private final List<Integer> listenPorts;

    public NginxServerBlock(int startIndex, int openBraceIndex, int endIndex, String text, String body,
                            boolean hasLocationApi, boolean hasProxyWeaverGateway, boolean hasListen443,
                            boolean hasProxyToLocal10600, List<Integer> listenPorts) {
        this.startIndex = startIndex;
        this.openBraceIndex = openBraceIndex;
        this.endIndex = endIndex;
        this.text = text;
        this.body = body;
        this.hasLocationApi = hasLocationApi;
        this.hasProxyWeaverGateway = hasProxyWeaverGateway;
        this.hasListen443 = hasListen443;
        this.hasProxyToLocal10600 = hasProxyToLocal10600;
        // A null argument becomes an empty list; otherwise an unmodifiable copy is stored, so
        // later changes to the caller's list do not show here.
        if (listenPorts == null) {
            this.listenPorts = Collections.emptyList();
        } else {
            this.listenPorts = Collections.unmodifiableList(new ArrayList<Integer>(listenPorts));
        }
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getOpenBraceIndex() {
        return openBraceIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getText() {
        return text;
    }

    public String getBody() {
        return body;
    }

    public boolean isHasLocationApi() {
        return hasLocationApi;
    }

    public boolean isHasProxyWeaverGateway() {
        return hasProxyWeaverGateway;
    }

    public boolean isHasListen443() {
        return hasListen443;
    }

    public boolean isHasProxyToLocal10600() {
        return hasProxyToLocal10600;
    }

    public List<Integer> getListenPorts() {
        return listenPorts;
    }
}
