/*
 * Implements EnvConfig with one lookup: it passes path and key to PropUtil.getProperties, then
 * returns the name that ServerInfoManager, obtained for ActionType.OTHER, gives for serverId.
 */
package weaver.monitor.rule.common.extra;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.util.PropUtil;

public class ConfigAnalyze implements EnvConfig{

    public String getValue(String serverId, String path, String dataId, String key){
        PropUtil.getProperties(path, key);
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        String serverName = serverInfoManager.getServerNameByID(serverId);
        return serverName;
    }
}
