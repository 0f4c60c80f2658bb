/*
 * Reconciles stored NFS mount records (NfsSetting rows) with the current cluster on each scheduled
 * run, disabling every record when NFS checking does not apply. process() first bails out on
 * Windows, container deployments, single-machine clusters, no file service or NFS not in use.
 * Otherwise it reads storage paths from the first file service's database and checks each path
 * against each remaining application machine. deleteNfsMachines() runs before and after the
 * checks, so machines acting as NFS servers keep their records disabled. Finally, enabled records
 * whose path is no longer listed are disabled.
 */
package weaver.monitor.rule.check;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.helper.NfsCheckHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * @Description nfs扫描规则
 */
public class NfsCheckRule extends CronScheduleRuleTemplate {
    /**
     * Run against the database of the first file-service server found; DISTINCT removes repeated
     * paths, but empty or nested ones are filtered later in Java.
     */
    private static final String NFS_SQL = "select distinct storage_path from storage_instance_config where " +
            "display = 0 and storage_state = 1 and delete_type = 0 and instance_type = 0";

    /**
     * Looked up from the Spring context once, when each rule instance is constructed.
     */
    private NfsSettingMapper nfsSettingMapper = SpringContextUtil.getBean(NfsSettingMapper.class);

    @Override
    public void process() {
        // windows 将nfs记录置为无效后直接返回
        if (SystemUtils.IS_OS_WINDOWS){
            emptyNfsSetting();
            return;
        }
        // 容器化部署直接返回
        if (ContainerUtil.isContainerDeploy()) {
            emptyNfsSetting();
            return;
        }
        // 1. 检测所有e10应用服务和e10-front机器的总数，如果不超过1，不检测；否则继续执行
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableE10_MicroAndE10FrontMachineInfo();
        // Guarded so notIn never receives an empty id list; with machines present, records for
        // machines no longer enabled are deleted outright rather than disabled.
        if (machineInfos.size() > 0){
            nfsSettingMapper.delete(new LambdaQueryWrapper<NfsSetting>().notIn(NfsSetting::getLocalMachineId, machineInfos.stream().map(MachineInfo::getId).collect(Collectors.toList()) ));
        }
        if (machineInfos.size() < 2) {
            // A null wrapper puts no condition on the delete, so every NfsSetting row is removed
            // before the disable call below.
            nfsSettingMapper.delete(null);
            logger.info("检测所有e10应用服务和e10-front服务所在服务器的总数，如果不超过1，不检测");
            emptyNfsSetting();
            return;
        }
        // 2. 未找到文件服务则不检测
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-file-service");
        if (infoList.size() == 0) {
            emptyNfsSetting();
            return;
        }
        if (NfsCheckHelper.notUseNfs()) {
            emptyNfsSetting();
            return;
        }
        // 3. 获取所有的nfs本地存储路径
        List<String> nfsLocalPaths = new ArrayList<>();
        try {
            UpDBUtils dbUtils = new UpDBUtils();
            // Only the first matching server is queried, even when several file services match.
            dbUtils.executeQuery(infoList.get(0).getId(), NFS_SQL);
            while (dbUtils.next()) {
                String storagePath = dbUtils.getString("storage_path");
                nfsLocalPaths.add(storagePath);
            }
        } catch (Exception e) {
            // Any failure while querying or reading rows is replaced by this error, which ends the
            // run before any record is changed by the checks.
            throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
        }
        // 去除空路径及被其他路径包含的子路径
        nfsLocalPaths.removeIf(localPath -> StringUtils.isEmpty(localPath) || nfsLocalPaths.stream().anyMatch(other -> StringUtils.isNotEmpty(other) && other.length() < localPath.length() && localPath.startsWith(other)));
        // 4. 将nfs服务器所在机器的nfs记录置为无效，并不再检测这些机器
        Set<String> nfsMachineIds = deleteNfsMachines();
        // Removes NFS server machines so they are never checked as clients of their own export.
        machineInfos.removeIf(info -> nfsMachineIds.contains(info.getId()));
        // 遍历nfs路径检测所有机器关系，记录nfs关系
        if (nfsLocalPaths.size() > 0) {
            for (String nfsLocalPath : nfsLocalPaths) {
                for (MachineInfo machineInfo : machineInfos) {
                    // Every remaining path is checked on every machine, so the work is paths times
                    // machines.
                    NfsCheckHelper.check(nfsLocalPath,machineInfo, false);
                }
            }
        }
        // 检测后再次将nfs服务器所在机器的nfs记录置为无效
        deleteNfsMachines();
        // 检测已生效的nfs路径是否还存在，不存在则置为无效
        List<NfsSetting> nfsSettings = nfsSettingMapper.selectList(
                new LambdaQueryWrapper<NfsSetting>().eq(NfsSetting::getEnable, 1));
        for (NfsSetting nfsSetting : nfsSettings) {
            // Compared with the filtered list, so a record for a nested path such as /data/a is
            // disabled when /data is also configured.
            if (!nfsLocalPaths.contains(nfsSetting.getLocalPath())){
                nfsSettingMapper.update(null,new LambdaUpdateWrapper<NfsSetting>()
                        .set(NfsSetting::getEnable,0)
                        .eq(NfsSetting::getId,nfsSetting.getId()));
            }
        }
    }

    /**
     * 将本机为nfs服务器（按已生效记录的nfsIp或配置nfs.machine.ip查到集群中机器id）的nfs记录置为无效，返回这些机器id
     */
    private Set<String> deleteNfsMachines() {
        // Only enabled records with an nfsIp count, and IPs that resolve to no known machine id
        // are dropped; the returned set is mutable so the configured IP can be added.
        Set<String> nfsMachineIds = nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>()
                        .eq(NfsSetting::getEnable, 1).isNotNull(NfsSetting::getNfsIp))
                .stream().map(NfsSetting::getNfsIp)
                .filter(nfsIp -> StringUtils.isNotEmpty(MachineInfoManager.getInstance().getMachineIdByIp(nfsIp)))
                .map(nfsIp -> MachineInfoManager.getInstance().getMachineIdByIp(nfsIp)).collect(Collectors.toSet());
        String confMachineIp = SystemSetting.getProperty("nfs.machine.ip");
        // The nfs.machine.ip setting adds a server machine even when no enabled record names it
        // yet.
        if (confMachineIp != null) {
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp);
            if (StringUtils.isNotEmpty(machineId)) {
                nfsMachineIds.add(MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp));
            }
        }
        for (String machineId : nfsMachineIds) {
            // Records are disabled, not deleted, for every row whose local machine is an NFS
            // server.
            nfsSettingMapper.update(null, new LambdaUpdateWrapper<NfsSetting>().set(NfsSetting::getEnable, 0).eq(NfsSetting::getLocalMachineId, machineId));
        }
        return nfsMachineIds;
    }

    private void emptyNfsSetting(){
        // No where condition, so every NfsSetting row, enabled or not, gets enable set to 0.
        nfsSettingMapper.update(null, new LambdaUpdateWrapper<NfsSetting>().set(NfsSetting::getEnable, 0));
    }
}
