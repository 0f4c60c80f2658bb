package weaver.monitor.rule.common.bus.complexOpe;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoIm;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;

/**
 * The IM server (weaver-im): a set of native processes under its directory (weaver-im-connect,
 * weaver-im-ppchat ...). Its status is that of its processes and port; its sub servers are its
 * running processes with the TCP ports they listen on.
 */
public class ImServerAction {

    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    private static final ImServerAction INSTANCE = new ImServerAction();

    /** "LISTEN ... 0.0.0.0:7070 ... users:(("weaver-im-conn",pid=123,fd=7))" of ss -lntp. */
    private static final Pattern LISTEN_PORT = Pattern.compile("\\S*:(\\d+)\\s+\\S+:\\S+\\s+users:.*pid=(\\d+),");

    private ImServerAction() {
    }

    public static ImServerAction getInstance() {
        return INSTANCE;
    }

    /** The IM configuration of a machine could not be read. */
    public static class ImPropException extends Exception {
        public ImPropException(String message) {
            super(message);
        }
    }

    @Data
    @AllArgsConstructor
    public static class UpdateImPropResult {
        private boolean success;
        private String msg;
    }

    public ServerInfo getStatus(ServerInfo serverInfo, Map<String, Object> requestMap) throws RobotStatusException {
        return AroundServerAction.processPortStatus(serverInfo);
    }

    /**
     * The sub servers of the IM installed in serverDir on the machine: each running process with
     * the TCP ports it listens on ("7070,5222").
     */
    public List<ServerInfoIm> getImServers(String machineId, String serverDir) throws ImPropException {
        ServerInfo imServer = ServerInfo.builder().serverName("weaver-im").serverDir(serverDir)
                .machineInfo(MachineInfoManager.getInstance().getMachineInfoById(machineId)).build();
        List<OSProcessSimple> processes;
        String listening;
        try {
            processes = AroundServerAction.runningProcesses(imServer);
            listening = RemoteShellUtils.executeCommand("ss -lntp", "imPorts", 10000L, machineId);
        } catch (Exception e) {
            throw new ImPropException("读取IM服务信息失败(" + serverDir + "):" + e.getMessage());
        }
        Map<Integer, List<String>> portsByPid = new LinkedHashMap<>();
        for (String line : StringUtils.defaultString(listening).split("\\n")) {
            Matcher m = LISTEN_PORT.matcher(line);
            if (m.find()) {
                portsByPid.computeIfAbsent(Integer.valueOf(m.group(2)), k -> new ArrayList<>()).add(m.group(1));
            }
        }
        Map<String, ServerInfoIm> byName = new LinkedHashMap<>();
        for (OSProcessSimple process : processes) {
            List<String> ports = portsByPid.get(process.getProcessID());
            String name = process.getName();
            ServerInfoIm im = byName.computeIfAbsent(name, n -> {
                ServerInfoIm s = new ServerInfoIm();
                s.setServerName(n);
                return s;
            });
            if (ports != null && !ports.isEmpty()) {
                String joined = String.join(",", ports);
                im.setServerTcpPort(StringUtils.isBlank(im.getServerTcpPort()) ? joined : im.getServerTcpPort() + "," + joined);
            }
        }
        return new ArrayList<>(byName.values());
    }

    /**
     * Before the services restart after an upgrade, the IM configuration the platform keeps
     * (weaver-im.properties) is pushed to Nacos again, so that the upgraded IM reads it.
     */
    public UpdateImPropResult updateImPropAfterUpgrade(String sysVersion) {
        List<ServerInfo> ims = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName("weaver-im");
        if (ims == null || ims.isEmpty()) {
            return new UpdateImPropResult(true, "未部署IM服务，无需更新(" + sysVersion + ")");
        }
        String path = NacosUtil.getProp("DEFAULT_GROUP", InstallConstant.IM_PROP);
        if (path == null || !new File(path).isFile()) {
            return new UpdateImPropResult(false, "未找到IM配置:" + path);
        }
        boolean pushed = NacosUtil.pushNew(InstallConstant.IM_PROP, path);
        logger.info("升级后更新IM配置({}):{}", sysVersion, pushed);
        return new UpdateImPropResult(pushed, pushed ? "IM配置已推送(" + sysVersion + ")" : "IM配置推送失败");
    }
}
