package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.StepOfMigrationMicroservice;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.services.NacosBakProperties;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class MigrationMicroservice extends RcBaseService {
    private static final Logger logger = Logger.getLogger(MigrationMicroservice.class);

    /**
     * 批量向catalina.sh追加配置
     *
     * @return
     */
    public  JSONObject batchConfigAdd(Map<String, Object> requesBody) {

        String ids = (String) requesBody.get("ids");
        String value = (String) requesBody.get("value");
        JSONObject  jsonObjectFail  =new JSONObject ();
        jsonObjectFail.put("flag",false);
        //1、判断中间件类型
        if (!PlatformConfigHelper.isTomcat()){
            jsonObjectFail.put("msg","批量修改失败,仅支持tomcat中间件");
            return failBatch(jsonObjectFail);
        }
        if(null == ids || ids.length()<1 ){

            jsonObjectFail.put("msg","批量修改失败");
            return failBatch(jsonObjectFail);

        }
        if(null == value || value.length()<1 ){
            jsonObjectFail.put("msg","批量修改失败,请输入正确修改值");
            return failBatch(jsonObjectFail);
        }

        try {
            List<ServerInfo> addConfigInfoList = new ArrayList<>();
            //根据传入的ID获取服务信息
            if(ids.contains(",") ){
                String[] idsArr = ids.split(",");
                for (String serverId :idsArr ){
                   List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
                    if(null == infoList || infoList.size()<1){
                        jsonObjectFail.put("msg","批量修改失败,传入的serverId异常:"+serverId);
                        return failBatch(jsonObjectFail);
                    }
                   addConfigInfoList.add(infoList.get(0));
                }
            }else{
                List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(ids);
                if(null == infoList || infoList.size()<1){
                    jsonObjectFail.put("msg","批量修改失败,传入的ids异常:"+ids);
                    return failBatch(jsonObjectFail);
                }
                addConfigInfoList.add(infoList.get(0));
            }

            if(addConfigInfoList.size()<1){
                jsonObjectFail.put("msg","批量修改失败,根据传入的id找不到服务");
                return failBatch(jsonObjectFail);
            }


            //2、判断catalina.sh文件是否存在
            for(ServerInfo info:addConfigInfoList){
                String catalinaPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    boolean fileFlag  = new File(catalinaPath).exists();
                    boolean result = fileFlag;
                    if(!result){
                        jsonObjectFail.put("msg","批量修改失败,catalina.sh文件找不到:"+catalinaPath+"//"+info.getIpPortServerName());
                        return failBatch(jsonObjectFail);
                    }
                }else{
                    Map<String, Object> map = new HashMap<>();
                    map.put("catalinaPath",catalinaPath);
                    map.put("value",value);
                    map.put("type","checkFileExist");
                    ToolUpgradeLogger.info("catalinaPath:"+catalinaPath+"//"+"value:"+value);
                    String response = HttpClient.doPostSecurityByIp("ADD_CONFIG", "e-monitor-robot-server", info.getMachineInfo().getIp(), map, 6000000, 5000);
                    JSONObject httpJson = JSON.parseObject(response);
                    String datamsg = httpJson.getString("data");
                    if(datamsg.equals("false") ){
                        jsonObjectFail.put("msg","批量修改失败,catalina.sh文件找不到:"+catalinaPath+"//"+info.getIpPortServerName());
                        return failBatch(jsonObjectFail);
                    }
                }
            }
            //3、判断该服务是否已存在需要修改的值，不存在则追加
            for(ServerInfo info:addConfigInfoList){

                String catalinaPath = info.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
                if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    String catalinaString =readFileToString(catalinaPath);
                    if(catalinaString.contains(value)){
                        ToolUpgradeLogger.info("该服务已存在需要修改的配置值，不再插入"+info.getIpPortServerName()+"//"+"value:"+value);
                        continue;
                    }
                    if(!catalinaString.contains("-Ddubbo.registry.address")){
                        ToolUpgradeLogger.info("当前环境的tomcat没有核心参数-Ddubbo.registry.address无法进行追加");
                        jsonObjectFail.put("msg","当前环境的tomcat没有核心参数-Ddubbo.registry.address无法进行追加");
                        return failBatch(jsonObjectFail);

                    }
                    boolean flag = NacosBakProperties.replaceFileStr(catalinaPath, "-Ddubbo.registry.address", " "+value+" -Ddubbo.registry.address");
                    if(!flag){
                        jsonObjectFail.put("msg","替换操作失败");
                        return failBatch(jsonObjectFail);
                    }
                }else{
                    Map<String, Object> map = new HashMap<>();
                    map.put("catalinaPath",catalinaPath);
                    map.put("value",value);
                    map.put("type","addConfig");
                    ToolUpgradeLogger.info("catalinaPath:"+catalinaPath+"//"+"value:"+value);
                    String response = HttpClient.doPostSecurityByIp("ADD_CONFIG", "e-monitor-robot-server", info.getMachineInfo().getIp(), map, 6000000, 5000);
                    JSONObject httpJson = JSON.parseObject(response);
                    String datamsg = httpJson.getString("data");
                    if(datamsg.equals("false") ){
                        jsonObjectFail.put("msg","修改失败:"+info.getIpPortServerName());
                        return failBatch(jsonObjectFail);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("批量修改配置失败,请联系管理员排查");
            jsonObjectFail.put("msg","批量修改配置失败,请联系管理员排查");
            return failBatch(jsonObjectFail);
        }
        JSONObject  jsonObject=new JSONObject ();
        jsonObject.put("flag",true);
        jsonObject.put("msg","批量修改成功");
        return successedBatch(jsonObject);
    }

    /**
     * 获取服务器节点列表
     */
    public  JSONObject getServerNode() {

        JSONArray array = new JSONArray();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

        if (null == infoList || infoList.size() < 1) {
            return failBatch(array);
        }

        for (ServerInfo info : infoList) {
            String type = info.getServertype();
            if(type.equalsIgnoreCase("E10_MICRO") && (!info.getServerName().contains("weaver-im")) && (!info.getServerName().contains("gateway")) ){

                JSONObject object = new JSONObject();
                object.put("id", info.getId());
                object.put("name", info.getIpPortServerName());
                array.add(object);
            }

        }

        return successedBatch(array);
    }

    public static String readFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    public static synchronized JSONObject failBatch(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", false);
        resObj.put("data", data);
        return resObj;
    }

    public static synchronized JSONObject successedBatch(Object data) {
        JSONObject resObj = new JSONObject();
        resObj.put("success", true);
        resObj.put("data", data);
        return resObj;
    }

    public Map<String, List<String>> getAllServiceMap(){
        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        logger.info("迁移接口一获取所有服务信息");

        if (null== serverInfosList || serverInfosList.size() <= 0) { //1.若服务信息为空，则返回空
            return null;
        }
        Map<String, List<String>> serviceMap = new HashMap<>();


        for(ServerInfo info: serverInfosList){

            if(!info.getServertype().equals("E10_MICRO")){
                continue;
            }

            String serverName = info.getServerName();
            String ip = info.getMachineInfo().getIp();

            List<String> serviceIpList=null;
            if (null != serviceMap && serviceMap.size()>0 && serviceMap.containsKey (serverName)) {
                serviceIpList = serviceMap.get(serverName);
                serviceIpList.add(ip);
            }else{
                serviceIpList=new ArrayList<>();
                serviceIpList.add(ip);
            }
            serviceMap.put(serverName, serviceIpList);
        }

        if(serviceMap.size()>0){
            logger.info("---获取到的服务数量为："+serviceMap.size());
            return serviceMap;
        }

        return null;
    }


    /**
     * A 进行数据收集
     * @return data:json
     */
    public  JSONObject  getAllServiceObj( Map<String, Object> requestBody ) {
        String taskId = (String) requestBody.get("taskId");
        if(null == taskId || taskId.length()<1 ){
            return failNew("未传入迁移任务号,请检查入参");
        }
        JSONObject inParamObj = new JSONObject();
        inParamObj.put("taskId",taskId);
        inParamObj.put("step",StepOfMigrationMicroservice.GET_ALLSERVICES);

        boolean success = new MigrationMicroservice().saveMigrationTask(StepOfMigrationMicroservice.GET_ALLSERVICES , taskId, inParamObj.toJSONString());
        if (!success ) {
            ToolUpgradeLogger.info("保存操作日志失败");
            return failNew("保存操作日志失败");
        }


        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        logger.info("迁移接口一获取所有服务信息");

        if (null== serverInfosList || serverInfosList.size() <= 0) { //1.若服务信息为空，则返回失败
            return  failNew("未查询到可迁移的服务");
        }
        Map<String, List<String>> serviceMap = new HashMap<>();


        for(ServerInfo info: serverInfosList){

            if(!info.getServertype().equals("E10_MICRO")){
                continue;
            }

            String serverName = info.getServerName();
            if( serverName.toLowerCase().contains("weaver-im") || serverName.toLowerCase().contains("gateway")   ){                continue;            }
            String ip = info.getMachineInfo().getIp();

            List<String> serviceIpList=null;
            if (null != serviceMap && serviceMap.size()>0 && serviceMap.containsKey (serverName)) {
                serviceIpList = serviceMap.get(serverName);
                serviceIpList.add(ip);
            }else{
                serviceIpList=new ArrayList<>();
                serviceIpList.add(ip);
            }
            serviceMap.put(serverName, serviceIpList);
        }

        if(serviceMap.size()>0){
            logger.info("---获取到的服务数量为："+serviceMap.size());
            return successedNew( serviceMap);
        }

        return failNew("未查询到可迁移的服务");

    }

    /**
     * 删除catalina.sh中的-Ddubbo.registry.address配置
     * @return
     */
    public Boolean  deleteConfig(String serverId){

        List<ServerInfo> result = new ArrayList<>();
        if(StringUtils.isEmpty(serverId)){
            JSONArray array = new JSONArray();
            List<ServerInfo> infoList2 = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

            if (null == infoList2 || infoList2.size() < 1) {
                return false;
            }

            for (ServerInfo info : infoList2) {
                String type = info.getServertype();
                if(type.equalsIgnoreCase("E10_MICRO") && (!info.getServerName().contains("weaver-im")) && (!info.getServerName().contains("gateway")) ){
                    List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(info.getId());
                    if(!CollectionUtils.isEmpty(infoList)){
                        result.addAll(infoList);
                    }
                }

            }
        }else{
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
            if(!CollectionUtils.isEmpty(infoList)){
                result.addAll(infoList);
            }
        }

        for(ServerInfo serverInfo:result){
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId());
            //判断中间件类型
            if (!PlatformConfigHelper.isTomcat()){
                continue;
            }
            String catalinaPath = serverInfo.getInstallPath() + File.separator + "bin" + File.separator + "catalina.sh";
            if(isMaster){
                File catalinaShFile = new File(catalinaPath);
                try {
                    Path source = Paths.get(catalinaPath);
                    Path parentPath = source.getParent();
                    Path destination = parentPath.resolve("catalina.sh_back");
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("文件复制并重命名成功。");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
                    StringBuilder content = new StringBuilder();
                    Boolean querySuccess = false;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("-Ddubbo.registry.address")) {
                            querySuccess = true;
                            Pattern pattern = Pattern.compile("-Ddubbo.registry.address=.*?(?=\\s|\"|$)");
                            line = pattern.matcher(line).replaceAll(" ");
                        }
                        content.append(line).append('\n');
                    }
                    reader.close();
                    BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
                    writer.write(content.toString());
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                Map<String, Object> map = new HashMap<>();
                map.put("catalinaPath",catalinaPath);
                map.put("value","-Ddubbo.registry.address");
                String response = HttpClient.doPostSecurityByIp("DELETE_CONFIG", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), map, 6000000, 5000);
                JSONObject httpJson = JSON.parseObject(response);
                String datamsg = httpJson.getString("data");
                if("false".equals(datamsg) ){
                }
            }
        }
        return null;
    }

}
