/*
 * Cross-checks monitoragent rows against the enabled machines from MachineInfoManager in both
 * directions. A row and a machine match only when both the IP and the machine id agree. Each
 * direction with mismatches adds one failed result whose data joins the mismatched IPs with
 * commas. A fully consistent pair of tables returns an empty list.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.util.SpringContextUtil;

/**
 * <p>
 *     服务器 machine_info和运维平台代理 monitoragent 数据对称
 * </p>
 *
 */
public class MMSymmetryService extends BaseVerify implements BaseDataVerifyService {

    /**
     * The constructor is private; the holder class creates the single instance on the first
     * getInstance call.
     */
    private MMSymmetryService() {
    }

    private static class MMSymmetryServiceHolder{
        private static final MMSymmetryService HOLDER = new MMSymmetryService();
    }

    public static MMSymmetryService getInstance(){
        return MMSymmetryService.MMSymmetryServiceHolder.HOLDER;
    }

    private static final Logger logger = Logger.getLogger(MMSymmetryService.class);

    /**
     * Looked up from the Spring context when the singleton is constructed, so the context must be
     * ready before the first getInstance call.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final String VERIFY_MESSAGE = "服务器数据(machine_info)和运维平台代理数据(monitoragent)不一致，请检查";

    private static final String VERIFY_MESSAGE_ERROR = "服务器和运维平台代理数据，检查异常，请联系管理员处理！";


    @Override
    public List<VerifyResultVO> verify() {

        List<VerifyResultVO> rs = new ArrayList<>();

        try{
            // Every column is loaded, but only ip, machine_id and id are read afterwards.
            List<Map<String,Object>> maList = jdbcTemplate.queryForList("select * from monitoragent");

            // Only enabled machines are compared, so an agent row for a disabled machine is
            // reported as a mismatch.
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            // 以monitoragent为主表，找不匹配的项
            List<Map<String, Object>> mmDif = maList.stream()
                    .filter(stringObjectMap -> !machineInfos.stream()
                            .anyMatch(machineInfo -> machineInfo.getIp().equals(stringObjectMap.get("ip")) && stringObjectMap.get("machine_id").equals(machineInfo.getId())))
                    .collect(Collectors.toList());
            // All mismatched agent rows share one result; rows with IPs A and B give the data
            // "A,B". A null machine_id in a row makes equals throw, which ends in the catch block.
            if(mmDif.size()>0){
                mmDif = filterColumn(mmDif);
                rs.add(VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE).tableName("monitoragent").data(mmDif.stream().map(m -> String.valueOf(m.get("ip"))).collect(Collectors.joining(","))).build());
            }

            // 以machine_info为主表，找不匹配的项
            List<MachineInfo> miDif = machineInfos.stream()
                    .filter(machineInfo -> !maList.stream()
                            .anyMatch(stringObjectMap -> stringObjectMap.get("machine_id").equals(machineInfo.getId()) && stringObjectMap.get("ip").equals(machineInfo.getIp())))
                    .collect(Collectors.toList());
            if(miDif.size()>0){
                // Turned into the same id/ip/machine_id shape as the agent rows, although only ip
                // is read from it.
                List<Map<String, Object>> miDifMap = filterServerInfo(miDif);
                rs.add(VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE).tableName("machine_info").data(miDifMap.stream().map(m -> String.valueOf(m.get("ip"))).collect(Collectors.joining(","))).build());
            }
        }catch (Exception e){
            // Results added before the exception stay in the list, and the error entry is appended
            // after them.
            e.printStackTrace();
            rs.add(VerifyResultVO.builder()
                    .verifyPassed(false)
                    .verifyMessage(VERIFY_MESSAGE_ERROR)
                    .build());
        }
        return rs;
    }

    /**
     * Copies each row into a new map that holds only id, ip and machine_id, leaving the query's
     * other columns out.
     */
    private static List<Map<String,Object>> filterColumn(List<Map<String,Object>> smDif){
        return smDif.stream()
                .map(stringObjectMap -> {
                    Map<String,Object> newMap = new HashMap<>();
                    newMap.put("id",stringObjectMap.get("id"));
                    newMap.put("ip",stringObjectMap.get("ip"));
                    newMap.put("machine_id",stringObjectMap.get("machine_id"));
                    return newMap;
                })
                .collect(Collectors.toList());
    }

    /**
     * The machine's id is stored under both "id" and "machine_id", which gives the same keys as
     * filterColumn.
     */
    private static List<Map<String,Object>> filterServerInfo(List<MachineInfo> siDif){
        return siDif.stream()
                .map(serverInfo -> {
                    Map<String,Object> newMap = new HashMap<>();
                    newMap.put("id",serverInfo.getId());
                    newMap.put("ip",serverInfo.getIp());
                    newMap.put("machine_id",serverInfo.getId());
                    return newMap;
                })
                .collect(Collectors.toList());
    }

}
