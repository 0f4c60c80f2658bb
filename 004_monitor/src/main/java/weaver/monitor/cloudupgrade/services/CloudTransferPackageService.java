/*
 * Asks the agent on an upgrade server whether it is reachable and where it accepts uploaded
 * packages. checkOneServerConnect resolves the server id to a ServerInfo and posts a secured
 * cloudCheckRobotStatus request to that machine's IP. It turns the reply into a JSON object with
 * status, message and uploadDirPath, and resJsonObject builds the status and message pairs. A
 * blank reply, or one that is not JSON, yields status 0. A failure before that point, such as no
 * server for the id, yields null.
 */
package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.Util;

public class CloudTransferPackageService {

    /**
     * 测试代理节点agent的连通性
     * @param serverId
     * @param pluginId
     * @param params
     * @return
     */
    public JSONObject checkOneServerConnect(String serverId, String pluginId, Map<String, Object> params){
       try {
           List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId);
           // Only the first ServerInfo for the id is used. An empty list throws here, and the
           // outer catch then makes the method return null.
           ServerInfo info = serverInfos.get(0);
           String ip = info.getMachineInfo().getIp();
           String rest = HttpClient.doPostSecurity("cloudCheckRobotStatus", pluginId, ip, params, 889032704, 86400000);
           CloudUpgradeLogger.info("checkOneServerConnect--->resp:" + rest+"//info:"+info.getIpPortServerName());
           JSONObject resObj;
           if (Util.isBlank(rest)) {
               resObj = resJsonObject(0,"调用代理服务失败,请检查代理后重试!");
           }else{
               try {
                   JSONObject json = JSON.parseObject(rest);
                   // A non-blank uploadPackagePath is the only sign of success. The agent reply is
                   // replaced by status 1, and the path is copied under the key uploadDirPath.
                   if(!Util.isBlank(json.getString("uploadPackagePath"))){
                       resObj = resJsonObject(1,"连通性测试通过!");
                       resObj.put("uploadDirPath", json.getString("uploadPackagePath"));
                   }else{
                      // Otherwise the agent's own JSON is returned as it is, with an empty
                      // uploadDirPath added so that the key is present in this case too.
                      resObj = json;
                      resObj.put("uploadDirPath", "");
                   }
               } catch (Exception e) {
                   e.printStackTrace();
                   resObj = resJsonObject(0,"调用代理服务失败,无法解析的结果："+rest);
               }
           }
           return resObj;
       }catch (Exception e){
           CloudUpgradeLogger.info("---探测代理节点联通性失败");
           e.printStackTrace();
       }
        return null;
    }

    /**
     * 设置输出信息
     * @param code
     * @param text
     * @return
     */
    private synchronized static JSONObject resJsonObject(int code, String text){
        JSONObject resObj = new JSONObject();
        resObj.put("status", code);
        resObj.put("message", text);
        return resObj;
    }
}
