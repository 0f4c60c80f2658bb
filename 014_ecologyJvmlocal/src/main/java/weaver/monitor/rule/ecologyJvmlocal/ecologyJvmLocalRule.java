/*
 * Periodically gathers JVM heap and garbage-collection figures for each E10_MICRO application
 * server except weaver-im, and stores them. process picks the server list and runs one task per
 * server on a shared ten-thread pool. Gateway servers are sampled with jstat; the others are read
 * from an HTTP memory endpoint, through curl inside the pod under new container deployment, with
 * an optional jstat fallback in getByCmd. Each result goes to the database through BaseDbService,
 * and non-gateway results are also appended to a daily log by writeMemLog. A CyclicBarrier lets
 * process wait up to five seconds for the tasks.
 */
package weaver.monitor.rule.ecologyJvmlocal;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.k8s.K8s;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.UtilShell;

/**
 * Scheduled rule whose process method does all of the collection for one run.
 */
public class ecologyJvmLocalRule extends CronScheduleRuleTemplate {
    /**
     * A single database service instance is shared by every task thread to insert MemInfo rows.
     */
    private static final BaseDbService baseDbService = BaseDbService.getInstance();
    /**
     * Limits each direct HTTP call to three seconds for connecting, leasing a pooled connection
     * and reading, which is shorter than the five-second barrier wait below.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(3000)
            .setConnectionRequestTimeout(3000)
            .setSocketTimeout(3000)
            .build();
    private static final String MEM_URL= "/remote/emonitor/getCurrentMemInfo";
    /**
     * 收集ecology jvm详细信息
     */
    @Override
    public void process() {
        try {
            // 安装信息 默认为新容器 新容器情况下读全量，旧容器下读本地的安装
            List<ServerInfo> serverInfoList = null;
            // New container deployments read every known server; otherwise only the servers
            // installed on this host are read.
            if (ContainerUtil.isNewContainerDeploy()) {
                serverInfoList =
                        ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
            } else {
                serverInfoList =
                        ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
            }
            // 移除非E10_MICRO类型和im的应用
            serverInfoList.removeIf(serverInfo-> !"E10_MICRO".equals(serverInfo.getServertype()) || serverInfo.getServerName().contains("weaver-im"));
            // 获取本地的jvm缓存
            Executor executor = ExecutorFactory.getFixedThreadPool("local-passage", 10);
            //超过5s自动退出
            CyclicBarrier barrier = new CyclicBarrier(serverInfoList.size() + 1);
            // The barrier has one party per server plus one for process itself, so with an empty
            // list it trips as soon as process awaits. Each task awaits in its finally block, so
            // its party is counted even when collection fails or returns early.
            for (ServerInfo serverInfo : serverInfoList) {
                // With more than ten servers the extra tasks queue on the fixed pool. If they miss
                // the five-second window, the waiters time out or see a broken barrier, but the
                // queued tasks still run and store their data later.
                executor.execute(() -> {
                    try {
                        // 网关使用jstat 获取gc 情况
                        if(serverInfo.getServerName().contains("gateway")){
                            List<String> cmdParam = new ArrayList<>();
                            cmdParam.add(RuntimeUtil.getWebAppRootPath() + "/jdk/bin/jstat");
                            cmdParam.add("-gc");
                            cmdParam.add(serverInfo.getPid()+"");
                            String resp = UtilShell.getInstance().doLinuxShell(cmdParam, new File(RuntimeUtil.getWebAppRootPath())
                                    , "", 60000, "");
                            // The whole output, header row and value row, becomes one token list,
                            // so the offsets count the header tokens first. With the 17 -gc
                            // headers, index 23 is the seventh value (OC), 24 is OU, 25 is MC and
                            // 26 is MU.
                            String[] items = resp.trim().split("\\s+");
                            List<String> itemList = Arrays.asList(items);
                            MemInfo mem = new MemInfo();
                            mem.setCurrentTime(new Date().getTime());
                            mem.setTUsed((long) Double.parseDouble(itemList.get(24))); // 老年代使用
                            mem.setTCommitted((long) Double.parseDouble(itemList.get(23))); // 老年代总量
                            mem.setMc((long) Double.parseDouble(itemList.get(25)));//MC
                            mem.setMu((long) Double.parseDouble(itemList.get(26)));//MU
                            baseDbService.insertMemInfo(mem, serverInfo.getId());

                            // Returns before the HTTP path, so gateway samples are stored in the
                            // database but not written to the memlog file; the finally block still
                            // reaches the barrier.
                            return;
                        }
                        MemInfo mem = null;
                        String url = "http://" + serverInfo.getMachineInfo().getIp()+":"+serverInfo.getServerport() +MEM_URL;
                        String resp="";
                        if (ContainerUtil.isNewContainerDeploy()) {
                            // Under new container deployment the request runs as curl inside the
                            // pod named after the machine, with a ten-second limit; otherwise it
                            // is a direct GET using REQUEST_CONFIG.
                            resp = K8s.K8S_COMMON_TOOLS.doCommandInPod("curl "+url,serverInfo.getMachineInfo().getMachineName(),10000);
                        } else {
                            // 从本地获取
                            resp = AppHttpClient.getInstance().httpGet(url, Const.UTF8_CHARSET, REQUEST_CONFIG);
                        }
                        // A null response means the endpoint gave nothing back, and only in that
                        // case may jstat be tried.
                        if (resp != null) {
                            resp = resp.trim();
                            JSONObject jsonObject = JSON.parseObject(resp);
                            // A reply without a data member is logged and abandoned, and the
                            // barrier is still awaited in finally.
                            if(jsonObject.get("data") == null){
                                logger.error("jvm内存收集异常,接口请求数据为空");
                                return;
                            }
                            //记录日志
                            logger.warn("获取jvm内存"+resp);
                            // The data object is serialised again and parsed as a plain Map, so
                            // MemInfo.mapToMemInfo can build the sample from its keys.
                            Map<String,String> map= JSON.parseObject(((JSONObject)jsonObject.get("data")).toJSONString(),Map.class);
                            logger.warn("获取jvm内存"+map.toString());
                            mem= MemInfo.mapToMemInfo(map);
                            logger.warn("获取jvm内存2"+map.toString());
                        }else if(SystemSetting.getProperty("ecology.jvm.get.by.cmd", "0").equals("1")) {
                            mem = getByCmd(serverInfo.getMachineInfo().getJdkHome(), String.valueOf(serverInfo.getPid()));
                        }
                        // A database failure here is caught by the per-task handler below, while
                        // writeMemLog handles its own I/O errors.
                        if (mem != null) {
                            String serverId = serverInfo.getId();

                                baseDbService.insertMemInfo(mem, serverId);
                                writeMemLog(mem, serverInfo);
                        }else{
                            logger.warn("获取jvm内存信息异常");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        logger.error("jvm内存收集异常", e);
                    }finally {
                        try {
                            // Each task waits at most five seconds for the rest. A broken barrier,
                            // caused by another party timing out or being interrupted, is ignored.
                            barrier.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            //中断异常
                            logger.error("获取代理jvm内存信息线程中断退出等待!");
                        } catch (BrokenBarrierException e) {
                        } catch (TimeoutException e) {
                            logger.error("获取代理jvm内存信息线程超时退出等待!{}", serverInfo.getIpPortServerName());
                        }
                    }
                });
            }
            try {
                // process waits at most five seconds for all tasks and then returns whatever
                // happened; tasks still running carry on and store their results afterwards.
                barrier.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error("获取代理jvm内存信息线程中断退出等待!");
            } catch (BrokenBarrierException e) {
            } catch (TimeoutException e) {
                //超时
                logger.error("获取代理jvm内存信息线程超时退出等待!");
            }
        } catch (Throwable e) {
            logger.error("jvm内存收集异常", e);

        }
    }

    /**
     * Maps the first value row of jstat -gc to a MemInfo and returns null when the output is blank
     * or has a single line. Sizes keep jstat's KB units, and S0 and S1 are summed into the
     * survivor fields. Indexes 10, 11 (CCSC, CCSU) and 16 (GCT) are not used.
     */
    private static MemInfo getByCmd(String jdkPath, String pid) {
        List<String> cmds = CollectionUtil.newArrayList(Paths.get(jdkPath, "bin/jstat").toString(), "-gc", pid);
        String resp = UtilShell.getInstance().doLinuxShell(cmds, null, "\n", 60000, "");
        if (StringUtils.isNotBlank(resp)) {
            List<String> lines = CollectionUtil.newArrayList(resp.split("\n"));
            if (lines.size() > 1) {
                String[] values = lines.get(1).trim().split("\\s+");
                // Every token is parsed as a double and cut to a long, so 1024.0 becomes 1024 and
                // GC seconds lose their fraction; the two GC time fields are therefore read again
                // from the raw strings.
                List<Long> cmdRs = CollectionUtil.newArrayList(values)
                        .stream().map(s -> (long) Double.parseDouble(s)).collect(Collectors.toList());
                MemInfo memInfo = new MemInfo();
                memInfo.setSCommitted(cmdRs.get(0) + cmdRs.get(1));
                memInfo.setSUsed(cmdRs.get(2) + cmdRs.get(3));
                memInfo.setECommitted(cmdRs.get(4));
                memInfo.setEUsed(cmdRs.get(5));
                memInfo.setTCommitted(cmdRs.get(6));
                memInfo.setTUsed(cmdRs.get(7));
                memInfo.setMc(cmdRs.get(8));
                memInfo.setMu(cmdRs.get(9));
                memInfo.setYGC(cmdRs.get(12));
                // GC time in seconds is turned into rounded milliseconds, so "0.512" gives 512.
                memInfo.setYGCT(Math.round(Double.parseDouble(values[13]) * 1000));
                memInfo.setFGC(cmdRs.get(14));
                memInfo.setFGCT(Math.round(Double.parseDouble(values[15]) * 1000));
                memInfo.setCurrentTime(System.currentTimeMillis());
                return memInfo;
            }
        }
        return null;
    }

    /**
     * Appends one tab-separated row of usage percentages and GC counters to applog/memlog under
     * the server directory. It does nothing when the server, the sample or the directory is
     * missing.
     */
    private void writeMemLog(MemInfo mem, ServerInfo serverInfo) {
        if (serverInfo == null || mem == null) {
            return;
        }
        
        String serverDir = serverInfo.getServerDir();
        if (StringUtils.isBlank(serverDir)) {
            return;
        }
        
        try {
            String logDir = serverDir + File.separator + "applog" + File.separator + "memlog";
            Path dirPath = Paths.get(logDir);
            
            // 创建日志目录
            Files.createDirectories(dirPath);
            
            // Each local calendar day gets its own file named mem_ plus the yyyy-MM-dd date, so
            // every day starts a new file with its own header.
            String fileName = "mem_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".log";
            Path filePath = dirPath.resolve(fileName);
            
            // 计算使用比例，避免除零错误
            double sCommitted = mem.getSCommitted();
            double sUsed = mem.getSUsed();
            // Survivor usage is computed over both spaces together: 512 used of 2048 committed
            // gives S1 25.00, and S0 is written as the complement, 75.00. A zero committed size
            // gives 0.0, so there is no division by zero.
            double s1Percent = sCommitted > 0 ? (sUsed / sCommitted) * 100 : 0.0;
            double s0Percent = 100.0 - s1Percent;
            
            double ePercent = mem.getECommitted() > 0 ? ((double) mem.getEUsed() / mem.getECommitted()) * 100 : 0.0;
            double oPercent = mem.getTCommitted() > 0 ? ((double) mem.getTUsed() / mem.getTCommitted()) * 100 : 0.0;
            // M is computed from the PCommitted and PUsed fields, and CCS from Mc and Mu.
            double mPercent = mem.getPCommitted() > 0 ? ((double) mem.getPUsed() / mem.getPCommitted()) * 100 : 0.0;
            double ccsPercent = mem.getMc() > 0 ? ((double) mem.getMu() / mem.getMc()) * 100 : 0.0;
            
            // 计算GCT字段（毫秒转秒）
            double ygctSec = mem.getYGCT() / 1000.0;
            // Stored GC times are in milliseconds, so 1500 and 250 are printed as 1.500 and 0.250
            // seconds, with GCT 1.750.
            double fgctSec = mem.getFGCT() / 1000.0;
            double gctSec = ygctSec + fgctSec;
            
            // 格式化时间为 yyyy-MM-dd HH:mm:ss 格式
            String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            // 格式化数据行
            String dataLine = String.format(Locale.ENGLISH, "%s\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%d\t%.3f\t%d\t%.3f\t%.3f%s",
                timeStr,
                s0Percent,      // S0
                s1Percent,      // S1
                ePercent,       // E
                oPercent,       // O
                mPercent,       // M
                ccsPercent,     // CCS
                mem.getYGC(),    // YGC
                ygctSec,        // YGCT
                mem.getFGC(),    // FGC
                fgctSec,        // FGCT
                gctSec,         // GCT
                System.lineSeparator()
            );
            
            // 如果文件不存在，先写表头
            if (!Files.exists(filePath)) {
                // The header is written only while the file does not exist, so later runs on the
                // same day only append rows. Its column order matches the format string above.
                String header = "time\tS0\tS1\tE\tO\tM\tCCS\tYGC\tYGCT\tFGC\tFGCT\tGCT" + System.lineSeparator();
                Files.write(filePath, header.getBytes(Const.UTF8_CHARSET), StandardOpenOption.CREATE);
            }
            
            // 追加写入数据行
            Files.write(filePath, dataLine.getBytes(Const.UTF8_CHARSET), 
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                
        } catch (Exception e) {
            // Errors are only logged, so a failed file write does not affect the database insert
            // that already happened.
            logger.error("写入内存日志文件失败", e);
        }
    }

}
