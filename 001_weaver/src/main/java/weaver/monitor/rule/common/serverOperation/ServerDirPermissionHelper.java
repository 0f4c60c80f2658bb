/*
 * Checks whether a service directory and its direct children are owned by the same user that runs
 * the monitor, or the robot on a remote machine, and returns one message per mismatch.
 * compareDirPermissionWithMonitor skips disabled checks, Windows, listed special servers and
 * servers that are neither E10_MICRO nor e10-front, then picks the directory and calls check. On
 * the master monitor's machine, check reads owners locally and compares them with masterUser, a
 * static value that getOwner fills once from the current process. Otherwise it posts the path to
 * the robot service on the server's machine and compares the owners that robot returns.
 */
package weaver.monitor.rule.common.serverOperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.vo.FilePermissionInfoVO;

/**
 * 对比目录权限工具类
 */
public final class ServerDirPermissionHelper {
    /**
     * 服务目录 %s 所有者与 %s 不一致 所有者 权限
     */
    private static final String SERVER_DIR_PERMISSION_ERR = "服务目录%s所有者为%s，与运维平台权限(%s)不一致，请检查！";
    /**
     * 服务目录下 %s 文件/文件夹所有者与 %s 不一致 文件/文件夹 所有者 权限
     */
    private static final String SERVER_CHILD_PERMISSION_ERR = "服务目录下%s文件/文件夹所有者为%s，与运维平台权限(%s)不一致，请检查！";


    private static final Logger logger = Logger.getLogger(ServerDirPermissionHelper.class);
    /**
     * master权限
     */
    private static String masterUser = null;
    /**
     * Server names here are matched exactly against getServerName and skipped before any other
     * server check.
     */
    static List<String> specialServer = new ArrayList<String>(){{
        add("ecode-ide");
        add("weaver-serverless");
    }};
    /**
     * 获取包和监控端对应服务目录的权限一致性
     */
    public static DirPermissionCheckResult compareDirPermissionWithMonitor(String serverId) {
        // The property defaults to "1", so the check runs unless it is set to exactly "0".
        if (SystemSetting.getRealProperty("check.dirPermission", "1").equals("0")) {
            logger.info("目录权限检查已关闭");
            return DirPermissionCheckResult.SAME_PERMISSION;
        }
        // windows不检查目录权限
        if (SystemUtils.IS_OS_WINDOWS) {
            return DirPermissionCheckResult.SAME_PERMISSION;
        }
        // Only the first ServerInfo for the id is used, and an empty list throws here.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        if (specialServer.contains(serverInfo.getServerName())) {
            return DirPermissionCheckResult.SAME_PERMISSION;
        }
        // 只检查e10-micro或e10-front
        if (!(serverInfo.getServertype().equals("E10_MICRO")
                || serverInfo.getServerName().equals("e10-front"))) {
            return DirPermissionCheckResult.SAME_PERMISSION;
        }
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        File serverDir = new File(serverInfo.getServerDir());
        // For e10-front the owners of the nginx/build subfolder are checked, not the service root.
        if (serverInfo.getServerName().equals("e10-front")) {
            serverDir = new File(serverInfo.getServerDir(), "nginx/build");
        }
        List<String> msg = ServerDirPermissionHelper.check(serverInfo, machineInfo, serverDir);
        // Any single message marks the result as not the same and carries every message collected.
        if (msg.size() > 0) {
            return DirPermissionCheckResult.builder().isSame(false).msg(msg).build();
        }
        return DirPermissionCheckResult.SAME_PERMISSION;
    }


    /**
     * Returns an empty list when every owner matches, and never returns null.
     */
    private static List<String> check(ServerInfo serverInfo, MachineInfo machineInfo, File serverDir) {
        List<String> msg = new ArrayList<>();
        // A master monitor shares the host with the service, so owners can be read straight from
        // the local file system.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            if (!serverDir.exists()) {
                throw new BaseException("500", "服务目录" + serverDir.getAbsolutePath() + "不存在");
            }
            // This call also fills masterUser, which the comparisons below read directly, so it
            // must run first.
            if (getOwner() == null) {
                throw new BaseException("500", "运维平台自身权限获取失败");
            }
            String serverDirUser = getOwnerForPath(serverDir.getAbsolutePath());
            // The comparison ignores case, and a null owner from getOwnerForPath counts as a
            // mismatch and is printed as "null".
            if (!StringUtils.equalsIgnoreCase(serverDirUser, masterUser)) {
                msg.add(String.format(SERVER_DIR_PERMISSION_ERR, serverDir.getAbsolutePath(), serverDirUser, masterUser));
            }
            // Only direct children are checked, not deeper levels; if listFiles returns null
            // because the path is not a listable directory, requireNonNull throws.
            for (File childFile : Objects.requireNonNull(serverDir.listFiles())) {
                String childFileUser = getOwnerForPath(childFile.getAbsolutePath());
                if (!StringUtils.equalsIgnoreCase(childFileUser, masterUser)) {
                    msg.add(String.format(SERVER_CHILD_PERMISSION_ERR, childFile.getAbsolutePath(), childFileUser, masterUser));
                }
            }
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("file", serverDir.getAbsolutePath());
            // The robot is asked for the owner of the path, its own user and the owners of the
            // children, so the comparison uses the robot's user, not masterUser.
            String robotResponse = HttpClient.doPostSecurityByIp("getFilePermissionInfo", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap,
                    600000, 5000);
            // A blank reply, unparsable status or status other than 1 adds no messages, so the
            // directory is treated as consistent.
            if (StringUtils.isNotBlank(robotResponse)) {
                JSONObject jsonObject = JSON.parseObject(robotResponse);
                if (jsonObject != null && jsonObject.getInteger("status") != null && jsonObject.getInteger("status") == 1) {
                    FilePermissionInfoVO filePermissionInfoVO = jsonObject.getObject("data", FilePermissionInfoVO.class);
                    String robotUser = filePermissionInfoVO.getRobotUser();
                    String serverDirUser = filePermissionInfoVO.getUser();
                    if (!StringUtils.equalsIgnoreCase(serverDirUser, robotUser)) {
                        msg.add(String.format(SERVER_DIR_PERMISSION_ERR, serverDir.getAbsolutePath(), serverDirUser, robotUser));
                    }
                    for (FilePermissionInfoVO permissionInfoVO : filePermissionInfoVO.getChildUser()) {
                        if (!StringUtils.equalsIgnoreCase(permissionInfoVO.getUser(), robotUser)) {
                            msg.add(String.format(SERVER_CHILD_PERMISSION_ERR, permissionInfoVO.getPath(), permissionInfoVO.getUser(), robotUser));
                        }
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Any failure, such as a missing path, is logged and gives null instead of throwing.
     */
    public static String getOwnerForPath(String path) {
        try {
            Path filePath = Paths.get(path);
            UserPrincipal owner = Files.getOwner(filePath);
            return owner.getName();
        } catch (Exception e) {
            logger.error("查询目录所有者异常", e);
            return null;
        }
    }

    /**
     * The first call looks up the user of this JVM's own process through OSHI, and later calls
     * return the cached value.
     */
    private static String getOwner() {
        if (masterUser != null) {
            return masterUser;
        }
        SystemInfo systemInfo = new SystemInfo();
        masterUser =  systemInfo.getOperatingSystem().getProcess(systemInfo.getOperatingSystem().getProcessId()).getUser();
        return masterUser;
    }

    private ServerDirPermissionHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated"); // 禁止实例化
    }

    /**
     * SAME_PERMISSION is one shared instance with a null msg, so callers must not assume msg is a
     * list when isSame is true.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DirPermissionCheckResult {
        /**
         * 默认权限一致
         */
        public static final DirPermissionCheckResult SAME_PERMISSION = new DirPermissionCheckResult(true, null);

        /**
         * 是否权限一致
         */
        private Boolean isSame;

        /**
         * 错误信息
         */
        private List<String> msg;
    }
}
