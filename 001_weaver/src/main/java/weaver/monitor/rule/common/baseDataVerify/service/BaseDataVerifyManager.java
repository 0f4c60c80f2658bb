/*
 * Runs the base-data verifications and merges their results into one list. One shared instance is
 * built by the nested holder class on the first getInstance call. verifyAllImpl returns an empty
 * list when the base.data.verify.status setting is "0", or when the deployment is containerized
 * and isContainerEm is false. Otherwise it first reports every enabled machine whose agent is lost
 * and stops there if there are any. Only when no agent is lost does it append the results of seven
 * verification services in a fixed order.
 */
package weaver.monitor.rule.common.baseDataVerify.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.impl.FileToServerVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.MMSymmetryService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.SIRealPathVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.SMSISymmetryService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.ServerIdVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.ServerMachineDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.impl.ServerToFileVerifyService;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.util.ContainerUtil;

public class BaseDataVerifyManager {
    private BaseDataVerifyManager() {

    }

    /**
     * Class initialization runs once, so HOLDER is created on the first getInstance call and the
     * same object is returned from then on.
     */
    private static class BaseDataVerifyManagerHolder {
        private final static BaseDataVerifyManager HOLDER = new BaseDataVerifyManager();
    }

    public static BaseDataVerifyManager getInstance() {
        return BaseDataVerifyManagerHolder.HOLDER;
    }


    public List<VerifyResultVO> verifyAllImpl() {
        List<VerifyResultVO> rs = new ArrayList<>();
        // A missing setting or any value other than "0" lets verification go ahead.
        if (SystemSetting.getRealProperty("base.data.verify.status") != null && SystemSetting.getRealProperty("base.data.verify.status").equals("0")) {
            return rs;
        }
        if (ContainerUtil.isContainerDeploy()) {
            if (!ContainerUtil.isContainerEm()) {
                return rs;
            }
        }
        // Enabled machines are checked, apart from the one whose id equals this fixed identifier,
        // which is filtered out.
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo().stream().filter(machineInfo -> !machineInfo.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")).collect(Collectors.toList());
        for (MachineInfo machineInfo : machineInfos) {
            boolean agentLost = MonitorAgentStatusHelper.checkAgentLose(machineInfo);
            if (agentLost) {
                // The machine IP fills the data, tableName and message fields of the failure
                // result.
                rs.add(VerifyResultVO.builder().verifyPassed(false).data(machineInfo.getIp()).tableName(machineInfo.getIp()).verifyMessage(machineInfo.getIp() + "代理失联！").build());
            }
        }
        // Any lost agent ends the run here, so the caller receives only the agent failures and
        // none of the data checks below run.
        if (rs.size() > 0) {
            return rs;
        }
        // The result list keeps each service's entries in this call order.
        rs.addAll(ServerIdVerifyService.getInstance().verify());
        rs.addAll(SIRealPathVerifyService.getInstance().verify());
        rs.addAll(SMSISymmetryService.getInstance().verify());
        rs.addAll(ServerToFileVerifyService.getInstance().verify());
        rs.addAll(FileToServerVerifyService.getInstance().verify());
        rs.addAll(MMSymmetryService.getInstance().verify());
        rs.addAll(ServerMachineDataVerifyService.getInstance().verify());
        return rs;
    }

}
