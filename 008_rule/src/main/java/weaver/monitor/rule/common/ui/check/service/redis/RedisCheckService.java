/*
 * Runs health checks on each server registered under the name redis and appends the results, as
 * EnvCheckInfo entries tagged with the server ip and type redis, to the caller's list. check walks
 * the servers and calls confCheck, then statusCheck, for each one. confCheck reads a config file
 * named after the port and checks its lines. statusCheck runs the INFO command through redis-cli
 * on that host and checks the metrics that come back. Each call works in its own try block, so an
 * exception in one still lets the other check and the remaining servers run.
 */
package weaver.monitor.rule.common.ui.check.service.redis;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.util.XcUtils;

public class RedisCheckService extends BaseCheckService {
    @Override
    public void check(List<EnvCheckInfo> envCheckInfoList) {
        // Each server entry supplies the host ip, port and install path, and both checks below use
        // them.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("redis");
        for (ServerInfo serverInfo : infoList) {
            String installPath = serverInfo.getInstallPath();
            String ip = serverInfo.getMachineInfo().getIp();
            String serverport = serverInfo.getServerport();
            try {
                // If this throws, the exception text goes into one FALSE entry, and the status
                // check below still runs for this server.
                confCheck(envCheckInfoList, ip, serverport, installPath);
            } catch (Exception e) {
                envCheckInfoList.add(EnvCheckInfo.builder()
                        .ip(ip)
                        .reason("redis 配置检查异常，手动检查" + XcUtils.getExceptionString(e))
                        .result(CheckResultEnum.FALSE.getResult())
                        .fix("")
                        .type("redis")
                        .build());
            }

            try {
                statusCheck(envCheckInfoList, ip, serverport, installPath);
            } catch (Exception e) {
                envCheckInfoList.add(EnvCheckInfo.builder()
                        .ip(ip)
                        .reason("redis 状态检查异常，手动检查" + XcUtils.getExceptionString(e))
                        .result(CheckResultEnum.FALSE.getResult())
                        .fix("")
                        .type("redis")
                        .build());
            }
        }
    }

    /**
     * 状态检查
     */
    private void statusCheck(List<EnvCheckInfo> envCheckInfoList, String ip, String port, String installPath) {
        // The password comes only from the first redis record. Every server in the loop is queried
        // with that same password.
        List<Map<String, Object>> redis = AroundServerManager.getInstance().queryByType("redis");
        String pass = "";
        if (!CollectionUtils.isEmpty(redis)) {
            Map<String, Object> map = redis.get(0);
            pass = (String) map.get("password");
        }

        // A missing or empty password leads to one FALSE entry and an early return, so this server
        // gets no metric entries at all.
        if (StringUtils.isEmpty(pass)) {
            envCheckInfoList.add(EnvCheckInfo.builder()
                    .ip(ip)
                    .reason("无法获取redis密码，无法查询运行时状态")
                    .result(CheckResultEnum.FALSE.getResult())
                    .fix("")
                    .type("redis")
                    .build());
            return;
        }

        String cmd = "echo \"INFO\" | " + installPath + "/bin/redis-cli -h 127.0.0.1 -p " + port + " -a " + pass;
        String s = doLinuxShell(ip, cmd);
        String[] split = s.split("\n");
        // Fewer than three output lines is recorded as a failed INFO, with the raw output as the
        // reason. The loop below still scans whatever lines came back.
        if (split.length < 3) {
            envCheckInfoList.add(EnvCheckInfo.builder()
                    .ip(ip)
                    .reason("info 命令执行失败，" + s)
                    .result(CheckResultEnum.FALSE.getResult())
                    .fix("")
                    .type("redis")
                    .build());
        }

        // Each line is tested against every metric name below, so one line can produce entries
        // under more than one name.
        for (String str : split) {
            // This is the only metric that also records a TRUE entry. For example, 12000 clients
            // gives TRUE, and 16000 gives FALSE.
            if (str.contains("connected_clients")) {
                Double num = getNum(str);
                if (num > 15000) {
                    envCheckInfoList.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("redis  connected_clients大于15000，当前值为" + num)
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("")
                            .type("redis")
                            .build());
                } else {
                    envCheckInfoList.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("redis  connected_clients正常，当前值为" + num)
                            .result(CheckResultEnum.TRUE.getResult())
                            .fix("")
                            .type("redis")
                            .build());
                }
            }

            // The value is compared as a raw number against 225615744, and only the FALSE case is
            // recorded.
            if (str.contains("used_memory")) {
                Double num = getNum(str);
                if (num > 225615744) {
                    envCheckInfoList.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("redis  used_memory大于225615744，当前值为" + num)
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("")
                            .type("redis")
                            .build());
                }
            }

            // This compares against 215 whatever number getNum reads from the human-readable
            // value.
            if (str.contains("used_memory_human")) {
                Double num = getNum(str);
                if (num > 215) {
                    envCheckInfoList.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("redis  used_memory大于215M，当前值为" + num)
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("")
                            .type("redis")
                            .build());
                }
            }

            // The healthy range is 1.00 to 1.50 inclusive. For example, 1.62 or 0.95 adds a FALSE
            // entry, while 1.50 adds nothing.
            if (str.contains("mem_fragmentation_ratio")) {
                Double num = getNum(str);
                if (num < 1.00 || num > 1.50) {
                    envCheckInfoList.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("mem_fragmentation_ratio检查该指标是否是在1.00到1.50之间，不在这个范围之内联系李明协助看下，当前值为" + num)
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("")
                            .type("redis")
                            .build());
                }
            }
        }


    }

    /**
     * 配置检查
     */
    private void confCheck(List<EnvCheckInfo> envCheckInfoList, String ip, String port, String installPath) {
        // For example, an install path of /opt/redis and port 6379 give /opt/redis/6379.conf on a
        // Linux host.
        String configFilePath = installPath + File.separator + port + ".conf";
        List<String> lineContend = getListByLine(ip, configFilePath);
        // Problems are collected here first, so a single TRUE entry can be written only when no
        // line is flagged.
        List<EnvCheckInfo> envCheckInfoListTemp = new ArrayList<>();
        // An empty or missing read gives one FALSE entry and skips all the line checks.
        if (ObjectUtils.isEmpty(lineContend)) {
            envCheckInfoList.add(EnvCheckInfo.builder()
                    .ip(ip)
                    .reason("redis配置读取失败，请手动检查")
                    .result(CheckResultEnum.FALSE.getResult())
                    .fix("")
                    .type("redis")
                    .build());
            return;
        }

        for (String str : lineContend) {
            // Only lines whose very first character is # are skipped, so an indented comment is
            // still checked.
            if (str.startsWith("#")) {
                continue;
            }

            // A line counts as a save setting when it contains save, a digit and a space. Each
            // such line adds its own FALSE entry.
            if (str.contains("save") && containsNumber(str) && str.contains(" ")) {
                envCheckInfoListTemp.add(EnvCheckInfo.builder()
                        .ip(ip)
                        .reason("redis配置存在save配置，需要清除")
                        .result(CheckResultEnum.FALSE.getResult())
                        .fix("save 900 1" + "\n" +
                                "save 300 10" + "\n" +
                                "save 60 10000" + "\n" +
                                "redis配置文件中以上配置要注释掉，并且新增如下配置" + "\n" +
                                "save ''")
                        .type("redis")
                        .build());
            }

            if (str.contains("maxclients")) {
                Double num = getNum(str);
                if (num < 30000) {
                    envCheckInfoListTemp.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("redis配置maxclients存在问题，调整为30000以上")
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("redis配置maxclients存在问题，调整为30000以上 例如 maxclients 30000    #正常")
                            .type("redis")
                            .build());
                }
                // The continue keeps a maxclients line away from the checks below.
                continue;
            }

            if (str.contains("maxmemory-policy")) {
                if (!str.contains("allkeys-lru")) {
                    envCheckInfoListTemp.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("redis配置maxmemory-policy存在问题，调整为allkeys-lru")
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("redis配置maxmemory-policy存在问题,例如 maxmemory-policy allkeys-lru  #正常")
                            .type("redis")
                            .build());
                }
                // Without this continue, a maxmemory-policy line would also reach the maxmemory
                // check below, because it contains that text.
                continue;
            }

            // This also catches other lines that contain maxmemory, such as maxmemory-samples.
            // Those get the fallback threshold of 4 from maxmemoryThreshold.
            if (str.contains("maxmemory")) {
                Double num = getNum(str);
                // The threshold is the "4gb" of the advice text, expressed in the unit written on
                // the line. It relies on getNum returning the number as written on the line.
                if (num < maxmemoryThreshold(str)) {
                    envCheckInfoListTemp.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("redis配置maxmemory存在问题，调整为4gb以上")
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("redis配置maxmemory存在问题，调整为4gb以上 例如 maxmemory 4gb      #建议调整为8gb")
                            .type("redis")
                            .build());
                }
            }
        }


        // An empty temp list means no line was flagged, so the file gets one TRUE entry that names
        // its path.
        if (envCheckInfoListTemp.size() == 0) {
            envCheckInfoList.add(EnvCheckInfo.builder()
                    .ip(ip)
                    .reason("redis" + configFilePath + "配置正常")
                    .result(CheckResultEnum.TRUE.getResult())
                    .fix("redis" + configFilePath + "配置正常")
                    .type("redis")
                    .build());
        } else {
            envCheckInfoList.addAll(envCheckInfoListTemp);
        }

    }

    /**
     * 4gb expressed in the unit of a maxmemory value (k, m or g, with or without b; bytes when it
     * has none), so "4g" passes as "4gb" does; 4 for lines that are not a maxmemory value.
     */
    private static double maxmemoryThreshold(String line) {
        // The pattern requires maxmemory at the start of the line, followed by a number. It
        // captures an optional k, m or g unit, and any b after the unit is ignored.
        Matcher m = Pattern.compile("^\\s*maxmemory\\s+[\\d.]+([kmg]?)", Pattern.CASE_INSENSITIVE).matcher(line);
        if (!m.find()) {
            return 4;
        }
        // The exponent is 0 for bytes, 1 for k, 2 for m and 3 for g. For example, 512mb gives 2,
        // so the threshold is 4*1024=4096 and 512 is flagged.
        int exp = m.group(1).isEmpty() ? 0 : "kmg".indexOf(m.group(1).toLowerCase()) + 1;
        // For example, 4g gives 4*1024^0=4 and passes. A bare byte count gives
        // 4*1024^3=4294967296.
        return 4 * Math.pow(1024, 3 - exp);
    }


}
