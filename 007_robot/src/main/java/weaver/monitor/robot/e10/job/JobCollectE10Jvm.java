/*
 * Quartz job fired every 10 seconds that samples heap and GC figures from each E10_MICRO or
 * ecology server other than weaver-im, appends them to a daily memory log and forwards them. Each
 * server is handled by its own task on a 10-thread pool, so execute returns without waiting for
 * the samples. Ordinary services are asked over HTTP for a JSON reply, while gateway services are
 * read with jstat and reshaped into the same {"code":200,"data":{...}} form. Both paths then meet:
 * the "data" object becomes a MemInfo for writeMemLog, and the reply text itself is sent on
 * through SendMsgProcessor.
 */
package weaver.monitor.robot.e10.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.entity.MemInfo;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.e10connect.RetrieveData;
import weaver.monitor.robot.e10.util.Const;

/**
 * e10收集日志信息jvm定时器
 *
 */
@AnnotationJob(
        jobId = "jobCollectEcologyJvm",
        jobGroupId = "monitor-robot-e10",
        triggerId = "jobCollectEcologyJvm",
        triggerGroupId = "monitor-robot-e10",
        type = ConstantSchedulerType.SIMPLE,
        cycleTime = 10000
)
public class JobCollectE10Jvm implements Job {

    /**
     * Path appended to a server's base URL to ask a non-gateway service for its current memory
     * figures.
     */
    private static final String MEM_URL = "/remote/emonitor/getCurrentMemInfo";

  public JobCollectE10Jvm() {
  }

  @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The outer catch takes any Throwable from building the list or submitting tasks, so a
        // failure is printed rather than thrown to the scheduler.
        try {
            // A server whose name is null makes the second filter throw, which the outer catch
            // prints, and no task is submitted for any server.
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance().getAllServerInfos().stream()
                    .filter(v -> "E10_MICRO".equals(v.getServertype()) || "ecology".equals(v.getServertype()))
                    .filter(v -> !v.getServerName().equals("weaver-im"))
                    .collect(Collectors.toList());
            //创建线程执行
            Executor executor = ExecutorFactory.getFixedThreadPool("RetrieveDataPool", 10);
            for (ServerInfo serverInfo : serverInfoList) {
                executor.execute(() -> {
                    if ("IM".equals(serverInfo.getServertype())) {
                        return;
                    }
                    MemInfo mem = null;
                    String resp = null;
                    try {
                        if (!serverInfo.getServerName().contains("gateway")) {
                            String url = serverInfo.getServerUrl() + MEM_URL;
                            resp = RetrieveData.doMonitorXOperationHttp(url);
                            // Shape check before parsing: a null reply, an HTML error page or text
                            // with surrounding whitespace ends the task with nothing logged or
                            // sent.
                            if (resp == null || !(resp.startsWith("{") && resp.endsWith("}"))) {
                                return;
                            }
                            // Appending "" turns the code into text whether it came as number or
                            // string, so 200 and "200" both pass; a missing code gives "null" and
                            // the task stops.
                            String code = JSON.parseObject(resp).get("code") + "";
                            if (!"200".equals(code)) {
                                return;
                            }
                        } else {
                            // 网关服务通过jstat获取: its header and value rows come joined, so the values are
                            // the second half of the words; they are put in the "data" form the other
                            // services answer (sizes in KB, GC times in ms)
                            String[] items = UtilShell.doLinuxShellByJava(MonitroConfig.init().resinHome + "/jdk/bin/jstat -gc " + serverInfo.getPid()).trim().split("\\s+");
                            // With the JDK 8 layout of 17 columns (S0C S1C S0U S1U EC EU OC OU MC
                            // MU CCSC CCSU YGC YGCT FGC FGCT GCT), 34 words give n = 17, so
                            // items[17] is the first value.
                            int n = items.length / 2;
                            JSONObject data = new JSONObject();
                            // Survivor figures are the sums of both spaces, S0C+S1C and S0U+S1U;
                            // the long cast drops any fraction of a KB.
                            data.put("scommitted", (long) (Double.parseDouble(items[n]) + Double.parseDouble(items[n + 1])));
                            data.put("sused", (long) (Double.parseDouble(items[n + 2]) + Double.parseDouble(items[n + 3])));
                            // Values at n+4 to n+9 are EC, EU, OC, OU, MC and MU in jstat order;
                            // the two CCS columns at n+10 and n+11 are skipped.
                            String[] keys = {"ecommitted", "eused", "tcommitted", "tused", "mc", "mu"};
                            for (int i = 0; i < keys.length; i++) {
                                data.put(keys[i], (long) Double.parseDouble(items[n + 4 + i]));
                            }
                            // YGC and FGC are whole counts; YGCT and FGCT arrive in seconds and
                            // are rounded to milliseconds, e.g. "0.157" becomes 157.
                            data.put("ygc", Long.parseLong(items[n + 12]));
                            data.put("ygct", Math.round(Double.parseDouble(items[n + 13]) * 1000));
                            data.put("fgc", Long.parseLong(items[n + 14]));
                            data.put("fgct", Math.round(Double.parseDouble(items[n + 15]) * 1000));
                            resp = new JSONObject().fluentPut("code", 200).fluentPut("data", data).toJSONString();
                        }
                        if (resp != null) {
                            resp = resp.trim();
                            //对数据进行检验
                            JSONObject jsonObject = JSON.parseObject(resp);
                            if (jsonObject.get("data") == null) {
                                return;
                            }
                            // The data object is written back to text and read as a Map so it can
                            // be handed to MemInfo.mapToMemInfo.
                            Map<String, String> map = JSON.parseObject(((JSONObject) jsonObject.get("data")).toJSONString(), Map.class);
                            mem = MemInfo.mapToMemInfo(map);
                        }
                        //写入memlog文件
                        this.writeMemLog(mem, serverInfo);
                        // writeMemLog has already run and swallows its own errors, so a failed log
                        // write never stops this send; the reply text, not the MemInfo, is what
                        // goes out.
                        SendMsgProcessor.getInstance().sendDataToServer(
                                serverInfo.getId(),
                                "ecologyJvm",
                                "E10ServiceJvmPacketHandler",
                                resp
                        );
                    } catch (Exception e) {
                        // Errors such as a short jstat output indexing past the array or a figure
                        // that won't parse are printed and end only this server's task.
                        e.printStackTrace();
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Appends one tab-separated line of percentages and GC times to
     * <serverDir>/applog/memlog/mem_<yyyy-MM-dd>.log, writing a header first when that day's file
     * is new. Nothing is written when either argument is null or the directory is blank, and any
     * I/O error is dropped.
     */
    private void writeMemLog(MemInfo mem, ServerInfo serverInfo) {
        if (serverInfo == null || mem == null) {
            return;
        }
        //根目录
        String serverDir = serverInfo.getServerDir();
        if (StringUtils.isBlank(serverDir)) {
            return;
        }
        try {
            String logDir = serverDir + File.separator + "applog" + File.separator + "memlog";

            Path dirPath = Paths.get(logDir);
            Files.createDirectories(dirPath);

            String fileName = "mem_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".log";
            Path filePath = dirPath.resolve(fileName);


            double sCommitted = mem.getSCommitted();
            double sUsed = mem.getSUsed();
            // S1 is the share of combined survivor capacity in use and S0 its complement: 512 used
            // of 2048 gives S1 25.00 and S0 75.00, and zero capacity gives S1 0 and S0 100.
            double s1Percent = sCommitted > 0 ? (sUsed / sCommitted) * 100 : 0;
            double s0Percent = 100 - s1Percent;

            // Each percentage is used over committed times 100, or 0 when committed is 0; the M
            // column reads the P fields and CCS reads mc and mu.
            double ePercent = mem.getECommitted() > 0 ? (mem.getEUsed() / (double) mem.getECommitted()) * 100 : 0;
            double oPercent = mem.getTCommitted() > 0 ? (mem.getTUsed() / (double) mem.getTCommitted()) * 100 : 0;
            double mPercent = mem.getPCommitted() > 0 ? (mem.getPUsed() / (double) mem.getPCommitted()) * 100 : 0;

            double ccsPercent = mem.getMc() > 0 ? (mem.getMu() / (double) mem.getMc()) * 100 : 0;

            // GC times are held in milliseconds and logged in seconds: YGCT 1500 and FGCT 250 give
            // 1.500, 0.250 and GCT 1.750.
            double ygctSec = mem.getYGCT() / 1000.0;
            double fgctSec = mem.getFGCT() / 1000.0;
            double gctSec = ygctSec + fgctSec;

            String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            // Locale.ENGLISH keeps a dot as the decimal mark whatever the system locale is.
            String dataLine = String.format(Locale.ENGLISH,
                    "%s\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%d\t%.3f\t%d\t%.3f\t%.3f%s",
                    timeStr,
                    s0Percent, s1Percent, ePercent, oPercent, mPercent, ccsPercent,
                    mem.getYGC(), ygctSec,
                    mem.getFGC(), fgctSec,
                    gctSec,
                    System.lineSeparator());

            if (!Files.exists(filePath)) {
                String header = "time\tS0\tS1\tE\tO\tM\tCCS\tYGC\tYGCT\tFGC\tFGCT\tGCT" + System.lineSeparator();
                Files.write(filePath, header.getBytes(Const.UTF8_CHARSET), StandardOpenOption.CREATE);
            }

            Files.write(filePath,
                    dataLine.getBytes(Const.UTF8_CHARSET),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);

        } catch (Exception e) {
        }
    }

    /**
     * 借用Map集合设置属性，Map数据可以为toString后的数据
     */
    public static MemInfo mapToMemInfo(Map map) {
        MemInfo memInfo = new MemInfo();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Lower-case keys are read first; MapUtils.getLongValue gives 0 for a missing key and
            // also converts numeric text, so values from a toString'd map still work.
            memInfo.setFGC(MapUtils.getLongValue(map, "fgc"));
            memInfo.setEUsed(MapUtils.getLongValue(map, "eused"));
            memInfo.setYGCT(MapUtils.getLongValue(map, "ygct"));
            memInfo.setTUsed(MapUtils.getLongValue(map, "tused"));
            memInfo.setPCommitted(MapUtils.getLongValue(map, "pcommitted"));
            memInfo.setPUsed(MapUtils.getLongValue(map, "pused"));
            memInfo.setTCommitted(MapUtils.getLongValue(map, "tcommitted"));
            memInfo.setECommitted(MapUtils.getLongValue(map, "ecommitted"));
            // currentTime must be yyyy-MM-dd HH:mm:ss text; a missing or malformed value leaves
            // the time unset without disturbing the other fields.
            try {
                memInfo.setCurrentTime(simpleDateFormat.parse(map.get("currentTime").toString()).getTime());
            } catch (Exception e) {
            }
            memInfo.setYGC(MapUtils.getLongValue(map, "ygc"));
            memInfo.setSCommitted(MapUtils.getLongValue(map, "scommitted"));
            memInfo.setSUsed(MapUtils.getLongValue(map, "sused"));
            memInfo.setFGCT(MapUtils.getLongValue(map, "fgct"));
            if (map.get("mc") != null) {
                memInfo.setMc(MapUtils.getLongValue(map, "mc"));
                memInfo.setMu(MapUtils.getLongValue(map, "mu"));
            }
        } catch (Exception e) {
            // If the lower-case pass throws, the fields are read again under capitalised keys;
            // this pass sets no mc or mu.
            memInfo.setFGC(MapUtils.getLongValue(map, "FGC"));
            memInfo.setEUsed(MapUtils.getLongValue(map, "EUsed"));
            memInfo.setYGCT(MapUtils.getLongValue(map, "YGCT"));
            memInfo.setTUsed(MapUtils.getLongValue(map, "TUsed"));
            memInfo.setPCommitted(MapUtils.getLongValue(map, "PCommitted"));
            memInfo.setPUsed(MapUtils.getLongValue(map, "PUsed"));
            memInfo.setTCommitted(MapUtils.getLongValue(map, "TCommitted"));
            memInfo.setECommitted(MapUtils.getLongValue(map, "ECommitted"));
            try {
                memInfo.setCurrentTime(simpleDateFormat.parse(map.get("currentTime").toString()).getTime());
            } catch (Exception e1) {
            }
            memInfo.setYGC(MapUtils.getLongValue(map, "YGC"));
            memInfo.setSCommitted(MapUtils.getLongValue(map, "SCommitted"));
            memInfo.setSUsed(MapUtils.getLongValue(map, "SUsed"));
            memInfo.setFGCT(MapUtils.getLongValue(map, "FGCT"));
        }
        return memInfo;
    }
}
