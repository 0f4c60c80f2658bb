/*
 * Runs Arthas diagnostics against monitored Java processes. Each command builds an arthas-boot
 * command line from the server's pid and a telnet port chosen by getPort. When the target machine
 * is the master monitor, the command runs locally through UtilShell; otherwise the argument list
 * is joined with a separator and posted through HttpClient to a robot service on that machine, and
 * the "data" field of its JSON reply is read back. A reply counts as successful when it contains
 * both "time " and "[arthas@". Interactive sessions share static input and output queues keyed by
 * server id: start wires them to a TelnetConsole thread and a websocket forwarder, and input and
 * stop feed lines into them. Port assignments are stored in the arthas_port table, which
 * getAllArthasPort pages through.
 */
package weaver.monitor.rule.common.ui.arthas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.arthas.client.TelnetConsole;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.constant.ArthasConstans;
import weaver.monitor.util.PortUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * arthas工具类
 */
public class ArthasTools {

    /**
     * Input queues are static and keyed by server id, so every instance of this class sees the
     * same session. start creates an entry, input and stop offer lines to it, and the
     * TelnetConsole thread started by start consumes those lines.
     */
    private static final Map<String, BlockingQueue<String>> inputQueues = new ConcurrentHashMap<>();
    /**
     * Output queue for each server id, filled by the TelnetConsole thread and drained by the
     * forwarder thread in start. stop removes the entry only when the telnet executor already
     * reports shut down.
     */
    private static final Map<String, BlockingQueue<String>> outputQueues = new ConcurrentHashMap<>();
    /**
     * Websocket page last passed to start for each server id; a later start for the same id
     * overwrites it.
     */
    private static final Map<String, String> outputTargetPage = new ConcurrentHashMap<>();


    /**
     * Resolved once, when the class is initialized, so the Spring context must already be able to
     * supply the bean at that point.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Lower bound of the port range used when no Arthas port is recorded. It is passed to PortUtil
     * locally, or sent as the string "start" to a remote machine.
     */
    private int start = 4000;
    private int end = 5000;

    private static Logger logger = Logger.getLogger(ArthasTools.class);

    /**
     * Seeds arthas_port with a row for every known server that has none yet, so running it again
     * inserts nothing for ids already present. Each new row is (server id, getPort result) in
     * column order, because the insert lists no column names. If a remote port lookup returns a
     * blank reply, getPort hands back the -1 or 0 it started from, and that value is what gets
     * stored.
     */
    public void exampleInitializeArthasPort() {
        List<Object[]> arthasPorts = new ArrayList<>();
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            logger.info("serverInfo.getId()"+serverInfo.getId());
            // One query per server, each checking only whether a row exists for that id.
            List<Map<String, Object>> result = jdbcTemplate.queryForList("select * from arthas_port where id=?", new Object[]{serverInfo.getId()});
            if (result.isEmpty()) {
                // 如果查询结果为空，则插入默认数据
                arthasPorts.add(new Object[]{serverInfo.getId(), getPort(serverInfo)});
            }
        }
        int[] ints = jdbcTemplate.batchUpdate("insert into arthas_port values (?,?)", arthasPorts);
        logger.info("ints.toString()"+ints.toString());
    }

    /**
     * Resolves the Arthas telnet port for a server. A value recorded in ArthasPortManager wins,
     * and -1 or 0 both mean none is recorded. Otherwise a free port between start and end is
     * chosen on the machine that hosts the process: locally through PortUtil on the master
     * monitor, or remotely through the "getRandomFreePort" call. The new port is not recorded
     * here; attachArthas stores it through setPort after a successful attach.
     */
    public  int getPort(ServerInfo serverInfo) {
        int port = ArthasPortManager.getInstance().getServerArthasPort(serverInfo);
        if (port == -1 || port == 0) {//没有开启过arthas
            // The master-monitor check resolves machine id from the server's IP and decides local
            // versus remote execution. Every method below repeats this same dispatch.
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                port = (PortUtil.getRandomFreePort(start, end));
            } else {
                Map<String, Object> rq = new HashMap<>();
                rq.put("start", String.valueOf(start));
                rq.put("end", String.valueOf(end));
                // The range travels as strings, for example "4000" and "5000". The same 1000*60*10
                // and 1000*5 limits are passed on every remote call in this class.
                String response = HttpClient.doPostSecurityByIp("getRandomFreePort", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), rq, 1000*60*10, 1000*5);
                if (StringUtils.isNotBlank(response)) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    // fastjson's getIntValue yields 0 when "data" is absent, which getPort's
                    // callers would then use as the port.
                    port = jsonObject.getIntValue("data");
                }
            }
        }
        return port;
    }

    /**
     * 获取服务端口号
     *
     * @param serverInfo
     * @return
     */
    public String getPort4Manual(ServerInfo serverInfo) {
        String response = null;
        List<String> cmd = new ArrayList<>();
        cmd.add("netstat");
        cmd.add("-anp");
        cmd.add("|");
        cmd.add("grep");
        cmd.add(serverInfo.getPid().toString());
        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {//如果服务为监控机的话就直接使用本地服务的方法
            response = (UtilShell.getInstance().doLinuxShell(cmd, new File(ArthasConstans.ARTHAS_PATH), "\n", 1000 * 60, "getPort"));
        } else {
            // The robot side receives the whole command as one string. This marker separates the
            // original list elements so that tokens containing spaces stay intact.
            String MONITOR_SPLIT = "##monitor-split##";
            String cmdString = String.join(MONITOR_SPLIT, cmd);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()), "arthas").getAbsolutePath());
            paramMap.put("overTime", 1000 * 60);
            paramMap.put("mark", "getPort");
            // An empty targetPage and dataType mean this remote run is only returned to the caller
            // and is not pushed to a page.
            paramMap.put("targetPage","");
            paramMap.put("dataType","");
            String robotResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1000*60*10, 1000*5);
            if (StringUtils.isNotBlank(robotResponse)) {
                JSONObject jsonObject = JSON.parseObject(robotResponse);
                response = jsonObject.getString("data");
            }
        }
        return response;
    }

    /**
     * 获取已监控arthas服务信息
     * @param requestParam
     * @return
     */
    public Map<String, Object> getAllArthasPort(Map<String, Object> requestParam) {
        Integer rows = (Integer) requestParam.get("pageSize");
        Integer page = (Integer) requestParam.get("currentPage");
        String searchInput = (String) requestParam.get("searchInput");

        // 设置默认值
        if (rows == null) {
            rows = 10;
        }
        if (page == null) {
            page = 1;
        }

        // 构建基本的SQL查询语句
        StringBuilder sqlBuilder = new StringBuilder("select si.id,si.server_name,si.server_url,ap.port as arthas_port  from server_info si inner join arthas_port ap on si.id = ap.id where si.pid != 'null'");
        List<Object> params = new ArrayList<>();

        // 如果searchInput不为空，则添加模糊查询条件
        if (StringUtils.isNotEmpty(searchInput)) {
            sqlBuilder.append(" and si.server_name like ?");
            // The search term is bound as a parameter and wrapped in % wildcards. For example,
            // "order" becomes "%order%", which matches any server_name containing it.
            params.add("%" + searchInput + "%");
        }

        // 计算分页的起始位置，并添加LIMIT子句
        int offset = (page - 1) * rows;
        sqlBuilder.append(" LIMIT ?, ?");
        params.add(offset);
        params.add(rows);

        // 执行查询并获取结果集
        List<Map<String, Object>> result = jdbcTemplate.queryForList(sqlBuilder.toString(), params.toArray());

        // 构建返回结果的Map
        Map<String, Object> rs = new HashMap<>();
        // The count reuses the same filter. subList drops the trailing offset and rows parameters,
        // leaving either no parameters or just the "%term%" pattern, matching the optional like
        // clause.
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select count(*) as count from server_info si inner join arthas_port ap on si.id = ap.id where si.pid != 'null'" + (StringUtils.isNotEmpty(searchInput) ? " and si.server_name like ?" : ""), params.subList(0, params.size() - 2).toArray());
        int code = 0;
        // A count query returns a single row; the loop copies its value, and code stays 0 when no
        // row comes back.
        for (Map<String, Object> map : maps) {
            code =  Integer.parseInt(map.get("count").toString());
        }
        rs.put("code", code); // 总记录数
        rs.put("data", result); // 将查询结果作为data字段返回

        return rs;
    }

    /**
     * 执行arthas命令
     *
     * @param serverInfo 服务信息
     * @param command    命令
     * @param targetPage    目标页面
     * @return
     */
    public String execute(ServerInfo serverInfo, String command,String targetPage) {
        return executeRetry(serverInfo, command,targetPage, 3);
    }
    /**
     * 执行arthas命令
     *
     * @param serverInfo 服务信息
     * @param command    命令
     * @param targetPage    目标页面
     * @param retryCount 重试次数
     * @return
     */
    public String executeRetry(ServerInfo serverInfo, String command,String targetPage, int retryCount) {
        boolean executeSuccess = false;
        int port = getPort(serverInfo);
        String response = null;
        List<String> cmd = new ArrayList<>();
        // Locally the java of the JVM running this code launches arthas-boot. The remote branch
        // replaces this first element with the target machine's JDK.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-jar");
        cmd.add("arthas-boot.jar");
        cmd.add(serverInfo.getPid().toString());
        cmd.add("--telnet-port");
        cmd.add(String.valueOf(port));
        cmd.add("--http-port");
        // The HTTP port is set to -1 while only the telnet port receives a real value, which keeps
        // every later call on this server aimed at the port chosen here.
        cmd.add("-1");
        cmd.add("-c");
        cmd.add(command);
        try {
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {//如果服务为监控机的话就直接使用本地服务的方法
                // This UtilShell overload also receives a charset and targetPage, unlike the local
                // runs in the other methods, which pass neither.
                response = (UtilShell.getInstance().doLinuxShell(cmd, new File(ArthasConstans.ARTHAS_PATH), "\n", 1000 * 60 , "attach-arthas", "utf-8",targetPage));
                // Locally an empty or null response also counts as success, so the stop command
                // still follows.
                executeSuccess = StringUtils.isEmpty(response) || (response.contains("time ") && response.contains("[arthas@"));
            } else {
                cmd.set(0, new File(MachineInfoManager.getInstance().getJDKHomeById(serverInfo.getMachineInfo().getId()), "/bin/java").getAbsolutePath());
                String MONITOR_SPLIT = "##monitor-split##";
                String cmdString = String.join(MONITOR_SPLIT, cmd);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("shellPath", cmdString);
                paramMap.put("execPath", new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()), "arthas").getAbsolutePath());
                paramMap.put("overTime", 1000 * 60);
                paramMap.put("mark", "attach-arthas");
                paramMap.put("targetPage",targetPage);
                paramMap.put("dataType","");
                // EXEC_SCRIPT_PUSH_MSG carries targetPage, while the other remote calls here use
                // EXEC_SCRIPT_NORMAL with an empty page.
                String robotResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_PUSH_MSG", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1000 * 60 * 10, 1000 * 5);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    response = jsonObject.getString("data");
                    // A reply with no "data" field leaves response null. contains then throws, the
                    // catch below prints it, and the method returns null without sending stop.
                    executeSuccess = response.contains("time ") && response.contains("[arthas@");
                } else {
                    // A blank reply is marked successful so that once retries run out, the stop
                    // command is still sent for this port.
                    executeSuccess = true;
                    logger.error("Arthas response,server:" + serverInfo + " ,error:" + robotResponse);
                    if (retryCount > 0) {
                        logger.error("Arthas response,server:" + serverInfo + " ,error:" + robotResponse + ",retry(" + retryCount + ")...");
                        retryCount--;
                        return executeRetry(serverInfo, command, targetPage, retryCount);
                    }
                }
            }
            if (executeSuccess) {
                // Sends Arthas's stop command on the same port so the agent used for this command
                // does not stay attached.
                execute4stop(serverInfo, port);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 执行arthas命令
     *
     * @param serverInfo 服务信息
     * @param command    命令
     * @return
     */
    public String execute(ServerInfo serverInfo, String command) {
        // Wraps the command in double quotes before the -c argument. For example, sc -d Foo
        // becomes "sc -d Foo". It then retries up to three more times.
        return execute4ognlRetry(serverInfo, "\"" + command + "\"", 3);
    }

    /**
     * 执行arthas命令
     *
     * @param serverInfo 服务信息
     * @param command    命令
     * @return
     */
    public String execute4ognl(ServerInfo serverInfo, String command) {
        // Passes the command through unchanged, so the caller supplies any quoting; it uses the
        // same three-retry path.
        return execute4ognlRetry(serverInfo, command, 3);
    }

    /**
     * 执行arthas命令
     *
     * @param serverInfo 服务信息
     * @param command    命令
     * @param retryCount 重试次数
     * @return
     */
    public String execute4ognlRetry(ServerInfo serverInfo, String command, int retryCount) {

        boolean executeSuccess = false;
        int port = getPort(serverInfo);
        String response = null;
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-jar");
        cmd.add("arthas-boot.jar");
        cmd.add(serverInfo.getPid().toString());
        cmd.add("--telnet-port");
        cmd.add(String.valueOf(port));
        cmd.add("--http-port");
        cmd.add("-1");
        cmd.add("-c");
        cmd.add(command);
        try {
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {//如果服务为监控机的话就直接使用本地服务的方法
                 response = (UtilShell.getInstance().doLinuxShell(cmd, new File(ArthasConstans.ARTHAS_PATH), "\n", 1000 * 60 , "attach-arthas"));
                // Here only a null local response counts as success, whereas executeRetry and
                // attachArthas also accept an empty string.
                executeSuccess = response == null || (response.contains("time ") && response.contains("[arthas@"));
            } else {
                cmd.set(0, new File(MachineInfoManager.getInstance().getJDKHomeById(serverInfo.getMachineInfo().getId()), "/bin/java").getAbsolutePath());
                String MONITOR_SPLIT = "##monitor-split##";
                String cmdString = String.join(MONITOR_SPLIT, cmd);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("shellPath", cmdString);
                paramMap.put("execPath", new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()), "arthas").getAbsolutePath());
                paramMap.put("overTime", 1000 * 60);
                paramMap.put("mark", "attach-arthas");
                paramMap.put("targetPage","");
                paramMap.put("dataType","");
                String robotResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1000 * 60 * 10, 1000 * 5);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    response = jsonObject.getString("data");
                    executeSuccess = response.contains("time ") && response.contains("[arthas@");
                } else {
                    executeSuccess = true;
                    logger.error("Arthas response,server:" + serverInfo + " ,error:" + robotResponse);
                    if (retryCount > 0) {
                        logger.error("Arthas response,server:" + serverInfo + " ,error:" + robotResponse + ",retry(" + retryCount + ")...");
                        retryCount--;
                        return execute4ognlRetry(serverInfo,command, retryCount);
                    }
                }
            }
            if (executeSuccess) {
                execute4stop(serverInfo, port);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Stops Arthas on the port getPort resolves. If no port is recorded, getPort chooses a fresh
     * free port and the stop goes there.
     */
    public  String arthasProcessStop(ServerInfo serverInfo){
        int port = getPort(serverInfo);
        return  execute4stop(serverInfo, port);
    }

    /**
     * Static so the retrying methods can shut Arthas down after their command. It sends the single
     * command "stop" with no retry and returns the output, or null when the remote reply is blank.
     */
    public static String execute4stop(ServerInfo serverInfo, int port) {
        boolean executeSuccess = false;
        String response = null;
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-jar");
        cmd.add("arthas-boot.jar");
        cmd.add(serverInfo.getPid().toString());
        cmd.add("--telnet-port");
        cmd.add(String.valueOf(port));
        cmd.add("--http-port");
        cmd.add("-1");
        cmd.add("-c");
        cmd.add("stop");
        try {
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {//如果服务为监控机的话就直接使用本地服务的方法
                response = (UtilShell.getInstance().doLinuxShell(cmd, new File(ArthasConstans.ARTHAS_PATH), "\n", 1000 * 60 , "attach-arthas"));
                executeSuccess = response == null || (response.contains("time ") && response.contains("[arthas@"));
            } else {
                cmd.set(0, new File(MachineInfoManager.getInstance().getJDKHomeById(serverInfo.getMachineInfo().getId()), "/bin/java").getAbsolutePath());
                String MONITOR_SPLIT = "##monitor-split##";
                String cmdString = String.join(MONITOR_SPLIT, cmd);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("shellPath", cmdString);
                paramMap.put("execPath", new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()), "arthas").getAbsolutePath());
                paramMap.put("overTime", 1000 * 60);
                paramMap.put("mark", "attach-arthas");
                paramMap.put("targetPage","");
                paramMap.put("dataType","");
                String robotResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1000 * 60 * 10, 1000 * 5);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    response = jsonObject.getString("data");
                    executeSuccess = response.contains("time ") && response.contains("[arthas@");
                } else {
                    executeSuccess = true;
                    logger.error("Arthas response,server:" + serverInfo + " ,error:" + robotResponse);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Probes attachment by running "pwd" through Arthas and records the outcome in
     * ArthasPortManager. On success the port is stored, so later getPort calls reuse it; on
     * failure -1 is stored, so the next getPort chooses a new port. A blank remote reply counts as
     * success. No stop command follows, unlike executeRetry.
     */
    public boolean attachArthas(ServerInfo serverInfo) {
        boolean rs = false;
        int port = getPort(serverInfo);
        List<String> cmd = new ArrayList<>();
        // The local run uses the jdk bundled under the monitor's own path rather than java.home,
        // as the other methods do.
        cmd.add(new File(RuntimeUtil.getMonitorPath(), "jdk/bin/java").getAbsolutePath());
        cmd.add("-jar");
        cmd.add("arthas-boot.jar");
        cmd.add(serverInfo.getPid().toString());
        cmd.add("--telnet-port");
        cmd.add(String.valueOf(port));
        cmd.add("--http-port");
        cmd.add("-1");
        cmd.add("-c");
        cmd.add("\"pwd\"");
        String response;
        if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {//如果服务为监控机的话就直接使用本地服务的方法
            // A null separator is passed here, where the other local runs pass a newline.
            response = (UtilShell.getInstance().doLinuxShell(cmd, new File(ArthasConstans.ARTHAS_PATH), null, 1000 * 60, "attach-arthas"));
            rs = StringUtils.isEmpty(response) || (response.contains("time ") && response.contains("[arthas@"));
        } else {
            cmd.set(0, new File(MachineInfoManager.getInstance().getJDKHomeById(serverInfo.getMachineInfo().getId()), "/bin/java").getAbsolutePath());
            String MONITOR_SPLIT = "##monitor-split##";
            String cmdString = String.join(MONITOR_SPLIT, cmd);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("shellPath", cmdString);
            paramMap.put("execPath", new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()), "arthas").getAbsolutePath());
            paramMap.put("overTime", 1000 * 60);
            paramMap.put("mark", "attach-arthas");
            paramMap.put("targetPage","");
            paramMap.put("dataType","");
            response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1000 * 60 * 10, 1000 * 5);
            if (StringUtils.isNotBlank(response)) {
                JSONObject jsonObject = JSON.parseObject(response);
                response = jsonObject.getString("data");
                rs = response.contains("time ") && response.contains("[arthas@");
            } else {
                rs = true;
                logger.error("Arthas response,server:" + serverInfo + " ,error:" + response);
            }
        }
        if (rs) {
            ArthasPortManager.getInstance().setPort(serverInfo, port);
        } else {
            logger.error("Arthas connect error,port set -1! server:{},response:{}", new Object[]{serverInfo, response});
            ArthasPortManager.getInstance().setPort(serverInfo, -1);
        }
        return rs;
    }

    /**
     * 启动arthas telnet会话，并将输出推送到页面
     *
     * @param serverInfo 服务信息
     * @param targetPage 目标页面
     * @return
     */
    public String start(ServerInfo serverInfo, String targetPage) {
        try {
            outputTargetPage.put(serverInfo.getId(), targetPage);
            //arthas连接管道
            BlockingQueue<String> inputQueue = inputQueues.computeIfAbsent(serverInfo.getId(), k -> new ArrayBlockingQueue<>(100));
            //arthas输出管道
            BlockingQueue<String> output = outputQueues.computeIfAbsent(serverInfo.getId(), k -> new ArrayBlockingQueue<>(100));
            int port = getPort(serverInfo);
            //暂时只能通过主监控发起请求
            if (!MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                return null;
            }
            Long startTime = System.currentTimeMillis();
            int finalPort = port;
            BlockingQueue<String> finalOutput = output;
            BlockingQueue<String> finalInputQueue = inputQueue;
            ExecutorService artahsThread = ExecutorFactory.getSingleThreadExecutor("arthas-127.0.0.1-" + port);
            if (!artahsThread.isShutdown() && !artahsThread.isTerminated()) {
                artahsThread.execute(() -> {
                    try {
                        // TelnetConsole connects to the local Arthas telnet port, reads lines from
                        // the input queue and writes output lines into the output queue.
                        TelnetConsole.start(new String[]{"127.0.0.1", String.valueOf(finalPort)}, finalInputQueue, finalOutput);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // The forwarder blocks on take() and sends each output line as an "arthasInfo"
                // websocket message to targetPage. It ends only when an exception, such as the
                // interrupt from stop's shutdownNow, leaves the loop.
                ExecutorFactory.getSingleThreadExecutor("arthas-out-127.0.0.1-" + port).execute(() -> {
                    try {
                        while (true) {
                            if (finalOutput != null) {
                                String out = finalOutput.take();
                                if (out != null) {
                                    SendWsProcessor.getInstance().sendWebsocket(targetPage, "arthasInfo", out);
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ends an interactive session on the master monitor by queueing the line "stop" for the telnet
     * console. It always returns null.
     */
    public String stop(ServerInfo serverInfo) {
        try {
            //暂时只能通过主监控发起请求
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {
                //arthas连接管道
                BlockingQueue<String> inputQueue = inputQueues.get(serverInfo.getId());
                if (inputQueue == null) {
                    inputQueue = new ArrayBlockingQueue<>(100);
                }
                int port = getPort(serverInfo);
                inputQueue.offer("stop");
                // Cleanup happens only if the telnet executor already reports shut down at this
                // moment: both queues are removed and shutdownNow interrupts the forwarder's
                // blocking take.
                if (ExecutorFactory.getSingleThreadExecutor("arthas-127.0.0.1-" + port).isShutdown()) {
                    inputQueues.remove(serverInfo.getId());
                    outputQueues.remove(serverInfo.getId());
                    ExecutorService artahsToWebsocketThreadThread = ExecutorFactory.getSingleThreadExecutor("arthas-out-127.0.0.1-" + port);
                    artahsToWebsocketThreadThread.shutdownNow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queues one line of user input for the session's TelnetConsole. offer never blocks; it
     * returns false and drops the line when 100 lines are already waiting.
     */
    public void input(ServerInfo serverInfo, String input) {
        try {
            //arthas连接管道
            BlockingQueue<String> inputQueue = inputQueues.get(serverInfo.getId());
            if (inputQueue == null) {
                inputQueue = new ArrayBlockingQueue<>(100);
            }
            inputQueue.offer(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers with up to three extra attempts on a blank remote reply.
     */
    public String startArthasAndRegisterTunnel(ServerInfo serverInfo, String command) {
        return startArthasAndRegisterTunnel(serverInfo, command, 3);
    }

    /**
     * 启动arthas并注册到tunnel server
     *
     * @param serverInfo 服务信息
     * @param command    tunnel server地址
     * @param retryCount 重试次数
     * @return
     */
    public String startArthasAndRegisterTunnel(ServerInfo serverInfo, String command, int retryCount) {

        boolean executeSuccess = false;
        int port = getPort(serverInfo);
        String response = null;
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-jar");
        cmd.add("arthas-boot.jar");
        cmd.add(serverInfo.getPid().toString());
        cmd.add("--tunnel-server");
        cmd.add(command);
        cmd.add("--telnet-port");
        cmd.add(String.valueOf(port));
        cmd.add("--http-port");
        cmd.add("-1");
        cmd.add("-c");
        cmd.add("session");
        try {
            if (MachineInfoManager.getInstance().isMasterMonitor(MachineInfoManager.getInstance().getMachineIdByIp(serverInfo.getMachineInfo().getIp()))) {//如果服务为监控机的话就直接使用本地服务的方法
                response = (UtilShell.getInstance().doLinuxShell(cmd, new File(ArthasConstans.ARTHAS_PATH), "\n", 1000 * 60, "attach-arthas"));
                executeSuccess = response == null || (response.contains("time ") && response.contains("[arthas@"));
            } else {
                cmd.set(0, new File(MachineInfoManager.getInstance().getJDKHomeById(serverInfo.getMachineInfo().getId()), "/bin/java").getAbsolutePath());
                String MONITOR_SPLIT = "##monitor-split##";
                String cmdString = String.join(MONITOR_SPLIT, cmd);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("shellPath", cmdString);
                paramMap.put("execPath", new File(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()), "arthas").getAbsolutePath());
                paramMap.put("overTime", 1000 * 60);
                paramMap.put("mark", "attach-arthas");
                paramMap.put("targetPage","");
                paramMap.put("dataType","");
                String robotResponse = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1000 * 60 * 10, 1000 * 5);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    response = jsonObject.getString("data");
                    executeSuccess = response.contains("time ") && response.contains("[arthas@");
                } else {
                    executeSuccess = true;
                    logger.error("Arthas response,server:" + serverInfo + " ,error:" + robotResponse);
                    if (retryCount > 0) {
                        logger.error("Arthas response,server:" + serverInfo + " ,error:" + robotResponse + ",retry(" + retryCount + ")...");
                        retryCount--;
                        return startArthasAndRegisterTunnel(serverInfo,command, retryCount);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
