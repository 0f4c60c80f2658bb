/*
 * Runs scheduled async-profiler captures defined by AsprofTask rows. Each run loads tasks with
 * status "1" and switches off those outside their time window. A per-task counter lets a task fire
 * only every freq+1 runs. For type "1", a firing task whose server's latest CPU sample meets the
 * task threshold goes through five steps: set permissions, create a per-server folder, run asprof
 * on the server's pid, prune old output, and save the file count. Non-master servers do this
 * through agent HTTP calls; the master node uses a local shell.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.AsprofTask;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.AsprofTaskMapper;
import weaver.monitor.rule.common.mapper.ServerCpuDateMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class ScanK8sServer extends CronScheduleRuleTemplate {
    protected final Logger logger = Logger.getLogger(this.getClass());
    /**
     * Resolved from the Spring context when each instance is created; the CPU mapper below is
     * static and resolved once per class load.
     */
    private AsprofTaskMapper asprofTaskMapper = SpringContextUtil.getBean(AsprofTaskMapper.class);
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;
    private static ServerCpuDateMapper serverCpuDateMapper = SpringContextUtil.getBean(ServerCpuDateMapper.class);

    /**
     * Run counter per task id, held only in this instance's memory, so counts start over when the
     * rule object is recreated.
     */
    private Map<Long,Integer> mapCount = new HashMap<>();
    @Override
    public void process() {
        logger.info("asprof 开始");
        QueryWrapper<AsprofTask> query=new QueryWrapper<>();
        query.eq("status","1");
        // Only status "1" rows are loaded, so a task stopped at the window check below drops out
        // of later runs.
        List<AsprofTask> asprofTasks = asprofTaskMapper.selectList(query);

        for (AsprofTask asprofTask : asprofTasks) {
            if ("0".equals(asprofTask.getStatus())) {//1为开启，0为停止
                continue;
            }
            Date startTime = asprofTask.getStartTime();
            Date endTime = asprofTask.getEndTime();

            // 获取当前时间
            Date date = new Date();
            // Outside the window the task is stopped for good: status "0" is saved, and nothing
            // here sets it back.
            if (date.before(startTime) || date.after(endTime)){
                // 不在任务时间范围内则停止任务
                asprofTask.setStatus("0");
                asprofTaskMapper.updateById(asprofTask);
                continue;
            }
            Boolean flage=false;
            //根据频率生成文件
            asprofTask.getFreq();
            // Cadence trace with freq "3": run 1 stores 1, and runs 2 and 3 raise it to 2 and 3.
            // Run 4 sees 3 >= 3, fires and resets to 0. Runs 5 to 7 count up again and run 8
            // fires, giving one capture every freq+1 runs.
            Integer sum = mapCount.get(asprofTask.getId());
            if(sum!=null){
                // freq must be an integer string; a non-numeric value throws
                // NumberFormatException, which this method does not catch, ending the run for the
                // remaining tasks.
                if(sum.compareTo(Integer.parseInt(asprofTask.getFreq()))>=0){
                    flage=true;
                    mapCount.put(asprofTask.getId(),0);
                }else{
                    mapCount.put(asprofTask.getId(),++sum);
                }
            }else{
                mapCount.put(asprofTask.getId(),1);
            }
            if(!flage){
                continue;
            }
            LocalDateTime now = LocalDateTime.now();
            // The 14-digit timestamp names the output file, so captures taken in different seconds
            // do not overwrite each other.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            String dateTimeString = now.format(formatter);

            if("1".equals(asprofTask.getType())) {
                logger.info("asprof 开始"+asprofTask.getValueAsprof());
                // valueAsprof holds a server id; only the first matching server is profiled, and
                // the task is skipped when none matches.
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(asprofTask.getValueAsprof());
                if (serverInfos == null || serverInfos.isEmpty()) {
                    continue;
                }
                ServerInfo serverInfo = serverInfos.get(0);
                Integer pid = serverInfo.getPid();
                Boolean serverStart = false;
                //根据cpu判断是否开始服务
                List<ServerCpuData> serverCpuData = serverCpuDateMapper.selectCpu(serverInfo.getId());
                // The first row from selectCpu is used as the current sample; with no rows
                // serverStart stays false and the task waits for a later run.
                ServerCpuData serverCpuData1 = (serverCpuData == null || serverCpuData.isEmpty()) ? null : serverCpuData.get(0);
                if (serverCpuData1 != null) {
                    String cpuPercent = serverCpuData1.getCpuPercent();
                    double cpuPercentNum = Double.parseDouble(cpuPercent);
                    double asprofTaskNum = Double.parseDouble(asprofTask.getCpu());
                    // Both values are parsed as doubles. A sample of "85.5" against a threshold of
                    // "80" starts profiling, while "70" skips it; a non-numeric value throws.
                    if (cpuPercentNum >= asprofTaskNum) {
                        serverStart = true;
                    } else {
                        serverStart = false;
                    }
                }
                if (!serverStart) {
                    continue;
                }


                // Any server not marked as master is worked on remotely: each step is a shell
                // command posted to the agent on that machine's IP.
                if (serverInfo.getIsMasterNode() != 1) {
                    String monitorDir = MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp());
                    // Outside Tomcat, the monitor directory is mapped through
                    // XcUtils.transToDomainsPath before being used in paths.
                    if (!PlatformConfigHelper.isTomcat()) {
                        monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(serverInfo.getMachineInfo().getIp()));

                    }

                    //1、先授权
                    logger.info("asprof chmod  -R 755 " + monitorDir + File.separator + "app" + File.separator + "async-profiler");
                    Map<String, Object> req = new HashMap<>();
                    req.put("shell", "chmod  -R 755 " + monitorDir + File.separator + "app" + File.separator + "async-profiler");
                    String respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                    Map<String, Object> resmap = new HashMap<>();
                    try {
                        // Parse errors for these replies are ignored and no step checks its reply,
                        // so a failed chmod, or an mkdir on an existing folder, does not stop
                        // later steps.
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {

                    }
                    //2、创建文件夹
                    req = new HashMap<>();
                    req.put("shell", "mkdir " + monitorDir + File.separator + "app" + File.separator + "async-profiler" + File.separator + serverInfo.getId());
                    respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                    resmap = new HashMap<>();
                    try {
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {

                    }
                    //3、生成文件
                    req.put("shell", monitorDir + File.separator + "app" + File.separator + "async-profiler" + File.separator + "bin" + File.separator + "asprof  " + quoteShellArgs(asprofTask.getParameter()) + monitorDir + File.separator + "app" + File.separator + "async-profiler" + File.separator + serverInfo.getId() + File.separator + dateTimeString + ".log " + pid);
                    respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                    try {
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {

                    }
                    logger.info("asprof  DO_LINUXSHELL" + resmap);
                    //4、清楚过期文件,3天以前
                    req.put("path", monitorDir + File.separator + "app" + File.separator + "async-profiler" + File.separator + serverInfo.getId());
                    respon = HttpClient.doPostSecurityByIp("CLEAR_LOG", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                    try {
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {

                    }
                    //5、查询log日志数量
                    req.put("shell", " find " + monitorDir + File.separator + "app" + File.separator + "async-profiler" + File.separator + serverInfo.getId() + " -type f -not -name \".*\" | wc -l");
                    respon = HttpClient.doPostSecurityByIp("DO_LINUXSHELL", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                    resmap = new HashMap<>();
                    try {
                        resmap = JsonUtil.toObjectMap(respon);
                    } catch (Exception e) {

                    }
                    // If the reply could not be parsed, resmap is empty and logNum is saved as
                    // null.
                    String data = (String) resmap.get("data");
                    logger.info("asprof " + data);
                    asprofTask.setLogNum(data);
                    //修改log日志生成的数量
                    asprofTaskMapper.updateById(asprofTask);
                    // Skips the local branch below, which serves only the master node.
                    continue;
                }

                //1、先授权
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add("chmod  -R 755 " + RuntimeUtil.getWebAppRootPath() + File.separator + "async-profiler");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(RuntimeUtil.getWebAppRootPath()), "", 60000, "");

                //2、创建文件夹
                cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add("mkdir " + RuntimeUtil.getWebAppRootPath() + File.separator + "async-profiler" + File.separator + serverInfo.getId());
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(RuntimeUtil.getWebAppRootPath()), "", 60000, "");

                //3、生成文件
                cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add(RuntimeUtil.getWebAppRootPath() + File.separator + "async-profiler" + File.separator + "bin" + File.separator + "asprof  " + quoteShellArgs(asprofTask.getParameter()) + RuntimeUtil.getWebAppRootPath() + File.separator + "async-profiler" + File.separator + serverInfo.getId() + File.separator + dateTimeString + ".log " + pid);
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(RuntimeUtil.getWebAppRootPath()), "", 60000, "");

                //4、清楚过期文件,3天以前
                File profileDir = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "async-profiler" + File.separator + serverInfo.getId());
                File[] files = profileDir.listFiles();
                long currentTimeMillis = System.currentTimeMillis();
                for (File file : files) {
                    long lastModified = file.lastModified();
                    // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, which fits in an int, so files
                    // last modified more than three days ago are deleted; delete results are not
                    // checked.
                    long threeDaysAgoMillis = currentTimeMillis - (3 * 24 * 60 * 60 * 1000);
                    if (lastModified < threeDaysAgoMillis) {
                        file.delete();
                    }
                }

                //5、查询log日志数量
                cmdParam = new ArrayList<>();
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add(" find " + RuntimeUtil.getWebAppRootPath() + File.separator + "async-profiler" + File.separator + serverInfo.getId() + "  -type f -not -name \".*\" | wc -l");
                // The output returned by doLinuxShell is stored on the task as is, without
                // trimming or parsing.
                String data = UtilShell.getInstance().doLinuxShell(cmdParam, new File(RuntimeUtil.getWebAppRootPath()), "", 60000, "");
                asprofTask.setLogNum(data);
                //修改log日志生成的数量
                asprofTaskMapper.updateById(asprofTask);
            }else{
                List<String> cmdParam = new ArrayList<>();
                cmdParam.add("/bash/bin/");
                cmdParam.add(RuntimeUtil.getWebAppRootPath() + File.separator + "async-profiler" + File.separator + "bin" + File.separator + "asprof  collect -d 20 -o traces -e cpu -i 100000000 -j 100 -t -f hot_cpu_trace.txt 68169");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(RuntimeUtil.getWebAppRootPath()), "", 60000, "");
            }
        }
    }

    /**
     * Splits the text into runs of whitespace and non-whitespace. Whitespace is copied unchanged,
     * and each other run is wrapped in single quotes, with any embedded quote written as '\''. For
     * example, -e cpu -f becomes '-e' 'cpu' '-f', so the shell treats each token as one literal
     * word. Null input returns null.
     */
    private static String quoteShellArgs(String parameter) {
        if (parameter == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("\\S+|\\s+").matcher(parameter);
        while (m.find()) {
            String token = m.group();
            if (Character.isWhitespace(token.charAt(0))) {
                sb.append(token);
            } else {
                sb.append('\'').append(token.replace("'", "'\\''")).append('\'');
            }
        }
        return sb.toString();
    }
}
