/*
 * Warns when the server process runs as a different user from the owner of the shared NFS
 * directory on its machine. The check is skipped in container deployments, on Windows, when NFS is
 * not in use, and on machines that act as the NFS host. It is also skipped when fewer than two
 * enabled E10 micro or front machines exist. Otherwise it takes the enabled NfsSetting for this
 * machine and compares process user and directory owner through ServerProcessPermissionHelper,
 * returning the helper's message as the warning. A call that gets past the first three checks also
 * disables settings rows whose local machine is an NFS host.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.NfsCheckHelper;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.mapper.NfsSettingMapper;
import weaver.monitor.rule.common.serverOperation.ServerProcessPermissionHelper;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class NfsDirPermissionsWarning implements WarnData {

    /**
     * Mapper for the NFS settings table, read and written by calls to getData.
     */
    private NfsSettingMapper nfsSettingMapper = SpringContextUtil.getBean(NfsSettingMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> map) {
        if(ContainerUtil.isContainerDeploy()) {
            return null;
        }
        if(SystemUtils.IS_OS_WINDOWS){
            return null;
        }
        //没有使用nfs时不检查
        if(NfsCheckHelper.notUseNfs()){
            return null;
        }

        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).
                getServerInfosByID((String) map.get("SERVERID")).get(0);
        // This step runs before the host check and before the machine count, so host rows are
        // disabled in the database even when the method returns null afterwards.
        Set<String> nfsMachineIds = deleteNfsMachines();
        //不检查nfs的机器
        if(nfsMachineIds.contains(serverInfo.getMachineInfo().getId())){
            return null;
        }
        List<MachineInfo> machineInfos =
                MachineInfoManager.getInstance().getEnableE10_MicroAndE10FrontMachineInfo();
        //微服务机器数少于2台时无效
        if(machineInfos.size() < 2){
            nfsSettingMapper.delete(null);
            return null;
        }
        List<NfsSetting> nfsSettings = nfsSettingMapper.selectList(new LambdaQueryWrapper<NfsSetting>().eq(NfsSetting::getEnable,1));
        if (nfsSettings.size() > 0){
             // If several enabled settings name this machine, only the first one is used.
             List<NfsSetting> nfsSettingList= nfsSettings.stream().filter(nfsSe -> nfsSe.getLocalMachineId().
                     equals(serverInfo.getMachineInfo().getId())).collect(Collectors.toList());
             if(nfsSettingList.size() > 0){
                 NfsSetting nfsSetting = nfsSettingList.get(0);
                 //配置了路径才去查询Owner
                 if(StringUtils.isNotBlank(nfsSetting.getNfsPath())){
                     ServerProcessPermissionHelper.ProcessPermissionCheckResult ppcr = null;
                     try{
                         ppcr = ServerProcessPermissionHelper.compareProcessPermissionWithDirUser(
                                  serverInfo.getId(), nfsSetting.getNfsPath());
                     }catch (RobotStatusException e){
                         // A robot status failure is rethrown unchecked, so the check ends with an
                         // exception instead of a null result.
                         throw new RuntimeException(e);
                     }
                     // When process user and directory owner match, control falls through to the
                     // final null, which means no warning.
                     if(!ppcr.getIsSame()){
                         return WarnRawDataList.newWarnRawDataList(ppcr.getMsg());
                     }
                 }
             }
        }
        return null;
    }

    /**
     * Builds the set of machine ids that serve as NFS hosts from the nfsIp of enabled settings
     * rows. IPs that do not resolve to a known machine are dropped.
     */
    private Set<String> deleteNfsMachines(){
        Set<String> nfsMachineIds = nfsSettingMapper.selectList(
                new LambdaQueryWrapper<NfsSetting>().eq(NfsSetting::getEnable,1).isNotNull(NfsSetting::getNfsIp)
        ).stream().map(NfsSetting::getNfsIp).filter(nfsIp -> {
            return StringUtils.isNotEmpty(MachineInfoManager.getInstance().getMachineIdByIp(nfsIp));
        }).map(
                nfsIp -> {
                   return   MachineInfoManager.getInstance().getMachineIdByIp(nfsIp);
                }
        ).collect(Collectors.toSet());
        // If the nfs.machine.ip property names an IP known to MachineInfoManager, its machine id
        // joins the set even when no settings row points to it.
        String confMachineIp = SystemSetting.getProperty("nfs.machine.ip");
        //读取配置文件如果有机器ip则也加入作为nfs机器
        if(confMachineIp != null){
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp);
            if(StringUtils.isNotEmpty(machineId)){
                nfsMachineIds.add(MachineInfoManager.getInstance().getMachineIdByIp(confMachineIp));
            }
        }
        // Rows disabled here no longer match the enable=1 query in getData, which runs later in
        // the same call.
        for(String machineId : nfsMachineIds){
            //把作为nfs的服务器在db里置为无效
            nfsSettingMapper.update(null, new LambdaUpdateWrapper<NfsSetting>().set(NfsSetting::getEnable,0).
                    eq(NfsSetting::getLocalMachineId,machineId));
        }
        return nfsMachineIds;
    }
}
