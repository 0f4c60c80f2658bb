/*
 * Lets the Nacos connection settings be viewed, edited and pre-checked. Changed ip, port, username
 * and password go to the non-deleted nacos rows of the around_server table, and username, password
 * and namespace are also written to the parameter properties file. getNacosMsgMap reads those two
 * stores back into a map for display. checkNacosNodeMethod answers whether editing is allowed,
 * returning "success" or a message text, and does not depend on the other two methods.
 */
package weaver.monitor.rule.toolupgrade.services;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 修改nacos相关信息的service
 */
public class ModifyNacosService {
    /**
     * Reads ip and port of the nacos entries that are not marked deleted.
     */
    static String query_around_server_sql = "select ip,port from around_server where deleted ='0' and type ='nacos'";
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * 设置naocs配置信息，分三块，一块是服务器相关信息，一块是nacos登录相关信息，一块是nacos所属名空间
     */
    public boolean inputNaocsMsgMap(String ip,String port,String nameSpace,String username,String password) {

        // Each value is trimmed first so the later emptiness checks see the trimmed text. An input
        // of only spaces becomes "" and is then skipped, leaving the stored value unchanged.
        if (null != ip && ip.length() > 0) {
            ip = ip.trim();
        }
        if (null != port && port.length() > 0) {
            port = port.trim();
        }
        if (null != nameSpace && nameSpace.length() > 0) {
            nameSpace = nameSpace.trim();
        }
        if (null != username && username.length() > 0) {
            username = username.trim();
        }
        if (null != password && password.length() > 0) {
            password = password.trim();
        }
        // Each field is updated by its own statement and only when supplied, so callers can pass
        // null or empty for anything they do not want to change. Every non-deleted nacos row
        // receives the same value.
        if(null != ip && ip.length() > 0){
            jdbcTemplate.update("update around_server set ip =? where type ='nacos' and deleted =0", ip);
        }
        if(null != port && port.length() > 0){
            jdbcTemplate.update("update around_server set port =? where type ='nacos' and deleted =0", port);
        }
        if(null != username && username.length() > 0){
            jdbcTemplate.update("update around_server set username =? where type ='nacos' and deleted =0", username);
        }
        if(null != password && password.length() > 0){
            jdbcTemplate.update("update around_server set password =? where type ='nacos' and deleted =0", password);
        }
        SystemMigrationLogger.info("开始变更paramConfig.properties中信息");
        if(null != username && username.length() > 0){
            PropUtil.putSafeProperties(ConfigPath.PARAM_PATH,"username",username);
        }
        if(null != password && password.length() > 0){
            PropUtil.putSafeProperties(ConfigPath.PARAM_PATH,"password",password);
        }
        // The namespace is written only to the properties file, never to around_server, and it
        // needs at least two characters, so a one-character namespace is ignored.
        if(null != nameSpace && nameSpace.length() > 1){
            PropUtil.putSafeProperties(ConfigPath.PARAM_PATH,"nameSpace",nameSpace);
        }
        SystemMigrationLogger.info("around_server和paramConfig.properties中数据变更完成");
        // Returns true whenever none of the updates throws, regardless of how many rows they
        // touched.
        return true;
    }


    /**
     * 获取nacos返回数据
     */
    public Map<String,String> getNacosMsgMap(){
        Map<String, String> restMap = new HashMap<>();
        // emptyToDefault maps a missing setting to "", which the next check then replaces with a
        // hint text for display.
        String nameSpace = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH,"nameSpace"),"");
        if(null == nameSpace || nameSpace.length() < 1 ){
            nameSpace = "当前未设置，如需新增则填写即可";
        }

        String username = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH,"username"),"");
        String password = StrUtil.emptyToDefault(SharedUtility.getSetting(ConfigPath.PARAM_PATH,"password"),"");
        List<Map<String, Object>> list = jdbcTemplate.queryForList(query_around_server_sql);
        if(null != list && list.size() > 0){
            // Only the first row is used, because the return inside the loop ends the method after
            // it.
            for (Map<String, Object> map : list) {
                String ip = map.get("ip") + "";
                String port = map.get("port") +"";
                restMap.put("ip",ip);
                restMap.put("port",port);

                // The stored credentials and namespace are shown only when both username and
                // password are set. If either is missing, all three are replaced with hint text,
                // even a namespace that is set.
                if(username.length() > 0 && password.length() > 0){

                    restMap.put("nameSpace",nameSpace);
                    restMap.put("password",password);
                    restMap.put("username",username);
                }else {
                    restMap.put("nameSpace","未设置，如不需要保持不动");
                    restMap.put("password","未设置，如不需要保持不动");
                    restMap.put("username","未设置，如不需要保持不动");
                }
                return restMap;
            }
        }
        // A null result signals that no nacos server row exists.
        return null;
    }



    /**
     * 检查是否是单节点
     */
    public String checkNacosNodeMethod(){
        if(NacosService.isStandAlone()){
            SystemMigrationLogger.info("单体环境没有nacos，不做修改操作");
            return "单体环境没有nacos，不做修改操作";
        }
        // Container deployments pass without consulting the server list.
        if (ContainerUtil.isContainerDeploy()){
            return "success";
        }
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nacos");
        // The number of servers named nacos decides the result: 0 or 1 entries give "success", 2
        // or more give the multi-node refusal, and a null list falls through to the generic
        // pre-check failure.
        if(null != infoList && infoList.size() < 2){
            return "success";
        }else if(null != infoList && infoList.size() > 1){
            return "nacos多节点情况不支持使用该功能";
        }else {
            return "预检不通过，请联系管理员";
        }
    }


}
