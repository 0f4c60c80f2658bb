/*
 * Reads the JVM command-line arguments of a running service process and looks up single options,
 * such as the Dubbo port. getArguments takes the service's pid and machine from ServerAction,
 * scans that machine's processes through OshiScanHelper, and splits each argument of the matching
 * java process into a key and a value. Services in the special list are not scanned and yield
 * null.
 */
package weaver.monitor.rule.common.base.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 服务实时状态有关辅助类
 *
 */
public final class ServerRuntimeHelper {
    private static final Logger logger = Logger.getLogger(ServerRuntimeHelper.class);

    /**
     * 不解析进程参数的服务
     */
    static List<String> specialServer = new ArrayList<String>() {
        {
            add("ecode-ide");
            add("weaver-serverless");
            add("weaver-im");
            add("weaver-im-leveldb");
            add("weaver-gateway");
            add("weaver-open-gateway");
        }
    };

    public static String getDubboPort(String serverId) throws RobotStatusException {
        String firstKey = "-Dweaver.framework.registrycenter.rpcport";
        String secondKey = "-Ddubbo.protocol.port";
        // Falls back to the Dubbo key when the first key is absent or was given without an =,
        // since both cases map to null.
        String rs = getArgument(serverId, firstKey);
        if (rs == null) {
            return getArgument(serverId, secondKey);
        }
        return rs;
    }

    public static String getArgument(String serverId, String key) throws RobotStatusException {
        Map<String, String> args = getArguments(serverId);
        if (args == null) {
            return null;
        }
        return args.get(key);
    }

    public static Map<String, String> getArguments(String serverId) throws RobotStatusException {
        // The status lookup can throw RobotStatusException, which propagates to every caller here.
        ServerInfo serverInfo = ServerAction.getInstance().getStatus(serverId);
        // 特殊服务不解析进程参数
        if (!specialServer.contains(serverInfo.getServerName())) {
            List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(serverInfo.getMachineInfo());
            // A process matches only with an equal pid, a name containing java and a running
            // state.
            List<OSProcessSimple> serverProcesses = osProcessSimples.stream().filter(osProcessSimple -> osProcessSimple.getProcessID().equals(serverInfo.getPid()) && osProcessSimple.getName().contains("java") && osProcessSimple.isRunning()).collect(Collectors.toList());
            logger.debug("ServerRuntimeHelper:serverProcesses:{}", serverProcesses);
            if (CollectionUtils.isEmpty(serverProcesses)) {
                // The new RuntimeException only supplies a stack trace to the log; nothing is
                // thrown.
                logger.error("ServerRuntimeHelper:服务" + serverInfo.getIpPortServerName() + "进程不存在。状态：" + serverInfo.getServerstatus() + ",pid:" + serverInfo.getPid(), new RuntimeException());
                return null;
            }
            if (serverProcesses.size() > 1) {
                logger.error("ServerRuntimeHelper:服务" + serverInfo.getIpPortServerName() + "进程存在多个", new RuntimeException());
            }
            // With several matches, the error is logged and the first process is still used.
            OSProcessSimple serverProcessSimple = serverProcesses.get(0);
            Map<String, String> rs = new HashMap<>();
            for (String argument : serverProcessSimple.getArguments()) {
                if (argument.contains("=")) {
                    // Splits at the first =, so "-Ddubbo.protocol.port=20880" maps its key to
                    // "20880" and "-Da=b=c" maps "-Da" to "b=c". A repeated key keeps its last
                    // value.
                    rs.put(argument.substring(0, argument.indexOf("=")), argument.substring(argument.indexOf("=") + 1));
                } else {
                    rs.put(argument, null);
                }
            }
            return rs;
        }
        return null;
    }

    private ServerRuntimeHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
