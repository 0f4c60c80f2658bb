/*
 * Manages the other-machine backup setting, stored under backup.other.machine.ip, through the
 * shared backup properties in EmonitorBackupCommon. checkBackupSetting decides whether that choice
 * is still open. getMachineList offers candidate machines with their free disk space.
 * setOtherMachineBackup either stores "auto" or a chosen machine's IP, both in memory and in
 * backupConfig, or only postpones the check. Each method that touches backupProp loads it first if
 * it is still null. The static nextCheckTime links setOtherMachineBackup to checkBackupSetting.
 */
package weaver.monitor.rule.common.ui.services.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.backup.EmonitorBackupCommon;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.util.RemoteFileUtil;
import weaver.monitor.util.PropUtil;

public class MonitorBackUpService {

    private MonitorBackUpService() {
    }

    private static class MonitorBackUpServiceHolder {
        private static final MonitorBackUpService HOLDER = new MonitorBackUpService();
    }

    public static MonitorBackUpService getInstance() {
        return MonitorBackUpService.MonitorBackUpServiceHolder.HOLDER;
    }

    /**
     * Epoch millis before which checkBackupSetting returns false; 0 means no delay has been
     * requested.
     */
    private static Long nextCheckTime = 0L;


    /**
     * 检查备份设置
     */
    public boolean checkBackupSetting() {
        long now = System.currentTimeMillis();
        // createServerMark values are treated as epoch millis, so if any mark is less than an hour
        // old (for example now minus mark is 30 minutes), the check returns false without reading
        // the settings.
        if (CreateServerService.createServerMark.values().stream().anyMatch(aLong -> now - aLong < 60 * 60 * 1000L)) {
            return false;
        }
        if (nextCheckTime != null && nextCheckTime > 0L) {
            // 如果当前时间小于下次检查时间，则不进行检查
            if (System.currentTimeMillis() < nextCheckTime) {
                return false;
            }
        }

        // After loading, the result is true only when other-machine backup is enabled, no
        // backup.other.machine.ip is stored yet, and more than one machine is enabled; a stored
        // value, including auto, makes it false.
        if (EmonitorBackupCommon.backupProp == null) {
            EmonitorBackupCommon.getBackupProp();
        }
        //检查设置开关，异机备份location，当前活跃中服务器数量
        return EmonitorBackupCommon.backupOtherMachineEnable &&
                PropUtil.getProperties(EmonitorBackupCommon.backupConfig, "backup.other.machine.ip") == null &&
                MachineInfoManager.getInstance().getEnableMachineInfo().size() > 1;
    }


    /**
     * Returns one map per enabled machine except the fixed id filtered below, each map holding the
     * machine's bean properties plus diskSpace.
     */
    public Object getMachineList() {
        //剔除内置机器
        List<MachineInfo> machines = MachineInfoManager.getInstance().getEnableMachineInfo().stream()
                .filter(machineInfo -> !machineInfo.getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5"))
                .collect(Collectors.toList());
        //丰富数据，返回磁盘空间
        List<Map<String, Object>> rs = new ArrayList<>();
        for (MachineInfo machine : machines) {
            try {
                // A machine whose disk lookup returns null or throws is left out of the result
                // instead of failing the whole list.
                Long disk = RemoteFileUtil.getDiskSpaceByIp(machine.getIp(), machine.getMonitorDir());
                if (disk == null) {
                    continue;
                }
                Map<String, Object> map = objectToMap(machine);
                // disk is divided by 1024 and formatted to two decimals with a g suffix, so 25600
                // becomes 25.00g.
                map.put("diskSpace", String.format("%.2f", disk / 1024d) + "g");
                rs.add(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * 设置异机备份
     */
    public boolean setOtherMachineBackup(String machineId, Boolean auto, Long afterTimeCheck) {
        // A positive afterTimeCheck only postpones checkBackupSetting by that many milliseconds
        // and returns true; machineId and auto are ignored in that call.
        if (afterTimeCheck != null && afterTimeCheck > 0L) {
            // 设置下次检查时间
            nextCheckTime = System.currentTimeMillis() + afterTimeCheck;
            return true;
        }

        if (EmonitorBackupCommon.backupProp == null) {
            EmonitorBackupCommon.getBackupProp();
        }

        // When auto is true, the literal value auto is stored instead of an IP, and the disk check
        // is skipped.
        if (auto != null && auto) {
            // 自动分配
            EmonitorBackupCommon.backupProp.setProperty("backup.other.machine.ip", "auto");
            return PropUtil.putSafeProperties(EmonitorBackupCommon.backupConfig, "backup.other.machine.ip", "auto");

        }

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String ip = machineInfo.getIp();
        // 校验一下磁盘
        if (StringUtils.isEmpty(ip)) {
            throw new BaseException("17009", "设置异机备份节点错误，未找到该服务器");
        }

        Long disk = RemoteFileUtil.getDiskSpaceByIp(machineInfo.getIp(), machineInfo.getMonitorDir());
        // A null disk counts as 0, so an unreachable node fails the 20g minimum: 15360 gives 15.00
        // and is rejected, while 20480 gives exactly 20 and passes.
        double ds = (disk == null ? 0L : disk) / 1024d;
        if (ds < 20) {
            throw new BaseException("17010", "设置异机备份节点失败，该节点剩余空间" + String.format("%.2f", ds) + "g，需最小空间20g，请重新选择！");
        }

        // The in-memory property is set before the file write, so it keeps the new IP even if
        // putSafeProperties returns false.
        EmonitorBackupCommon.backupProp.setProperty("backup.other.machine.ip", ip);

        return PropUtil.putSafeProperties(EmonitorBackupCommon.backupConfig, "backup.other.machine.ip", ip);
    }

    /**
     * 获取备份设置
     */
    public Object getBackupSettings() {
        if (EmonitorBackupCommon.backupProp == null) {
            EmonitorBackupCommon.getBackupProp();
        }
        // Copies backupProp so that the auto default added below appears only in the returned map
        // and not in the shared properties.
        Map<Object, Object> rs = new HashMap<>(EmonitorBackupCommon.backupProp);
        //如果没有该参数则指定为自动
        if (EmonitorBackupCommon.backupProp.getProperty("backup.other.machine.ip") == null) {
            rs.put("backup.other.machine.ip", "auto");
        }
        return rs;
    }

    /**
     * 保存备份设置
     */
    public Object saveBackupSettings(Map<String, Object> requestBody) {
        if (EmonitorBackupCommon.backupProp == null) {
            EmonitorBackupCommon.getBackupProp();
        }
        try {
            //不需要保存的参数
            requestBody.forEach((key, value) -> {
                // These two keys are skipped both here in memory and in the file write below.
                if (key.equals("backup.last.time") || key.equals("backup.attach.list")) {
                    return;
                }
                // Values are stored as String.valueOf(value), so a null value becomes the text
                // null in memory, while toSave passes the original objects to writeProperties.
                EmonitorBackupCommon.backupProp.setProperty(key, String.valueOf(value));
            });
            Map<String, Object> toSave = new HashMap<>(requestBody);
            toSave.remove("backup.last.time");
            toSave.remove("backup.attach.list");
            PropUtil.writeProperties(EmonitorBackupCommon.backupConfig, toSave);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one from writeProperties, is rethrown as BaseException 17011,
            // and keys already set in backupProp stay changed.
            throw new BaseException("17011", "保存备份设置错误" + e.getMessage());
        }
    }


    /**
     * Uses Jackson to turn the bean's properties into a plain Map, which getMachineList then
     * extends with diskSpace.
     */
    private Map objectToMap(Object object) {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.convertValue(object, Map.class);
    }
}
