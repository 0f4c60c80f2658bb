/*
 * Restarts weaver-im services of the E10_MICRO type, on Windows hosts only. Each run asks the
 * agent of every non-master weaver-im server for its start state, and starts the server through
 * ServerAction when the reply status is 1. It then compares this JVM's start time with the
 * machine's boot time, read from the net statistics command. If the JVM came up within five
 * minutes of boot, the master-node weaver-im servers are started, at most once per JVM because of
 * the static startIm flag.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.JsonUtil;

public class ScanImRestart extends CronScheduleRuleTemplate {

    /**
     * Filled once when the rule object is created, so servers registered later are not seen until
     * a new instance is made.
     */
    List<ServerInfo> E10_MICRO = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
    /**
     * Static, so it is shared by all instances; it is set before the master starts and nothing
     * here clears it.
     */
    public static Boolean startIm=false;
    @Override
    public void process() {
        try {
        // Everything is gated on Windows because the boot time comes from a cmd command.
        if(SystemUtils.IS_OS_WINDOWS) {
            for (ServerInfo serverInfo : E10_MICRO) {
                if ("weaver-im".equals(serverInfo.getServerName())&&serverInfo.getIsMasterNode()!=1) {
                    Map<String, Object> req = new HashMap<>();
                    try {
                        String respon = HttpClient.doPostSecurityByIp("GETSTARTTIME", serverInfo.getMachineInfo().getIp(), req, 6000000, 60000);
                        Map<String, Object> resmap = null;
                        try {
                            resmap = JsonUtil.toObjectMap(respon);
                        } catch (IOException e) {
                            // A JSON error becomes a RuntimeException that the per-server catch
                            // below prints, so one bad reply does not stop the loop.
                            throw new RuntimeException(e);
                        }
                        // A missing or non-integer status makes the cast or unboxing throw, which
                        // the same catch absorbs; only status 1 triggers a start.
                        Integer status = (Integer) resmap.get("status");
                        if (status == 1) {
                            HashMap<String, Object> serverInfoMap = new HashMap<>();
                            serverInfoMap.put("id", serverInfo.getId());
                            LogUtil.writeLog("systemStartTime", "", "启动im服务" + serverInfo.getIpPortServerName());
                            ServerAction.getInstance().startServer(serverInfoMap);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

                RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
                Date startDate = new Date(runtimeBean.getStartTime());
                String systemStartTime = getSystemBootTime();
                // The format follows the command's locale. Text ending in AM or PM is parsed as US
                // M/d/yyyy h:mm:ss a, and anything else as yyyy/MM/dd HH:mm:ss.
                SimpleDateFormat sdf = systemStartTime.matches("(?i).*\\s[AP]M")
                        ? new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US)
                        : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // If getSystemBootTime fell back to "Boot time not found", parsing throws and the
                // outer catch rethrows, so the master-start check is skipped for that run.
                Date bootDate = sdf.parse(systemStartTime);
                long diff = Math.abs(startDate.getTime() - bootDate.getTime());
                // Integer division truncates. A gap of 299999 ms gives 4 minutes and passes the
                // test below, while 300000 ms gives 5 and does not.
                long minutes = diff / (1000 * 60);
                LogUtil.writeLog("systemStartTime", "",systemStartTime);
                LogUtil.writeLog("systemStartTime", "",  "分钟 " + minutes);
                // The flag is set before the starts run, so a failure while starting still blocks
                // a retry in later runs.
                if (minutes<5&&!startIm) {
                    startIm=true;
                    List<ServerInfo> collect = E10_MICRO.stream().filter(x -> {
                        if ("weaver-im".equals(x.getServerName())&&x.getIsMasterNode()==1) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

                    if (!CollectionUtils.isEmpty(collect)) {
                        for (ServerInfo serverInfo : collect) {
                                HashMap<String, Object> serverInfoMap = new HashMap<>();
                                serverInfoMap.put("id", serverInfo.getId());
                                LogUtil.writeLog("systemStartTime", "", "启动im服务" + serverInfo.getIpPortServerName());
                                ServerAction.getInstance().startServer(serverInfoMap);
                            }
                        }
                    }

            }
        } catch (Exception e) {
            // Any failure not handled above, including a parse error, reaches the caller as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }




    /**
     * Runs net statistics workstation through cmd and returns the text after the statistics-since
     * marker, checking both the Chinese and the English wording. It returns "Boot time not found"
     * when no line matches or the command fails. The reader and process are released in finally
     * either way.
     */
    public static String getSystemBootTime() {
        Process process = null;
        BufferedReader reader = null;
        try {
            // chcp 936 switches the console code page so the output bytes match the GBK decoding
            // used on the next line.
            process = Runtime.getRuntime().exec("cmd /c chcp 936 && net statistics workstation");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("GBK")));
            String line;
            while ((line = reader.readLine()) != null) {
                // 查找包含统计数据的行
                if (line.trim().startsWith("统计数据开始于")) {
                    // Index 1 is the text after the first occurrence of the marker, trimmed to
                    // leave only the date and time portion.
                    String bootTime = line.split("统计数据开始于")[1].trim();
                    return bootTime;
                } else if (line.contains("Statistics since")) {
                    String bootTime = line.split("Statistics since")[1].trim();
                    return bootTime;
                }
            }
            return "Boot time not found";
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "Boot time not found";
    }

}
