/*
 * Records and serves file-change monitoring for local E10 micro-service installs and remote agent
 * nodes, and pages through the changes stored in the watch_file_change table. A properties file
 * under the external config path holds watchFlag. The start and stop methods write it, and
 * watchFileMonitor reads it before starting. A second properties file holds stopClearFlag, which
 * gates the 30-day cleanup. Local watching builds one commons-io FileAlterationObserver per
 * directory of a tree and bundles them into a FileAlterationMonitor that polls every 20 seconds.
 * Each monitor and its polling thread id are kept in two static collections, so killThread can
 * later stop them. Remote nodes are driven by HttpClient.doPostSecurity calls named after the
 * matching action. The JNotify path copies native libraries into the bundled JDK and hands each
 * watch to JNotifyService.
 */
package weaver.monitor.rule.common.ui.fileMonitor.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.fileMonitor.mapper.WatchFileChangeMapper;
import weaver.monitor.rule.common.ui.fileMonitor.util.FileFilterImpl;
import weaver.monitor.rule.common.ui.fileMonitor.util.MyFileListener;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ThreadUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class RuntimeFileMonitorService {
    /**
     * Ids of the polling threads created through each monitor's thread factory. The start methods
     * check this set together with runtimeAlterationList to skip a restart, and killThread empties
     * it.
     */
    public static Set<Long> runtomeFileMonitorThreadList = new HashSet<>();


    WatchFileChangeMapper watchFileChangeMapper = new WatchFileChangeMapper();

    /**
     * Holds the watchFlag key. modifyManualEnvFile writes to it only when it already exists, so
     * this code never creates the file.
     */
    private static File manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");

    /**
     * Holds the stopClearFlag key, which is read by getStopClearFlag.
     */
    private static File manualEnvFileNew = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnvNew.properties");

    /**
     * Start guard. true means a start may begin. watchFileMonitor sets it to false while it runs
     * and back to true at the end, and killThread also resets it to true.
     */
    private static volatile boolean startWatchFlag = true;

    /**
     * Looked up from the Spring context when the instance is constructed, so instances can only be
     * created once that context is available.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Returns the current local time minus 30 calendar days as "yyyy-MM-dd HH:mm:ss". The quoted
     * dash and space are literals. The SQL compares this string with changeDate to form the 30-day
     * window.
     */
    private String getThirtyDayStr(){
        String timestrformart = "yyyy'-'MM'-'dd' 'HH:mm:ss";
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE,-30);
        return SDF.format(calendar.getTime());
    }

    /**
     * Returns one page of changes from the last 30 days as JSON through successed or failed. The
     * page strings must parse as integers, otherwise the NumberFormatException is caught and
     * failed(array, 0) is returned. currentPage is 1-based.
     */
    public JSONObject watchFileAllMsg(String pageSizeStr, String currentPageStr, String searchValue, String queryType) {
        JSONArray array = new JSONArray();
        try {
            int total = 0;

            // The count uses the same 30-day window as the row query, but the searchValue filter
            // is not applied to it. total is therefore the unfiltered count.
            String totalSql = " select count(1) as totalNum from watch_file_change where changeDate>'"+getThirtyDayStr()+"' ";
            String sql = " select filePath,serverName,type,ip,changeDate from watch_file_change where changeDate >'"+getThirtyDayStr()+"' order by changedate desc limit ?,?";

            List<Map<String, Object>> totalList = jdbcTemplate.queryForList(totalSql);

            if (null == totalList && totalList.size() <= 0){
                ToolUpgradeLogger.info("未获取到文件变动信息");
                return successed(array,0);
            }
            // totalNum is the alias from the count query. It is converted with toString, so any
            // numeric type the driver returns works.
            String totalNum = totalList.get(0).get("totalNum").toString();
            if (null != totalNum && totalNum.length() > 0){
                total = Integer.parseInt(totalNum);
            }

            int currentPage = Integer.parseInt(currentPageStr);
            int pageSize = Integer.parseInt(pageSizeStr);

            // Example: currentPage 3, pageSize 10 and total 25 give start 20 and end 30, which is
            // clamped to 25. The query then uses "limit 20,5". For currentPage 4, end becomes 25
            // while start is 30, so the row count is max(-5, 0) = 0.
            int start = currentPage * pageSize - pageSize;
            int end = currentPage * pageSize;
            if(end > total){
                end = total;
            }


            //limit的第二个参数为本页条数
            List<Map<String, Object>> watchFileList = jdbcTemplate.queryForList(sql,new Object[]{start,Math.max(end - start, 0)});

            // An empty page returns total 0 rather than the counted total.
            if (null == watchFileList || watchFileList.size() < 1){
                ToolUpgradeLogger.info("未获取到文件变动信息");
                return successed(array,0);
            }

            // Column values are joined with "" to make strings, so a null column becomes the text
            // "null".
            for (Map map : watchFileList) {
                String filePath = map.get("filePath")+"";
                String serverName = map.get("serverName")+"";

                // The search is a case-sensitive substring match on filePath or serverName. It
                // runs after paging, so a page can hold fewer than pageSize rows while total still
                // counts every row in the window.
                if (null != searchValue && searchValue.length() > 0){
                    if (!(filePath.contains(searchValue) || serverName.contains(searchValue))){
                        continue;
                    }
                }

                JSONObject object = new JSONObject();
                String ip = map.get("ip")+"";
                String changeDate = map.get("changeDate")+"";

                object.put("filePath",filePath);
                object.put("serverName",serverName);

                String type = map.get("type")+"";
                // Type codes 3, 2 and 1 become the labels for added, deleted and modified. Any
                // other code leaves the "type" key out of the object.
                if ("3".equals(type)){
                    object.put("type","新增");
                }else if ("2".equals(type)){
                    object.put("type","删除");
                }else if ("1".equals(type)){
                    object.put("type","修改");
                }
                object.put("ip",ip);
                object.put("changeDate",changeDate);
                array.add(object);
            }

            // When every row on the page is filtered out, control falls through to
            // successed(array, 0) at the end.
            if (null != array && array.size() > 0){
                return successed(array,total);
            }
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("查询获取文件实时变动功能抛出异常:"+e.toString());
            return failed(array,0);
        }
        return  successed(array,0);
    }


    /**
     * Description failed返回结果封装
     **/
    public static synchronized JSONObject failed(Object temp, int total) {
        // Builds the error envelope with status 0. A String payload is passed through
        // HttpResponse.gjhStringBuilder. Any other payload is passed to getResponseGjh, whose
        // return value is not used, and the object itself is stored. Exceptions from either call
        // are printed, and status and total are still set.
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String){
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            }else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 0);
        resObj.put("total",total);
        return resObj;
    }

    /**
     * Same envelope as failed, except that status is 1.
     */
    public static synchronized JSONObject successed(Object temp, int total) {
        JSONObject resObj = new JSONObject();
        try {
            if (temp instanceof String){
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            }else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("status", 1);
        resObj.put("total",total);
        return resObj;
    }

    /**
     * Returns false only when manualEnvFile exists and watchFlag, after trimming, equals "false"
     * exactly, case included. A missing file, a missing or empty key, any other value, or a read
     * exception all give true.
     */
    public static boolean watchFlag() {
        if(manualEnvFile.exists()){
            Properties properties = PropUtil.getProperties(manualEnvFile);
            try {
                String watchFlag = properties.getProperty("watchFlag");
                if (null == watchFlag || watchFlag.length() <= 0){
                    return true;
                }
                if ("false".equals(watchFlag.trim())){
                    return false;
                }
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("读取是否开启实时监控报错:"+e.toString());
                return true;
            }
        }
        return true;
    }

    /**
     * Sets watchFlag and rewrites the whole file with Properties.store under the comment "Update
     * key". This drops the file's original comments and key order. Returns false when the file
     * does not exist or the write throws. Callers such as startFunctionAPI then do nothing more.
     */
    public static boolean modifyManualEnvFile(String value) {
        if(manualEnvFile.exists()){
            Properties properties = PropUtil.getProperties(manualEnvFile);
            try {
                properties.setProperty("watchFlag",value);
                try (FileOutputStream fos = new FileOutputStream(manualEnvFile)) {
                    properties.store(fos,"Update key");
                }
                return true;
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("修改manualEnvFile配置文件中watchFlag参数失败:"+e.toString());
                return false;
            }
        }
        return false;
    }


    /**
     * Starts monitoring after three guards in order: the OS is not Windows, watchFlag is enabled,
     * and no other start holds startWatchFlag. Remote agents are asked to start first. Local
     * monitors are then rebuilt unless a monitor and its threads are still recorded.
     */
    public synchronized static void watchFileMonitor(){
        if(SystemUtils.IS_OS_WINDOWS){
            ToolUpgradeLogger.info("WINDOWS系统不开启文件变动监控");
            return;
        }
        if(!watchFlag()){
            ToolUpgradeLogger.info("文件实时变动功能被关闭");
            return;
        }
        if (!startWatchFlag){
            ToolUpgradeLogger.info("文件监控功能已打开，不重复开启");
            return;
        }
        startWatchFlag = false;

        List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();  //批量开启代理节点文件监控
        if(null != machineInfoList && machineInfoList.size() > 0){
            for (MachineInfo info : machineInfoList) {
                String machineName = info.getMachineName();
                String ip = info.getIp();
                Map<String, Object> map = new HashMap<>();
                // Machines whose name contains the main-node label are skipped. Only agent nodes
                // get a remote call.
                if (machineName.contains("运维平台主节点")){
                    //主节点不调用
                }else {
                    //调用代理节点
                    try {
                        //动态参数
                        map.put("ip", ip);
                        // A failure on one node is logged, and the loop carries on to the
                        // remaining machines.
                        HttpClient.doPostSecurity("watchFileMonitor","e-monitor-robot-e10", ip, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToolUpgradeLogger.info("调用代理节点开启文件实时监控功能抛出异常:"+e.toString());
                    }
                }
            }
        }


        // Both collections must be non-empty to count as already running. If only one of them has
        // entries, killThread clears both before a new start.
        if (null != runtimeAlterationList && runtimeAlterationList.size() > 0 && null != runtomeFileMonitorThreadList && runtomeFileMonitorThreadList.size() > 0){
            ToolUpgradeLogger.info("上一次的监控线程还存活，不重复监控启用监控");
            return;
        }
        //先清理本地监控，开启新的监控
        killThread();
        // Only servers whose servertype, upper-cased, equals E10_MICRO and whose install path
        // exists on disk are watched. A null servertype is skipped.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                if (null != info.getServertype()) {
                    if (info.getServertype().toUpperCase().equals("E10_MICRO")) {
                        String install_path = info.getInstallPath();
                        if (new File(install_path).exists()){
                            // The watched root is <install>/webapps/ROOT/WEB-INF. For server names
                            // containing "gateway", it is the install path itself.
                            String webInfoPath = install_path + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" ;
                            if (info.getServerName().contains("gateway")){
                                webInfoPath = install_path ;
                            }
                            if (new File(webInfoPath).exists()){
                                ToolUpgradeLogger.info("文件变动监控开始服务名:" + info.getServerName() +"//监控路径为:"+webInfoPath);
                                // getDirPath lists the root and every subdirectory, and each one
                                // gets its own observer. A tree of 40 directories gives 40
                                // observers in a single monitor.
                                List<String> dirPathList = getDirPath(webInfoPath);
                                if (null == dirPathList || dirPathList.size() < 1) {
                                    return;
                                }
                                FileAlterationObserver[] observerArr = new FileAlterationObserver[dirPathList.size()];
                                ToolUpgradeLogger.info("需要监控的目录数量:" + observerArr.length);
                                for (int i = 0; i < dirPathList.size(); i++) {
                                    FileAlterationObserver observer = new FileAlterationObserver(dirPathList.get(i), new FileFilterImpl());
                                    // Each listener carries the server id, the server name and the
                                    // machine ip, so recorded changes can be attributed to their
                                    // server.
                                    observer.addListener(new MyFileListener(info.getId(), info.getServerName(), info.getMachineInfo().getIp()));
                                    observerArr[i] = observer;
                                }
                                //开启监控
                                FileAlterationMonitor monitor = new FileAlterationMonitor(20000L, observerArr);//间隔时间，单位毫秒
                                //记录监控的轮询线程id，供killThread停止
                                monitor.setThreadFactory(r -> {
                                    // commons-io calls this factory when start() creates the
                                    // polling thread. The id is recorded before that thread runs,
                                    // so killThread can find it.
                                    Thread thread = new Thread(r);
                                    runtomeFileMonitorThreadList.add(thread.getId());
                                    return thread;
                                });
                                try {
                                    // The monitor is added to the list before start(), so it stays
                                    // listed even when start throws.
                                    runtimeAlterationList.add(monitor);
                                    monitor.start();
                                }catch (Exception e){
                                    e.printStackTrace();
                                    ToolUpgradeLogger.info("实时文件变动监控抛出异常:"+e.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        //重置标志，以便再次调用
        startWatchFlag = true;


    }


    /**
     * Every local FileAlterationMonitor created by watchFileMonitor or extractedFileWatch.
     * killThread stops them and then clears the list.
     */
    public static List<FileAlterationMonitor> runtimeAlterationList = new ArrayList<>() ;

    /**
     * @description 开启文件变动监控的同时监控线程ID，同时将监控时间段内线程ID放入runtomeFileMonitorThreadList集合
     * 然后可以根据线程ID停止该线程
     */
    public static void killThread(){
        // Tears down local monitoring in two steps. First each recorded thread is killed by id
        // through ThreadUtils. Then each monitor is stopped. Both collections are emptied along
        // the way.
        if (runtomeFileMonitorThreadList.size() > 0){
            for (long threadId : runtomeFileMonitorThreadList) {
                ThreadUtils.killThread(threadId); //注意此处只是强行杀死线程，并未停止监控进程
            }
            runtomeFileMonitorThreadList.clear(); //清理监控的线程
        }
        try{
            if (runtimeAlterationList.size() > 0){
                for (FileAlterationMonitor monitor : runtimeAlterationList) {
                    /** close listener **/
                    monitor.stop();
                }
                // The list is cleared only after every stop call returns. An exception goes
                // straight to the catch block.
                runtimeAlterationList.clear();
            }
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("停止文件监控进程stop排除异常:"+e.toString());
        }
        // Resetting the guard lets watchFileMonitor start again after teardown.
        startWatchFlag = true;
    }


    /**
     * 拷贝JNotify类库
     * 1、在JDK/bin目录下存放jnotify.dll、jnotify_64bit.dll
     *
     * */

    public static boolean copyJNotifyDllLib(){
        // For each of the two JNotify DLLs, copies it from app/WEB-INF/lib into jdk/bin with a
        // shell cp, but only when the target is absent and the source exists.
        // EnvCheck.emonitorRootPath is joined without a separator, so it is expected to end with
        // one. Returns true unless an exception is thrown, even when nothing was copied.
        try {
            SystemMigrationLogger.info("开始拷贝JNotify类库");
            String jdkPath = EnvCheck.emonitorRootPath + "jdk"+ File.separator + "bin";
            String JNotifyDll = EnvCheck.emonitorRootPath + "app" + File.separator + "WEB-INF" + File.separator + "lib"+File.separator+"jnotify.dll";
            String JNotify64Dll = EnvCheck.emonitorRootPath + "app" + File.separator + "WEB-INF" + File.separator + "lib"+File.separator+"jnotify_64bit.dll";
            String jdk_dllPath = jdkPath + File.separator + "jnotify.dll";
            String jdk_64bit_dllPath = jdkPath + File.separator + "jnotify_64bit.dll";
            if(!new File(jdk_dllPath).exists()){
                ToolUpgradeLogger.info(jdk_dllPath+"文件类库不存在");
                if(new File(JNotifyDll).exists()){
                    String copyFileShell = " cp " + JNotifyDll +" " +jdkPath;
                    ToolUpgradeLogger.info("开始拷贝:"+copyFileShell);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellByJava(copyFileShell, 0L, null, null);
                }
            }else {
                ToolUpgradeLogger.info(jdk_dllPath+"文件类库已存在");
            }

            // The 64-bit library is checked separately, so one library can be copied while the
            // other already exists.
            if(!new File(jdk_64bit_dllPath).exists()){
                ToolUpgradeLogger.info(jdk_64bit_dllPath+"文件类库不存在");
                if(new File(JNotify64Dll).exists()){
                    String copyFileShell = " cp " + JNotify64Dll +" " +jdkPath;
                    ToolUpgradeLogger.info("开始拷贝:"+copyFileShell);
                    UtilShell.getInstance();
                    UtilShell.doLinuxShellByJava(copyFileShell, 0L, null, null);
                }
            }else {
                ToolUpgradeLogger.info(jdk_64bit_dllPath+"文件类库已存在");
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 开启JNotify文件变动功能（Windows环境下不开启）
     * 主节点
     *      1、如果jdk/bin下不存在jnotify.dll、jnotify_64bit.dll类库则从app/WEB-INF/lib下拷贝
     *      2、对本地E10服务开启监控
     * 代理节点
     *      1、根据安装路径加入到监控中
     * */
    public static boolean startJNotify() {
        // Windows returns false before anything is copied or changed. Elsewhere the library copy
        // must succeed, and watchFlag must be written as "true", before any watch starts.
        if (SystemUtils.IS_OS_WINDOWS) {
            SystemMigrationLogger.info("windows环境不进行文件监控，2025.11.05在群里，王五，李四要求关闭windows环境的文件监控功能");
            return false;
        }
        boolean copyFlag = copyJNotifyDllLib();
        if (!copyFlag) {
            ToolUpgradeLogger.info("JNotify拷贝类库失败");
            return false;
        }
        // If manualEnvFile is missing, the write fails and no watch is started on any machine.
        boolean flag = modifyManualEnvFile("true");
        if (flag) {
            try {
                // An exception from any machine's step ends the whole loop and returns false.
                // Machines later in the list are not touched.
                List<MachineInfo> listMachine = MachineInfoManager.getInstance().getAllMachinInfo();
                if (null == listMachine || listMachine.size() < 1) {
                    ToolUpgradeLogger.info("无需开启文件监控，获取不到Machine信息");
                    return false;
                }
                for (MachineInfo machine : listMachine) {
                    // The machine whose id equals this fixed id string is handled in-process. A
                    // watch is added through JNotifyService for each local E10 server's install
                    // path. Every other machine gets a remote call instead.
                    if(machine.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getLocalE10ServerInfos();
                        if (null != infoList && infoList.size() > 0) {
                            for (ServerInfo serverInfo : infoList) {
                                String installPath = serverInfo.getInstallPath();
                                ToolUpgradeLogger.info("开始对" + serverInfo.getServerName() + "开启文件监控，监控路径为：" + installPath);
                                JNotifyService.addWatchMethod(installPath);
                            }
                        }
                    }else {
                        String ip = machine.getIp();
                        Map<String, Object> map = new HashMap<>();
                        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
                        // Example: servers with install paths /a and /b build ",/a,/b", and
                        // replaceFirst drops the leading comma to give "/a,/b". With no servers
                        // the string stays empty and no request is sent.
                        String installPaths = "";
                        if (null != infoList && infoList.size() > 0) {
                            for (ServerInfo info : infoList) {
                                installPaths += ("," + info.getInstallPath());
                            }
                        }
                        if (installPaths.length() > 0 && installPaths.contains(",")) {
                            installPaths = installPaths.replaceFirst(",", "");
                            map.put("installPaths", installPaths);
                            //设置超时时间
                            String respon = HttpClient.doPostSecurity("startJNotifyWatch", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                            ToolUpgradeLogger.info("startJNotifyWatch返回值:" + respon);
                        }

                    }
                }
                // Reached after all machines are handled. Remote responses are only logged, so a
                // failure reported by a node still ends in true.
                ToolUpgradeLogger.info("开启WINDOWS环境JNotify监控完成");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                ToolUpgradeLogger.info("开启文件变动功能抛出异常:" + e.toString());
                return false;
            }
        } else {
            ToolUpgradeLogger.info("开启WINDOWS环境JNotify监控失败");
            return false;
        }
    }

    /**
     * 关闭JNotify文件变动监控
     * */
    public static boolean stopJNotify() {
        // The shared watch-path set is replaced with an empty one. The steps that follow run
        // whatever modifyManualEnvFile returns.
        PathFileWatchServiceUtil.watchPathSet = new HashSet<>();
        boolean flag = RuntimeFileMonitorService.modifyManualEnvFile("false");
        ToolUpgradeLogger.info("关闭JNotify监控功能结果:" + flag);
        List<MachineInfo> listMachine = MachineInfoManager.getInstance().getAllMachinInfo();
        if (null == listMachine || listMachine.size() < 1) {
            ToolUpgradeLogger.info("无需关闭文件监控，获取不到Machine信息");
            JNotifyService.closeJNotify();
            return true;
        }
        try {
            // A failing remote call is logged and the loop goes on, so every later machine is
            // still stopped.
            for (MachineInfo machine : listMachine) {
                // The fixed-id machine closes JNotify locally. Other machines are sent
                // stopJNotifyWatch with an empty parameter map.
                if(machine.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                    JNotifyService.closeJNotify();
                }else{
                    String ip = machine.getIp();
                    Map<String, Object> map = new HashMap<>();
                    try {
                        String respon = HttpClient.doPostSecurity("stopJNotifyWatch", "e-monitor-robot-e10", ip, map, 21600000, 15000);
                        ToolUpgradeLogger.info("stopJNotifyWatch返回值:" + respon + "///IP：" + ip);
                    } catch (Exception e) {
                        ToolUpgradeLogger.info("关闭JNotify监控抛出异常:" + e.toString() + "///IP：" + ip);
                        e.printStackTrace();
                    }
                }
            }
            ToolUpgradeLogger.info("关闭WINDOWS环境文件监控完成");
            return true;
        } catch (Exception e) {
            ToolUpgradeLogger.info("关闭JNotify监控抛出异常:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Writes watchFlag=true, then starts monitoring directly. Unlike watchFileMonitor, this path
     * does not check watchFlag or the startWatchFlag guard.
     */
    public static boolean startFunctionAPI(){
        boolean flag = modifyManualEnvFile("true");
        if (flag){
            try{
                startWatchFileMonitorThread();
                return true;
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("开启文件变动功能抛出异常:"+e.toString());
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Writes watchFlag=false, then stops remote and local monitoring. It returns false without
     * stopping anything when the file cannot be written.
     */
    public static boolean stopFunctionAPI(){
        boolean flag = modifyManualEnvFile("false");
        if (flag){
            try{
                destoryWatchFileMonitorThread();
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * @description 开启文件变动监控的同时监控线程ID，同时将监控时间段内线程ID放入runtomeFileMonitorThreadList集合
     * 然后可以根据线程ID停止该线程
     */
    public static void startWatchFileMonitorThread(){
        // Works like watchFileMonitor without the watchFlag or startWatchFlag checks and without
        // the gateway root. The local loop ends at the first qualifying server for which
        // extractedFileWatch returns true, meaning no directory was found, and the remaining
        // servers are skipped. Otherwise each qualifying server gets its own monitor.
        if(SystemUtils.IS_OS_WINDOWS){
            ToolUpgradeLogger.info("WINDOWS系统不开启文件变动监控");
            return;
        }
        List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();  //批量开启代理节点文件监控
        if(null != machineInfoList && machineInfoList.size() > 0){
            for (MachineInfo info : machineInfoList) {
                String machineName = info.getMachineName();
                String ip = info.getIp();
                Map<String, Object> map = new HashMap<>();
                if (machineName.contains("运维平台主节点")){
                    //主节点不调用
                }else {
                    //调用代理节点
                    try {
                        //动态参数
                        map.put("ip", ip);
                        // Agents receive the action name startWatchFileMonitorThread, so a remote
                        // node runs this same method rather than watchFileMonitor.
                        HttpClient.doPostSecurity("startWatchFileMonitorThread","e-monitor-robot-e10", ip, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToolUpgradeLogger.info("调用代理节点开启文件实时监控功能抛出异常:"+e.toString());
                    }
                }
            }
        }
        // Same already-running check as in watchFileMonitor. Both collections must hold entries to
        // skip the local rebuild.
        if(null != runtimeAlterationList && runtimeAlterationList.size() > 0 && null != runtomeFileMonitorThreadList && runtomeFileMonitorThreadList.size() > 0){
            ToolUpgradeLogger.info("上一次的监控线程还存活，不重复监控启用监控");
            return;
        }
        //先清理本地监控，开启新的监控
        killThread();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
        if (null != infoList && infoList.size() > 0) {
            for (ServerInfo info : infoList) {
                if (null != info.getServertype()) {
                    if (info.getServertype().toUpperCase().equals("E10_MICRO")) {
                        String install_path = info.getInstallPath();
                        if (new File(install_path).exists()){
                            String webInfoPath = install_path + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" ;
                            if (new File(webInfoPath).exists()){
                                // A false result means a monitor was built for this server, so the
                                // loop continues to the next one.
                                boolean flag = extractedFileWatch(info.getId(), info.getServerName(), info.getMachineInfo().getIp(), webInfoPath);
                                if (flag){
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 对指定路径下的所有目录开启监控，目录为空时返回true
     */
    public static boolean extractedFileWatch(String id, String serverName, String ip, String webInfoPath) {
        // Builds and starts one monitor over every directory under webInfPath. Returns true only
        // when no directory is found, for example when the path does not exist. Returns false once
        // a monitor is built, even if start threw.
        ToolUpgradeLogger.info("文件变动监控开始服务名:" + serverName +"//监控路径为:"+webInfoPath);
        List<String> dirPathList = getDirPath(webInfoPath);
        if (null == dirPathList || dirPathList.size() < 1) {
            return true;
        }
        FileAlterationObserver[] observerArr = new FileAlterationObserver[dirPathList.size()];
        ToolUpgradeLogger.info("需要监控的目录数量:" + observerArr.length);
        for (int i = 0; i < dirPathList.size(); i++) {
            FileAlterationObserver observer = new FileAlterationObserver(dirPathList.get(i), new FileFilterImpl());
            observer.addListener(new MyFileListener(id, serverName, ip));
            observerArr[i] = observer;
        }
        //开启监控
        FileAlterationMonitor monitor = new FileAlterationMonitor(20000L, observerArr);//间隔时间，单位毫秒
        //记录监控的轮询线程id，供killThread停止
        monitor.setThreadFactory(r -> {
            Thread thread = new Thread(r);
            runtomeFileMonitorThreadList.add(thread.getId());
            return thread;
        });
        try {
            // The monitor is listed before start(), so killThread can stop it even after a failed
            // start.
            runtimeAlterationList.add(monitor);
            monitor.start();
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("实时文件变动监控抛出异常:"+e.toString());
        }
        return false;
    }

    /**
     * @description 关闭代理节点及本地的文件监控，并清空监控路径缓存
     */
    public static void destoryWatchFileMonitorThread(){
        // Clears the shared watch-path set first. Each enabled agent then gets a remote stop, with
        // its response logged. Finally killThread stops the local monitors and resets the guard.
        PathFileWatchServiceUtil.watchPathSet = new HashSet<>();
        List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
        if(null != machineInfoList && machineInfoList.size() > 0){
            for (MachineInfo info : machineInfoList) {
                String machineName = info.getMachineName();
                String ip = info.getIp();
                Map<String, Object> map = new HashMap<>();
                if (machineName.contains("运维平台主节点")){
                    //主节点不调用
                }else {
                    //调用代理节点
                    try {
                        //动态参数
                        map.put("ip", ip);
                        // Each agent's response is logged with its ip. A failing agent does not
                        // stop the loop.
                        String respon=HttpClient.doPostSecurity("destoryWatchFileMonitorThread","e-monitor-robot-e10", ip, map);
                        ToolUpgradeLogger.info(ip+"调用代理节点关闭文件实时监控返回值:"+respon);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToolUpgradeLogger.info("调用代理节点关闭文件实时监控功能抛出异常:"+e.toString());
                    }
                }
            }
        }
        killThread();
    }

    /**
     * 获取当前目录下的所有目录（包含根目录）
     *
     * @param dirPath 根目录
     * @return 所有目录的绝对路径
     */
    public static List<String> getDirPath(String dirPath) {
        // Walks the tree depth-first and lists each directory before its children. Example: root
        // containing a, where a contains b, gives [root, root/a, root/a/b]. Plain files are never
        // listed, and a missing or non-directory root gives an empty list.
        List<String> dirpathList = new ArrayList<String>();
        recursionGetDir(dirPath, dirpathList);
        return dirpathList;
    }

    private static void recursionGetDir(String dirPath, List<String> listPath) {
        File fileEnter = new File(dirPath);
        //根目录不存在或者不是目录
        if (null == fileEnter || !fileEnter.exists()) {
            return;
        }
        if (!fileEnter.isDirectory()) {
            return;
        }
        // The directory is added before its children are read, so an unreadable directory is still
        // watched.
        listPath.add(fileEnter.getAbsolutePath());
        File[] files = fileEnter.listFiles();
        // listFiles returns null when the path cannot be listed. That case is treated the same as
        // an empty directory.
        if (null == files || files.length <= 0) {
            return;
        }
        for (File file : files) {
            recursionGetDir(file.getAbsolutePath(), listPath);
        }
    }

    /**
     * Deletes rows older than the 30-day cutoff, unless stopClearFlag is set, in which case it
     * returns false. A row dated exactly at the cutoff is neither deleted here (<) nor shown by
     * watchFileAllMsg (>).
     */
    public boolean clearHistoryRecord(){
        if(getStopClearFlag()){
            ToolUpgradeLogger.info("已经配置了不需要进行文件清理操作");
            return  false;
        }
        String date = getThirtyDayStr();
        String deleSql = " delete from watch_file_change where changeDate<'"+date+"'";
        try {
            jdbcTemplate.execute(deleSql);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("删除30天前watch_file_change数据");
            return false;
        }
    }

    /**
     * Returns true only when manualEnvFileNew exists and stopClearFlag, after trimming, equals
     * "1". A missing file, a missing key, any other value, or a read exception all give false, so
     * cleanup goes ahead.
     */
    public static boolean getStopClearFlag(){
        if(manualEnvFileNew.exists()){
            Properties properties = PropUtil.getProperties(manualEnvFileNew);
            try {
                String watchFlag = properties.getProperty("stopClearFlag");
                if (null == watchFlag || watchFlag.length() <= 0){
                    return false;
                }
                if ("1".equals(watchFlag.trim())){
                    return true;
                }
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("读取是否开启实时监控报错:"+e.toString());
                return false;
            }
        }
        return false;
    }
}
