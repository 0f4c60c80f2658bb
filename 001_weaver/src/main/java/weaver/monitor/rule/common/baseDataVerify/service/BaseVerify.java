/*
 * Gives subclasses one helper that labels a server as its name followed by ipPortServer in
 * parentheses.
 */
package weaver.monitor.rule.common.baseDataVerify.service;

import weaver.monitor.rule.common.entity.ServerInfo;

public class BaseVerify {

    protected String formatServerInfo(ServerInfo serverInfo) {
        return serverInfo.getServerName() + "(" + serverInfo.getIpPortServer() + ")";
    }
}
