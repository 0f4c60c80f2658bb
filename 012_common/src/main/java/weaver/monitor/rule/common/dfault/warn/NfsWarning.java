/*
 * Builds NFS mount warnings for the machine named by the "machine_id" condition, and tries to
 * repair unmounted paths before reporting them. Outside containers and Windows, each call first
 * disables settings that belong to machines found to be NFS servers. It then removes settings for
 * machines missing from the enabled machine list and probes the host with df -h. This machine's
 * enabled settings are then split into two groups: unmounted paths, which are remounted or get
 * their fstab line written through NfsCheckHelper, and abnormal paths with no boot-time mount,
 * which are only reported. All messages go into one StringBuilder, and a null return means no
 * warning.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.thread.ThreadUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.NfsCheckHelper;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.RemoteShellUtils;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class NfsWarning implements WarnData {

    /**
     * Resolved from the Spring context when the instance is constructed, so the context must
     * already be started by then.
     */
    private NfsSettingMapper nfsSettingMapper = SpringContextUtil.getBean(NfsSettingMapper.class);
    private Logger logger = Logger.getLogger(NfsWarning.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {

        // 判断是容器部署，不支持nfs故直接返回null
        if (ContainerUtil.isContainerDeploy()) {
            return null;
        }

        // 判断是否是windows，不适用windows直接返回null
        if (SystemUtils.IS_OS_WINDOWS) {
            return null;
        }

        // This runs before the server check, so its disabling side effect happens on every call,
        // including calls for the server machines themselves.
        Set<String> nfsMachineIds = deleteNfsMachines();

        // 删除之后还在的机器，就是nfs服务端，直接返回null
        if (nfsMachineIds.contains((String) conditions.get("machine_id"))) {
            return null;
        }

        String machineId = (String) conditions.get("machine_id");

        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableE10_MicroAndE10FrontMachineInfo();
        if (machineInfos.size() > 0) {
            // Removes setting rows whose local machine is no longer enabled. It is skipped for an
            // empty list, and that case falls through to the full wipe below.
            nfsSettingMapper.delete(new LambdaQueryWrapper<NfsSetting>().notIn(NfsSetting::getLocalMachineId, machineInfos.stream().map(MachineInfo::getId).collect(Collectors.toList())));
        }

        // 少于2台机器，不需要处理nfs，直接返回null
        if (machineInfos.size() < 2) {
            // The delete has a null wrapper, so it carries no condition and removes every setting
            // row. With zero or one machine there is no NFS data to keep.
            nfsSettingMapper.delete(null);
            return null;
        }

        // The timeout is 3 * 60 * 1000 = 180000 ms, so each attempt may wait up to three minutes.
        // Blank output is treated as a timeout and retried once after 3 seconds. The warning
        // appears only if both attempts come back blank.
        String testDf = RemoteShellUtils.executeCommand("df -h", "df -h", 3 * 60 * 1000L, machineId);
        if (StringUtils.isBlank(testDf)) {
            ThreadUtil.sleep(3 * 1000L);
            testDf = RemoteShellUtils.executeCommand("df -h", "df -h", 3 * 60 * 1000L, machineId);
            if (StringUtils.isBlank(testDf)) {
                return WarnRawDataList.newWarnRawDataList("nfs挂载异常，df -h命令执行超时，请检查nfs服务端是否启动!");
            }
        }

        // 查询已启用的nfs配置
        List<NfsSetting> nfsSettings = nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>().eq(NfsSetting::getEnable, 1));
        if (nfsSettings.size() > 0) {
            // 未挂载的本地路径
            List<NfsSetting> noMounts = nfsSettings.stream().filter(nfsSetting -> nfsSetting.getStatus().equals(NfsSetting.STATUS_NO_MOUNT) && nfsSetting.getLocalMachineId().equals(machineId)).collect(Collectors.toList());

            // 挂载异常，且/etc/fstab未配置开机挂载
            List<NfsSetting> noAutoMountsAndMounted = nfsSettings.stream().filter(nfsSetting -> nfsSetting.getStatus().equals(NfsSetting.STATUS_NO_NORMAL) && nfsSetting.getAutoMountStatus().equals(NfsSetting.AUTO_MOUNT_STATUS_NO) && nfsSetting.getLocalMachineId().equals(machineId)).collect(Collectors.toList());

            StringBuilder rs = new StringBuilder();
            // 未挂载时尝试修复
            if (noMounts.size() > 0) {
                for (NfsSetting noMount : noMounts) {
                    // A setting whose automatic-mount state is unknown (null) gets only a plain
                    // "not mounted" message, with no repair attempt.
                    if (noMount.getAutoMountStatus() != null) {
                        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                        if (noMount.getAutoMountStatus().equals(NfsSetting.AUTO_MOUNT_STATUS_YES)) {
                            // 自动执行修复操作
                            autoMount(machineId, rs, noMount, machineInfo);
                        } else {
                            // 判断自动挂载是否绑定
                            if (StringUtils.isNotBlank(noMount.getLineContent())) {
                                // A result status of 0 means no fstab entry exists for the local
                                // path. The stored line is written and then checked again to
                                // confirm it took effect.
                                NfsCheckHelper.CheckAutoMountResult checkAutoMountResult = NfsCheckHelper.checkAutoMount(noMount.getLocalPath(), machineInfo, null);
                                // 未绑定时，绑定
                                if (checkAutoMountResult.getAutoMountStatus().equals(0)) {
                                    NfsCheckHelper.writeFstab(machineId, noMount.getLineContent());
                                    // 再次检测自动挂载是否绑定
                                    NfsCheckHelper.CheckAutoMountResult nextCheckAutoMountResult = NfsCheckHelper.checkAutoMount(noMount.getLocalPath(), machineInfo, null);
                                    if (nextCheckAutoMountResult.getAutoMountStatus().equals(0)) {
                                        rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!且/etc/fstab未配置开机挂载!自动执行修复失败!");
                                    } else {
                                        // 绑定修复成功，执行自动mount
                                        logger.info("本地目录:{}未挂载nfs!且/etc/fstab未配置开机挂载!自动执行修复成功!即将执行自动挂载!", noMount.getLocalPath());
                                        // The mount is attempted only after the second check shows
                                        // the fstab entry is in place.
                                        autoMount(machineId, rs, noMount, machineInfo);
                                    }
                                } else {
                                    // 已绑定时，执行自动mount
                                    autoMount(machineId, rs, noMount, machineInfo);
                                }
                            } else {
                                // With no stored fstab line there is nothing to write, so the path
                                // is only reported.
                                rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!且/etc/fstab未配置开机挂载!");
                            }
                        }
                    } else {
                        rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!");
                    }
                }
            }

            if (noAutoMountsAndMounted.size() > 0) {
                for (NfsSetting nfsSetting : noAutoMountsAndMounted) {
                    rs.append("本地目录:").append(nfsSetting.getLocalPath()).append("在/etc/fstab未配置开机挂载!");
                }
            }
            // Messages are joined with no separator. If nothing was appended, null is returned,
            // meaning this machine raises no warning.
            return StringUtils.isNotBlank(rs.toString()) ? WarnRawDataList.newWarnRawDataList(rs.toString()) : null;
        } else {
            return null;
        }
    }

    /**
     * Triggers the machine-wide mount through NfsCheckHelper.autoMount, then re-checks just this
     * setting's local path. An nfsStatus of 1 counts as mounted. Even the success text is appended
     * to rs, so a repaired path still produces a warning telling the reader it can be ignored.
     */
    private static void autoMount(String machineId, StringBuilder rs, NfsSetting noMount, MachineInfo machineInfo) {
        NfsCheckHelper.autoMount(machineId);
        NfsCheckHelper.CheckMountResult result = NfsCheckHelper.check(noMount.getLocalPath(), machineInfo, false);
        if (result.nfsStatus == 1) {
            rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs，已执行自动挂载成功，此条告警可忽略。");
        } else {
            rs.append("本地目录:").append(noMount.getLocalPath()).append("未挂载nfs!执行自动挂载(mount -a)失败,请检查nfs服务是否正常");
        }
    }

    /**
     * 停用nfs服务端机器上的nfs配置
     *  nfs服务端包括：
     *      已启用配置中nfsIp能匹配到的机器
     *      配置项nfs.machine.ip能匹配到的机器
     * @return nfs服务端的机器列表
     */
    private Set<String> deleteNfsMachines() {
        // Maps each enabled setting's nfsIp to a known machine id. IPs with no matching machine
        // are dropped, and the set removes duplicate servers.
        Set<String> nfsMachineIds = nfsSettingMapper.selectList(
                new LambdaQueryWrapper<NfsSetting>().eq(NfsSetting::getEnable, 1).isNotNull(NfsSetting::getNfsIp))
                    .stream().map(NfsSetting::getNfsIp)
                    .filter(nfsIp -> StringUtils.isNotEmpty(MachineInfoManager.getInstance().getMachineIdByIp(nfsIp)))
                    .map(nfsIp -> MachineInfoManager.getInstance().getMachineIdByIp(nfsIp)).collect(Collectors.toSet());

        // The configured server IP is added too, but only when it resolves to a known machine.
        String confMachineIp = SystemSetting.getProperty("nfs.machine.ip");
        if (confMachineIp != null) {
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp);
            if (StringUtils.isNotEmpty(machineId)) {
                nfsMachineIds.add(MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp));
            }
        }

        for (String machineId : nfsMachineIds) {
            // Server machines get their own settings disabled (enable = 0) rather than deleted, so
            // the rows stay in place but drop out of the enabled queries in getData.
            nfsSettingMapper.update(null, new LambdaUpdateWrapper<NfsSetting>().set(NfsSetting::getEnable, 0).eq(NfsSetting::getLocalMachineId, machineId));
        }

        return nfsMachineIds;
    }
}
