/*
 * Records on remote machines whether a local path sits on a network file share and whether
 * /etc/fstab mounts it at boot. check runs checkMount (parses remote "df -h") and then
 * checkAutoMount, passing it the share host that checkMount found, and then updates or inserts the
 * NfsSetting rows for that path and machine. notUseNfs reads two storage settings from Nacos
 * through a shared cache. autoMount and writeFstab change the remote machine by running "mount -a"
 * and by appending a line to /etc/fstab.
 */
package weaver.monitor.rule.common.base.helper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * 文件存储检测Helper
 */
public final class NfsCheckHelper {
    private static final Logger logger = Logger.getLogger(NfsCheckHelper.class);

    /**
     * Keyed by property name; each miss fetches the whole Nacos data id but caches only the one
     * requested value, for ten minutes after loading, holding up to 100 keys.
     */
    private static LoadingCache<String, String> nfsConfCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(100)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String key) {
                    Map<String, Object> config = null;
                    try {
                        config = NacosUtil.getAllConfigByDataId("eteams-storage-service.properties");
                    } catch (Exception e) {
                        logger.error("未获取到eteams-storage-service.properties配置");
                    }

                    // Returning null from a Guava loader makes get throw instead of caching, so
                    // the callers' catch blocks turn a missing config or key into a null value.
                    if (config == null) {
                        return null;
                    }

                    return (String) config.get(key);
                }
            });

    /**
     * 是否使用了nfs
     */
    public static boolean notUseNfs() {
        //先判断服务端
        String storageServer = null;
        try {
            storageServer = nfsConfCache.get("storage.server");
        } catch (Exception e) {
            // ignore
        }

        //在判断客户端
        String storageStatic = null;
        try {
            storageStatic = nfsConfCache.get("storage.static");
        } catch (Exception e) {
            // ignore
        }

        // True unless either setting equals "local", ignoring case, so two missing settings (both
        // null) also give true; "LOCAL" on the server side alone gives false.
        return !StringUtils.equalsIgnoreCase("local", storageServer) &&
                !StringUtils.equalsIgnoreCase("local", storageStatic);
    }

    /**
     * 更新NFS配置
     */
    public static CheckMountResult check(String nfsLocalPath, MachineInfo machineInfo, boolean checkOverTime) {

        // The mapper is taken from the Spring context on each call, so this needs a started
        // application context.
        NfsSettingMapper nfsSettingMapper = SpringContextUtil.getBean(NfsSettingMapper.class);

        CheckMountResult result = checkMount(nfsLocalPath, machineInfo, checkOverTime);

        CheckAutoMountResult autoMountResult = checkAutoMount(nfsLocalPath, machineInfo, result.nfsIp);

        // Counts rows for this path and machine that are not enable 2, which decides between
        // update and insert.
        if (nfsSettingMapper.selectCount(new LambdaQueryWrapper<NfsSetting>()
                .eq(NfsSetting::getLocalPath, nfsLocalPath)
                .eq(NfsSetting::getLocalMachineId, machineInfo.getId())
                .ne(NfsSetting::getEnable, 2)) > 0) {
            // The update condition below skips enable 2 rows, so it rewrites every other row for
            // this path and machine to enable 1.
            LambdaUpdateWrapper<NfsSetting> wrapper = new LambdaUpdateWrapper<NfsSetting>()
                    .set(NfsSetting::getEnable, 1)
                    .set(NfsSetting::getStatus, result.nfsStatus)
                    .set(NfsSetting::getAutoMountStatus, autoMountResult.getAutoMountStatus());

            // A blank fstab line or host leaves the stored column as it was instead of clearing
            // it.
            if (StringUtils.isNotBlank(autoMountResult.getLineContent())) {
                wrapper.set(NfsSetting::getLineContent, autoMountResult.getLineContent());
            }
            if (StringUtils.isNotBlank(result.nfsIp)) {
                wrapper.set(NfsSetting::getNfsIp, result.nfsIp);
            }

            wrapper
                    .eq(NfsSetting::getLocalPath, nfsLocalPath)
                    .eq(NfsSetting::getLocalMachineId, machineInfo.getId())
                    .ne(NfsSetting::getEnable, 2);
            nfsSettingMapper.update(new NfsSetting(), wrapper);
        } else {
            nfsSettingMapper.insert(NfsSetting.builder()
                    .localMachineId(machineInfo.getId())
                    .status(result.nfsStatus)
                    .nfsIp(result.nfsIp)
                    .localPath(nfsLocalPath)
                    .autoMountStatus(autoMountResult.getAutoMountStatus())
                    .lineContent(autoMountResult.getLineContent())
                    .enable(1)
                    .build());
        }
        // Only the returned object carries the fstab result; checkMount alone leaves that field
        // null.
        result.setCheckAutoMountResult(autoMountResult);
        return result;
    }

    public static CheckMountResult checkMount(String nfsLocalPath, MachineInfo machineInfo, boolean checkOverTime) {

        int nfsStatus = 1;
        String nfsIp = null;
        String cmd = "df -h";
        List<String> linuxRs = null;

        try {
            // The command times out after 180000 ms (3 minutes). The output goes into an ArrayList
            // because the fixed-size list from Arrays.asList cannot drop entries in removeIf.
            linuxRs = new ArrayList<>(Arrays.asList(RemoteShellUtils.executeCommand(cmd, cmd, 180000L, machineInfo.getId()).split("\\n")));
        } catch (Exception e) {
            logger.error("远程查nfs挂载失败" + machineInfo.getIp(), e);
        }

        if (linuxRs != null) {
            linuxRs.removeIf(StringUtils::isBlank);
        }

        // With no output and checkOverTime false, the method falls through and returns status 1
        // with a null host.
        if (linuxRs == null || linuxRs.size() == 0) {
            logger.error("nfs挂载查询异常");
            if (checkOverTime) {
                nfsStatus = 2;
                return new CheckMountResult(nfsStatus, nfsIp);
            }
        } else {

            List<String> nfsIpLines = linuxRs.stream().filter(line -> {
                // The mount point is the text after the last space; for "nas1:/export 100G 1G 99G
                // 1% /mnt/share" and local path "/mnt/share/docs" it is "/mnt/share", which
                // matches.
                String mountPoint = line.substring(line.lastIndexOf(" ") + 1).trim();
                // Network mounts are lines with "host:/export" or "//host/share" sources,
                // excluding the root mount. The mount point must equal the absolute local path or
                // contain it at a "/" boundary.
                return !mountPoint.equals("/") && (line.contains(":") || line.trim().startsWith("//")) &&
                        (new File(nfsLocalPath).getAbsolutePath().equals(mountPoint)
                                || new File(nfsLocalPath).getAbsolutePath().startsWith(mountPoint + "/"));
            }).map(line -> {
                // For "nas1:/export ..." the host is the text before the first colon, "nas1".
                if (line.contains(":")) {
                    return line.split(":")[0];
                }
                // For "//nas1/share ..." removing "//" leaves "nas1/share ...", and the text
                // before the first slash is "nas1".
                return line.replace("//", "").split("/")[0];
            }).collect(Collectors.toList());

            for (String nfsLine : nfsIpLines) {
                logger.info("nfs-lines-{}:{}", machineInfo.getIp(), nfsLine);
            }

            // When several mounts match, only the first line's host is kept.
            if (nfsIpLines.size() == 0) {
                nfsStatus = 0;
            } else nfsIp = nfsIpLines.get(0);
        }

        return new CheckMountResult(nfsStatus, nfsIp);
    }

    public static CheckAutoMountResult checkAutoMount(String nfsLocalPath, MachineInfo machineInfo, String nfsIp) {
        int autoMountStatus = 1;
        String lineContent = null;
        // If the file is blank or cannot be read, the status stays 1 with no line content.
        String fstab = RemoteFileUtil.read("/etc/fstab", machineInfo.getId());

        if (StringUtils.isNotBlank(fstab)) {
            List<String> fstabLines = new ArrayList<>(Arrays.asList(fstab.split("\\n")));

            // With no known host, a line only needs "nfs" and a matching mount point; with a host,
            // the line must also contain that host, ignoring case.
            if (StringUtils.isBlank(nfsIp)) {
                List<String> fstabConfContents = fstabLines.stream()
                        .filter(line -> StringUtils.containsIgnoreCase(line, "nfs") && checkContain(line, nfsLocalPath))
                        .collect(Collectors.toList());
                // Exactly one match supplies lineContent; two or more leave status 1 with null
                // lineContent.
                if (fstabConfContents.isEmpty()) {
                    autoMountStatus = 0;
                } else if (fstabConfContents.size() == 1) {
                    lineContent = fstabConfContents.get(0);
                }
            } else {
                List<String> fstabConfContents = fstabLines.stream()
                        .filter(line -> StringUtils.containsIgnoreCase(line, "nfs") && checkContain(line, nfsLocalPath) && StringUtils.containsIgnoreCase(line, nfsIp))
                        .collect(Collectors.toList());
                if (fstabConfContents.isEmpty()) {
                    autoMountStatus = 0;
                } else if (fstabConfContents.size() == 1) {
                    lineContent = fstabConfContents.get(0);
                }
            }
        }

        return new CheckAutoMountResult(autoMountStatus, lineContent);
    }

    public static boolean checkContain(String fstabLine, String path) {
        // fstab fields are split on whitespace, so the second field is the mount point, as in
        // "nas1:/export /mnt/share nfs defaults 0 0".
        String[] parts = fstabLine.split("\\s+"); // 按空格分割字符串

        if (parts.length < 2) { // 至少需要2个部分
            return false;
        }

        String mountPoint = parts[1]; // 获取挂载点

        // 规范化路径，去除多余的斜杠
        String normalizedMount = normalizePath(mountPoint);
        String normalizedPath = normalizePath(path);

        // 根目录特殊处理
        if (normalizedMount.equals("/")) {
            // A root mount matches any absolute path.
            return normalizedPath.startsWith("/");
        }

        // 检查是否匹配并且是完整路径组件
        return normalizedPath.equals(normalizedMount) ||
                normalizedPath.startsWith(normalizedMount + "/");
    }

    /**
     * Collapses runs of slashes and drops a trailing slash: "/mnt//nfs/" becomes "/mnt/nfs",
     * "a//b/" stays relative as "a/b", and "///" becomes "/". Null and empty input come back
     * unchanged.
     */
    private static String normalizePath(String path) {
        if (path != null && !path.isEmpty()) {
            // 去除多余的斜杠并分割路径
            String[] parts = path.split("/+");
            StringBuilder builder = new StringBuilder();

            // 重新构建路径
            for (String part : parts) {
                if (!part.isEmpty()) {
                    if (builder.length() == 0) {
                        // 处理绝对路径
                        if (path.startsWith("/")) {
                            builder.append('/');
                        }
                    } else {
                        builder.append('/');
                    }
                    builder.append(part);
                }
            }

            String normalized = builder.toString();
            return normalized.isEmpty() ? "/" : normalized;
        }
        return path;
    }


    public static void autoMount(String machineInfoId) {

        String mountA = "mount -a";
        try {
            // Mounts every fstab entry on the machine with a 60000 ms timeout; failures are only
            // logged, so callers get no signal.
            RemoteShellUtils.executeCommand(mountA, mountA, 60000L, machineInfoId);
        } catch (Exception e) {
            logger.error("自动挂载异常", e);
        }
    }

    /**
     * Appends the line with no duplicate check. When the read fails or gives blank content, nothing
     * is written, so the file is neither emptied nor replaced.
     */
    public static void writeFstab(String machineId, String lineContent) {
        String fstab = RemoteFileUtil.read("/etc/fstab", machineId);
        if (StringUtils.isNotBlank(fstab)) {
            // The newline goes before the new line, so a file that already ends with a newline
            // gets a blank line before the appended entry.
            fstab += "\n" + lineContent;
            RemoteFileUtil.writeToFile("/etc/fstab", fstab, machineId);
        }
    }

    /**
     * Lombok adds a three-argument constructor; the explicit two-argument one leaves
     * checkAutoMountResult null until check fills it in.
     */
    @Data
    @AllArgsConstructor
    public static class CheckMountResult {
        /**
         * 0:未挂载
         * 1:已挂载
         * 2:查询超时
         */
        public int nfsStatus;

        public String nfsIp;

        public CheckAutoMountResult checkAutoMountResult;

        public CheckMountResult(int nfsStatus, String nfsIp) {
            this.nfsStatus = nfsStatus;
            this.nfsIp = nfsIp;
        }
    }

    /**
     * checkAutoMount always builds this through the all-arguments constructor, passing status 0 or
     * 1 and a line that is null unless exactly one fstab line matched.
     */
    @Data
    @AllArgsConstructor
    public static class CheckAutoMountResult {
        /**
         * 0:未设置自动挂载
         * 1:已设置自动挂载
         */
        private Integer autoMountStatus = 1;
        private String lineContent;
    }

    /**
     * Throwing here also stops creation through reflection, not just through ordinary calls.
     */
    private NfsCheckHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
