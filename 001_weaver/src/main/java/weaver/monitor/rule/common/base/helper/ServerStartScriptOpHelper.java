/*
 * Makes sure the start script of each Java service on a Linux Tomcat deployment exports LANG and
 * LC_ALL with a locale the service's machine actually supports. refreshCharSet picks the services
 * and hands each one to writeCharSet. writeCharSet reads the script remotely by machine id and
 * gets the supported locales from getSystemCharSetList. If both keys are already exported, it
 * corrects them through updateScript; otherwise it backs up the script with backUpScript and
 * inserts the missing lines through writeScript. Two SystemSetting switches can turn checking and
 * correcting off.
 */
package weaver.monitor.rule.common.base.helper;

import cn.hutool.core.collection.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.util.DateUtils;

/**
 * @description: 处理一些服务器的配置问题
 */
public final class ServerStartScriptOpHelper {
    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.REPAIR_CHARSET);
    private static final String EXPORT = "export";
    private static final String LANG = "LANG";
    private static final String LC_ALL = "LC_ALL";
    private static final String EQUALS_SIGN = "=";
    /**
     * 常用字符集 顺序影响优先级
     */
    private static final List<String> charSets = new ArrayList<String>() {
        {
            // Order sets priority: the first entry the machine supports becomes the value written.
            // For example, if locale -a lists only zh_CN.utf8 and en_US.utf8, then en_US.UTF-8
            // does not match, en_US.utf8 does, and it wins over the zh_CN entries.
            add("en_US.UTF-8");
            add("en_US.utf8");
            add("zh_CN.UTF-8");
            add("zh_CN.utf8");
        }
    };
    /**
     * Appended after the value on every export line this class inserts or rewrites.
     */
    private static final String NULL_REDIRECT = " >/dev/null 2>&1";

    /**
     * 修正各个服务的启动脚本字符集  只修正linux版的tomcat服务
     */
    public static void refreshCharSet() {
        // On any other OS, or when the platform is not Tomcat, nothing happens.
        if (SystemUtils.IS_OS_LINUX && PlatformConfigHelper.isTomcat()) {
            //过滤运行在linux上不需要调整脚本字符集的服务
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE)
                    .getServerInfosByType("E10_MICRO").stream()
                    .filter(serverInfo -> !ServerInfoManager.notJavaServers.contains(serverInfo.getServerName()))
                    .collect(Collectors.toList());
            // Services are handled one at a time, and writeCharSet catches its own exceptions, so
            // one failing service does not stop the rest.
            for (ServerInfo serverInfo : serverInfos) {
                writeCharSet(serverInfo);
            }
        }
    }

    /**
     * 修复单个脚本字符集
     * <p>
     * 修复字符集只针对linux
     *
     * @param serverInfo
     */
    public static void writeCharSet(ServerInfo serverInfo) {
        try {
            // With the default "1" the check runs; only an explicit "0" skips it.
            if (SystemSetting.getProperty("start.server.check.charset", "1").equals("0")) {
                logger.info("检查字符集已关闭start.server.check.charset=0");
                return;
            }
            //获取系统支持字符集
            List<String> systemCharSetList = getSystemCharSetList(serverInfo);
            // The list is empty when locale -a returns blank output or lists none of the preferred
            // charsets.
            if (systemCharSetList.isEmpty()) {
                logger.error("【修正服务脚本字符集】 服务：{}，服务器上未找到可用的字符集，不写入脚本", serverInfo.getIpPortServerName());
                return;
            }
            if (serverInfo.getStartServerSh() == null) {
                logger.error("【修正服务脚本字符集】 服务：{}，未读取到启动脚本路径", serverInfo);
                return;
            }
            //脚本文件
            File startUpShFile = new File(serverInfo.getStartServerSh());
            // Existence is checked on the service's own machine; the File object only normalises
            // the path and supplies the file name for the backup.
            if (!RemoteFileUtil.existsForMachineId(startUpShFile.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                logger.error("【修正服务脚本字符集】 服务：{}，脚本({})不存在", serverInfo.getIpPortServerName(), startUpShFile.getAbsolutePath());
                return;
            }
            //读取启动脚本
            String beforeShellContext = RemoteFileUtil.read(startUpShFile.getAbsolutePath(), serverInfo.getMachineInfo().getId());
            if (StringUtils.isBlank(beforeShellContext)) {
                logger.error("【修正服务脚本字符集】 服务：{}，脚本({})文件为空", serverInfo.getIpPortServerName(), startUpShFile.getAbsolutePath());
                return;
            }
            //agent路径
            String monitorDir = new File(
                    MachineInfoManager.getInstance().getMonitorDirById(serverInfo.getMachineInfo().getId())).getAbsolutePath();
            //源数据
            List<String> beforeShellLines = CollectionUtil.newArrayList(beforeShellContext.split("\\n"));
            // Mutable working copy that the insert and rewrite steps change and write back.
            List<String> shellTmp = new ArrayList<>(beforeShellLines);
            //需要写入的内容 若存在不需要写入
            boolean writLang = shellTmp.stream().map(StringUtils::deleteWhitespace).noneMatch(s -> !s.startsWith("#") &&
                    StringUtils.containsIgnoreCase(s, EXPORT) &&
                    StringUtils.containsIgnoreCase(s, LANG) &&
                    StringUtils.containsIgnoreCase(s, EQUALS_SIGN));
            // Whitespace is stripped first, so "export  LANG = x" still counts. A line counts as
            // existing config when it does not start with '#' and contains export, the key and
            // "=", all case-insensitively. A flag is true when no such line exists, meaning that
            // key must be written.
            boolean writLc = shellTmp.stream().map(StringUtils::deleteWhitespace).noneMatch(s -> !s.startsWith("#") &&
                    StringUtils.containsIgnoreCase(s, EXPORT) &&
                    StringUtils.containsIgnoreCase(s, LC_ALL) &&
                    StringUtils.containsIgnoreCase(s, EQUALS_SIGN));
            //如果lang和lc_all都存在 且不允许覆盖  则直接返回
            if (!writLang && !writLc) {
                // Reached only when both LANG and LC_ALL are already exported. If just one exists,
                // the insertion path below adds only the missing one and leaves the existing one
                // as it is.
                logger.info("【修正服务脚本字符集】 服务：{}，字符集配置已存在", serverInfo.getIpPortServerName());
                // Default "1" keeps the correction step on; "0" leaves existing values untouched.
                if (SystemSetting.getProperty("start.server.check.charset.reset", "1").equals("0")) {
                    logger.info("检查配置正确性已关闭start.server.check.charset=0");
                    return;
                }
                //更新
                logger.info("【修正服务脚本字符集】 服务：{}，字符集配置已存在，检查配置正确性", serverInfo.getIpPortServerName());
                // split("=")[1] keeps the text between the first and second '=', so "export
                // LANG=zh_CN.GBK" yields "zh_CN.GBK". Unlike the detection above, lines are
                // matched without stripping whitespace.
                List<String> langs = shellTmp.stream().filter(s -> !s.startsWith("#") &&
                        StringUtils.containsIgnoreCase(s, EXPORT) &&
                        StringUtils.containsIgnoreCase(s, LANG) &&
                        StringUtils.containsIgnoreCase(s, EQUALS_SIGN)).map(s -> s.split("=")[1]).collect(Collectors.toList());
                // shellTmp is reassigned so the LC_ALL pass starts from the lines after the LANG
                // rewrite, and its write keeps both changes.
                shellTmp = updateScript(LANG, systemCharSetList.get(0), langs, shellTmp, startUpShFile, serverInfo);
                List<String> lcs = shellTmp.stream().filter(s -> !s.startsWith("#") &&
                        StringUtils.containsIgnoreCase(s, EXPORT) &&
                        StringUtils.containsIgnoreCase(s, LC_ALL) &&
                        StringUtils.containsIgnoreCase(s, EQUALS_SIGN)).map(s -> s.split("=")[1]).collect(Collectors.toList());
                // The returned list is not needed because no step follows.
                updateScript(LC_ALL, systemCharSetList.get(0), lcs, shellTmp, startUpShFile, serverInfo);
                logger.info("【修正服务脚本字符集】 服务：{}，字符集配置已存在，检查配置正确性结束", serverInfo.getIpPortServerName());
                return;
            }
            //设置脚本权限
            if (!RemoteFileUtil.power(startUpShFile.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                logger.error("【修正服务脚本字符集】 服务：{}，脚本{}赋权失败", serverInfo.getIpPortServerName(), startUpShFile.getAbsolutePath());
                return;
            }
            //备份原文件
            if (!backUpScript(serverInfo, startUpShFile, monitorDir)) return;
            //需要写入
            if (writLang) {//lang
                // Each writeScript inserts at index 1 and rewrites the whole file, so with both
                // keys missing the file is written twice. Lines [#!/bin/sh, a] become [#!/bin/sh,
                // LANG.., a], then [#!/bin/sh, LC_ALL.., LANG.., a]. The first line keeps its
                // place.
                writeScript(LANG, systemCharSetList.get(0), shellTmp, startUpShFile, serverInfo);
            }
            if (writLc) {//lc_all
                writeScript(LC_ALL, systemCharSetList.get(0), shellTmp, startUpShFile, serverInfo);
            }
            //开启执行权限
            if (RemoteFileUtil.power(startUpShFile.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                logger.info("【修正服务脚本字符集】 服务：{}，字符集写入成功", serverInfo.getIpPortServerName());
            }
        } catch (Exception e) {
            // Any exception ends the handling of this service only, and it is logged with the
            // service name.
            logger.error("【修正服务脚本字符集】 服务：" + serverInfo.getIpPortServerName() + "，异常", e);
        }
    }

    /**
     * Changes shellTmp in place, so a second call builds on the first insertion; a failed write is
     * only logged. Example inserted line: "export LANG=en_US.UTF-8 >/dev/null 2>&1". Needs at
     * least one line in the list, which a non-blank script always gives.
     */
    private static void writeScript(String key, String useCharSet, List<String> shellTmp, File startUpShFile, ServerInfo serverInfo) {
        String addString = EXPORT + " " + key + EQUALS_SIGN + useCharSet + NULL_REDIRECT;
        shellTmp.add(1, addString);
        boolean writeState = RemoteFileUtil.writeToFile(startUpShFile.getAbsolutePath(), String.join("\n", shellTmp), serverInfo.getMachineInfo().getId());
        if (!writeState) {
            logger.error("【修正服务脚本字符集】 服务：{}，脚本写入({})失败", serverInfo.getIpPortServerName(), addString);
        }
    }

    /**
     * 修复脚本字符集
     *
     * @param key            lang/lc_all
     * @param useCharSet
     * @param oldLines       旧的字符集配置值
     * @param shellTmp
     * @param startUpShFile
     * @param serverInfo
     * @return
     */
    private static List<String> updateScript(String key, String useCharSet, List<String> oldLines, List<String> shellTmp, File startUpShFile, ServerInfo serverInfo) {
        String addString = EXPORT + " " + key + EQUALS_SIGN + useCharSet + NULL_REDIRECT;
        // The lambda below cannot assign a local variable, so the flag records that any line was
        // replaced.
        AtomicBoolean update = new AtomicBoolean(false);
        List<String> rs = shellTmp.stream().map(s -> {
            //存在旧的字符集 1个 并且不等于新字符集 需要更新
            List<String> oldLine = oldLines.stream().filter(s2 -> StringUtils.containsIgnoreCase(s, s2)).collect(Collectors.toList());
            // A line is replaced only when exactly one old value matches it, that value does not
            // contain the chosen charset, and the line is an uncommented export of this key with
            // "=". "export LANG=zh_CN.GBK" is rewritten, while "export LANG=en_US.UTF-8 ..." with
            // en_US.UTF-8 chosen is kept. Two lines carrying the same value both give two matches,
            // so neither is changed.
            if (oldLine.size() == 1 && !StringUtils.containsIgnoreCase(oldLine.get(0), useCharSet) && !s.startsWith("#") &&
                    StringUtils.containsIgnoreCase(s, EXPORT) &&
                    StringUtils.containsIgnoreCase(s, key) &&
                    StringUtils.containsIgnoreCase(s, EQUALS_SIGN)) {
                logger.info("【修正服务脚本字符集】 服务：{}，字符集配置{}不正确，自动修复为{}", serverInfo.getIpPortServerName(), s, addString);
                update.set(true);
                return addString;
            }
            return s;
        }).collect(Collectors.toList());
        // The file is written only when a line changed. On a failed write the unchanged shellTmp
        // is returned, so the caller continues from the lines still on disk.
        if (update.get()) {
            try {
                boolean writeState = RemoteFileUtil.writeToFile(startUpShFile.getAbsolutePath(), String.join("\n", rs), serverInfo.getMachineInfo().getId());
                if (writeState) {
                    return rs;
                } else {
                    logger.error("【修正服务脚本字符集】 服务：{}，脚本修改写入({})失败", serverInfo.getIpPortServerName(), addString);
                    return shellTmp;
                }
            } finally {
                //开启执行权限
                if (RemoteFileUtil.power(startUpShFile.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
                    logger.info("【修正服务脚本字符集】 服务：{}，字符集修正成功", serverInfo.getIpPortServerName());
                }
            }
        } else {
            return shellTmp;
        }
    }

    /**
     * 备份原文件
     *
     * @param serverInfo
     * @param startUpShFile
     * @param monitorDir
     * @return
     */
    private static boolean backUpScript(ServerInfo serverInfo, File startUpShFile, String monitorDir) {
        // The backup sits under the machine's monitor directory in app/e10-shell-bak. Its name
        // joins the server name, the script name and the current formatted date-time, so repeated
        // runs do not overwrite one another.
        File agentShellBakFile = new File(monitorDir,
                "app/e10-shell-bak/" + serverInfo.getServerName() + "_" + startUpShFile.getName() + "_" +
                        DateUtils.getFormatDateTime(new Date()));
        boolean bakState = false;
        try {
            // A copy exception is logged and leaves bakState false, so it counts as a failed
            // backup.
            bakState = RemoteFileUtil.copyFileForMachineId(startUpShFile.getAbsolutePath(), agentShellBakFile.getAbsolutePath(),
                    serverInfo.getMachineInfo().getId());
        } catch (Exception e) {
            logger.error("【修正服务脚本字符集】 拷贝文件失败", e);
        }
        if (!bakState) {
            logger.error("【修正服务脚本字符集】 服务：{}，脚本备份({})失败", serverInfo.getIpPortServerName(), agentShellBakFile.getAbsolutePath());
            return false;
        }
        //确认备份文件是否存在
        if (!RemoteFileUtil.existsForMachineId(agentShellBakFile.getAbsolutePath(), serverInfo.getMachineInfo().getId())) {
            logger.error("【修正服务脚本字符集】 服务：{}，脚本备份({})失败,备份文件不存在", serverInfo.getIpPortServerName(), agentShellBakFile.getAbsolutePath());
            return false;
        }
        logger.info("【修正服务脚本字符集】 服务：{}，脚本备份({})结果：{}", serverInfo.getIpPortServerName(), agentShellBakFile.getAbsolutePath(), bakState);
        return true;
    }

    /**
     * 检测系统可用的字符集
     *
     * @param serverInfo
     * @return
     */
    private static List<String> getSystemCharSetList(ServerInfo serverInfo) {
        List<String> useCharSet = new ArrayList<>();
        // Runs on the service's own machine with a 6000 ms timeout; blank output leaves the result
        // empty.
        String locale = RemoteShellUtils.executeCommand("locale -a", "locale", 6000L, serverInfo.getMachineInfo().getId());
        if (StringUtils.isNotBlank(locale)) {
            List<String> localLines = CollectionUtil.newArrayList(locale.split("\\n"));
            for (String charSet : charSets) {
                // Matching is a case-insensitive substring test, and the result follows the order
                // of charSets, not the order of the locale output.
                if (localLines.stream().anyMatch(line -> StringUtils.containsIgnoreCase(line, charSet))) {
                    useCharSet.add(charSet);
                    logger.info("【修正服务脚本字符集】 服务：{}，查询到服务器支持的字符集{}", serverInfo.getIpPortServerName(), charSet);
                }
            }
        }
        return useCharSet;
    }

    private ServerStartScriptOpHelper() {
        // Throwing here also blocks creating an instance through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
