package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.entity.MigrationDistributeEntity;
import weaver.monitor.rule.common.ui.systemMigration.mapper.MigrationServerMpper;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.systemMigration.util.YMLUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class MigrationE10Service {

    protected MigrationWsUtil wsUtil = null;

    private MigrationServerMpper migrationServerMpper = new MigrationServerMpper();

    public static boolean handlerStandAloneProperties(ServerInfo serverInfo) {
        serverInfo.getServerName();
        String installPath = serverInfo.getInstallPath();
        serverInfo.getMachineInfo().getIp();
        String machineId = serverInfo.getMachineInfo().getId();
        String configPath = installPath+ File.separator+"webapps"+File.separator+"ROOT"
                +File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"config"
                +File.separator+"config-center";
        if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
            File file = new File(configPath);
            if(!file.exists()){
                SystemMigrationLogger.info("handlerStandAloneProperties找不到配置文件信息，configPath："+configPath);
                return false;
            }
        }
        return false;
    }

    public boolean parseRsFs(String resp) {
        try{
            if(resp==null){
                return false;
            }
            JSONObject obj = JSONObject.parseObject(resp);
            // True only for a JSON object whose status is the integer 1. Null input, unparsable
            // text and a missing status (null unboxing throws) all end in false.
            if(obj.getInteger("status") == 1){
                return true;
            }
            return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * e10-front 不存在时，改用 nginx 服务及迁移目录下的 build.zip 覆盖前端
     * */
    public void handlerE10Build(String migrationUUid) {
        boolean nginxBuildFlag = false;
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        // When no e10-front server is registered, the nginx servers become the targets and
        // build.zip is used. Each one is then unpacked into its install path itself, not into an
        // nginx subfolder.
        if (null == serverInfoList || serverInfoList.size() < 1) {
            nginxBuildFlag = true;
        }
        if (nginxBuildFlag) {
            serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("nginx");
        }
        SystemMigrationLogger.info("开始覆盖前端文件:" + migrationUUid);
        String path = ZipFolderService.MIGRATION_DIR + File.separator + migrationUUid;
        File dirFile = new File(path);
        String sourcceFileName = "";
        if(nginxBuildFlag){
            sourcceFileName = path +File.separator+"build.zip";
        } else{
            if (dirFile.isDirectory()) {
                File[] files = dirFile.listFiles();
                // If several files contain e10-front, the last one listed wins, and File.listFiles
                // gives no fixed order.
                for(File fi:files){
                    if(fi.isFile() && fi.getName().contains("e10-front")){
                        sourcceFileName = fi.getAbsolutePath();
                    }
                }
            }
        }
        // An empty name means no package was found, so the method returns before touching any
        // server.
        if(sourcceFileName.length()<1){
            SystemMigrationLogger.info("找不到打包后的e10-front(nginx)迁移包,暂停对前端服务覆盖原始包");
            return;
        }
        for(ServerInfo info: serverInfoList){
            String installPath = info.getInstallPath();
            String machineId = info.getMachineInfo().getId();
            boolean isMasterNode = false;
            String ip = info.getMachineInfo().getIp();
            // The fixed machine id is treated as the master node. Its package is unpacked straight
            // onto the local disk, while every other node receives the package over HTTP and
            // unpacks it through a remote rule.
            if("4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(machineId)){
                isMasterNode = true;
            }
            File sourceFile = new File(sourcceFileName);
            String destFilePath = installPath + File.separator + "nginx";
            if(nginxBuildFlag){
                destFilePath = installPath;
            }
            if(isMasterNode){//目标文件是主节点本地
                File destFile = new File(destFilePath);
                if(null != destFile && destFile.isDirectory()){//目标路径由安装路径拼接而成
                    ZipUtils.unpack(sourceFile,destFile);
                    SystemMigrationLogger.info("开始解压覆盖前端文件"+sourceFile.getName()+"//到对应目录:"+destFilePath+"完成");
                    wsUtil.sendWsMessage("前端历史包覆盖完成", 0);
                }else{
                    SystemMigrationLogger.info("检查配置文件中映射关系，destFilePath："+destFilePath);
                    // A missing destination on the master node ends the whole loop, so servers
                    // later in the list are not handled.
                    return ;
                }
            }else{//目标文件是代理节点
                List<String> uploadList = new ArrayList<String>();
                uploadList.add(sourcceFileName);
                SystemMigrationLogger.info("前端历史包开始向代理节点传输迁移包："+sourcceFileName+"//installPath:"+installPath);
                String resp = HttpClient.postUpdateSecurity(ip,false,installPath,uploadList);
                boolean result = parseRsFs(resp);
                if(!result){//传输失败时记录日志并停止
                    SystemMigrationLogger.info("安装e10前端结束后，开始导入历史build数据失败，传输迁移包失败："+sourcceFileName);
                    // A failed transfer to one proxy node also ends the loop for all remaining
                    // servers.
                    return ;
                }
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("ip",ip);
                if (nginxBuildFlag) {
                    map.put("mergeNginxFront", "1");
                } else {
                    map.put("mergeNginxFront", "0");
                }
                // The remote side looks for the package under installPath with its local file
                // name. For example, /opt/e10 with build.zip gives /opt/e10/build.zip.
                map.put("sourceFileName",installPath+File.separator+sourceFile.getName());
                map.put("installPath",installPath);
                //调用前端文件打包规则
                String respon = HttpClient.doPostSecurity("e10frontBuildHandler", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                SystemMigrationLogger.info("前端历史包覆盖调用文件打包返回值:" + respon);
                if (null != respon) {
                    JSONObject jsonObject = JSON.parseObject(respon);
                    // Status is compared as the string "1". A null or different reply is only
                    // logged, not treated as failure, and the loop goes on.
                    if (null != jsonObject && null != jsonObject.getString("status")) {
                        if ("1".equals(jsonObject.getString("status"))) {
                            SystemMigrationLogger.info("安装e10前端结束后，开始导入历史build数据成功");
                            wsUtil.sendWsMessage("前端包文件覆盖完成", 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 用于记录迁移列表信息
     * */
    public boolean initE10MicroConfig() {
        SystemMigrationLogger.info("初始化读取配置文件中迁移信息");
        String path = ZipFolderService.MIGRATION_DIR + File.separator + "E10MicroServer.json";
        boolean fileExt = new File(path).exists();
        if(!fileExt){
            SystemMigrationLogger.info("未读取到E10MicroServer.json配置信息，无法进行微服务迁移");
            return false;
        }
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById("4a2d64d6-458d-4b37-98fd-045fd4ad22a5");
        String masterIp = machineInfo.getIp().trim();
        String microServerStr = ZookeeperService.readFileToString(path);
        try{
            JSONArray array = JSONArray.parseArray(microServerStr);
            // A null or empty array counts as failure, and nothing is updated.
            if (null == array || array.size() <= 0) {
                return false;
            }
            for (Object obj : array) {
                JSONObject jsonObject = (JSONObject) obj;
                String sourceFileName = jsonObject.getString("sourceFileName");
                String installPath = jsonObject.getString("installPath");
                String port = jsonObject.getString("port");
                // An entry without ip throws on trim. The catch then returns false, but rows
                // already updated for earlier entries stay.
                String ip = jsonObject.getString("ip").trim();
                String isMaster = "0";
                // Both sides are trimmed so that stray whitespace does not flip isMaster. Only an
                // exact match with the master machine ip gives "1".
                if (masterIp.equals(ip)) {
                    isMaster = "1";
                }
                String machinId = jsonObject.getString("machinId");
                migrationServerMpper.updateMigrationMessge(installPath, ip, machinId, port, isMaster, sourceFileName);
            }
            SystemMigrationLogger.info("读取微服务迁移列表配置文件json结束");
            return true;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("解析微服务配置文件抛出异常:"+e.toString());
            return false;
        }
    }

    /**
     * Resolved once, when the class is initialized, through SpringContextUtil, and shared by all
     * instances.
     */
    protected static JdbcTemplate jdbcTemplate = (JdbcTemplate)
            SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Same rule as parseRsFs.
     */
    private boolean parseRs(String resp) {
        try{
            if(resp==null){
                return false;
            }
            JSONObject obj = JSONObject.parseObject(resp);
            if(obj.getInteger("status") == 1){
                return true;
            }
            return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * 获取周边服务信息，按类型组织 ip、端口、用户名、密码
     */
    public static Map<String,Map<String,String>> getAroundInstallMsg() {
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryAll();
        Map<String,Map<String,String>> resultMap = new HashMap<String,Map<String,String>>();
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                // Concatenation turns a null column into the text "null" instead of failing.
                String type = mapObj.get("type") + "";
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                Map<String,String> singleAroundMap = new HashMap<String,String>();
                singleAroundMap.put("ip",ip);
                singleAroundMap.put("port",port);
                singleAroundMap.put("username",username);
                singleAroundMap.put("password",password);
                // Keyed by type, so a later row with the same type replaces an earlier one.
                resultMap.put(type,singleAroundMap);
            }
        }
        return resultMap;
    }

    /**
     * 获取迁移用的周边服务信息，按类型组织 ip、端口、用户名、密码
     */
    public static Map<String,Map<String,String>> getAroundInstallMsgMigration() {
        // Same shape as getAroundInstallMsg, but built from queryAllMigration.
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryAllMigration();
        Map<String,Map<String,String>> resultMapMigration = new HashMap<String,Map<String,String>>();
        if (null != mapList && mapList.size() > 0) {
            for (Map<String, Object> mapObj : mapList) {
                String type = mapObj.get("type") + "";
                String ip = mapObj.get("ip") + "";
                String port = mapObj.get("port") + "";
                String username = mapObj.get("username") + "";
                String password = mapObj.get("password") + "";
                Map<String,String> singleAroundMap = new HashMap<String,String>();
                singleAroundMap.put("ip",ip);
                singleAroundMap.put("port",port);
                singleAroundMap.put("username",username);
                singleAroundMap.put("password",password);
                resultMapMigration.put(type,singleAroundMap);
            }
        }
        return resultMapMigration;
    }

    /**
     * 从迁移实例信息成员集合中获取IM节点iP地址信息
     * */
    public List<String> getImNodeIp(){
        List<String> imNodeIpList = new ArrayList<String>();
        try{
            for(MigrationDistributeEntity entity: MigrationService.distributeEntities){
                // Server names are matched exactly. A null name throws, and the method then
                // returns null rather than an empty list.
                if(entity.getServerName().equals("weaver-im")){
                    String ip = entity.getIp();
                    imNodeIpList.add(ip);
                }
            }
            return imNodeIpList;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("getImNodeIp判断迁移后环境失败:"+e.toString());
            return null;
        }
    }

    /**
     * 按IM节点iP生成proxy.yml，备份IM安装目录config/etc下的原文件后，
     * 通过mv命令将新文件移动过去
     */
    public boolean productProxyYmlAndReplaceSource(String weaverImPath){
        List<String> imNodeIpList = getImNodeIp();
        // No separator is added after emonitorRootPath, so it must end with one. For example,
        // /opt/emonitor/ gives /opt/emonitor/migration/proxy.yml.
        String proxy = new StringBuilder().append(EnvCheck.emonitorRootPath)
            .append("migration").append(File.separator)
            .append("proxy").append(".yml").toString();
        File file = new File(proxy);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        try {
            boolean makeFileFlag = YMLUtil.writerForYml(proxy , imNodeIpList);
            if(makeFileFlag){
                String proxyPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "proxy.yml";
                String date = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
                // The backup name follows bak_yyyyMMddHHmmss_proxy.yml and has one-second
                // resolution, so two runs within the same second produce the same name.
                String bakProxtPath = weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "bak_" + date+"_proxy.yml";
                // The result of renameTo is not checked, so mv runs whether or not the backup
                // succeeded.
                new File(proxyPath).renameTo(new File(bakProxtPath));
                SystemMigrationLogger.info("把"+proxyPath+"文件重命名为:"+bakProxtPath+"///开始将修改后的文件拷贝过来");
                // The target is the etc directory, so mv keeps the name proxy.yml.
                String commond = "mv "+proxy+" "+weaverImPath
                    +File.separator+"config"+File.separator+"etc"+File.separator;
                SystemMigrationLogger.info("执行拷贝命令:"+commond);
                UtilShell.getInstance();
                String mvFileRest = UtilShell.doLinuxShellByJava(commond,0L,null,null);
                SystemMigrationLogger.info("mvFileRest:"+mvFileRest);
                // Success is judged only by proxy.yml existing at the target afterwards. The
                // output of mv is only logged.
                if(new File(proxyPath).exists() && new File(proxyPath).isFile()){
                    SystemMigrationLogger.info(new StringBuilder()
                            .append("proxy.yml").append("文件处理完成").toString());
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("productProxyYmlAndReplaceSource抛出异常:"+e.toString());
        }
        SystemMigrationLogger.info("yml文件处理失败，请排查处理过程");
        return false;
    }
}
