package weaver.monitor.manager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务器管理类：平台库 machine_info 中登记的被管服务器。
 * The platform's own machine (the master) is the machine whose ip is the ip of the local agent,
 * the monitoragent row with id '1'; where that row is missing, the machine named 运维平台主节点,
 * which the platform records with this host's address when it finds neither (recordLocalMachine).
 */
public class MachineInfoManager {
    private static final Logger logger = Logger.getLogger(MachineInfoManager.class);
    /** machine_name the code gives the platform's own machine */
    public static final String MASTER_MACHINE_NAME = "运维平台主节点";
    /** id the code gives the platform's own machine */
    public static final String MASTER_MACHINE_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";
    private static final String ENABLED = " enable = 1 ";

    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private final RowMapper<MachineInfo> rowMapper = new BeanPropertyRowMapper<>(MachineInfo.class);
    private volatile MachineInfo localMachine;

    private MachineInfoManager() {
    }

    private static class MachineInfoManagerInstance {
        private static final MachineInfoManager machineInfoManager = new MachineInfoManager();
    }

    public static MachineInfoManager getInstance() {
        return MachineInfoManagerInstance.machineInfoManager;
    }

    private MachineInfo queryOne(String sql, Object... args) {
        List<MachineInfo> list = jdbcTemplate.query(sql, rowMapper, args);
        return list.isEmpty() ? null : list.get(0);
    }

    public MachineInfo getMachineInfoById(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        return queryOne("select * from machine_info where id = ?", id);
    }

    /**
     * The machine of an id read from a query row (machine_id column).
     */
    public MachineInfo getMachineInfoById(Object id) {
        return id == null ? null : getMachineInfoById(id.toString());
    }

    /**
     * The enabled machine of that ip first, else any machine of that ip.
     */
    public MachineInfo getMachineInfoByIp(String ip) {
        if (StringUtils.isEmpty(ip)) {
            return null;
        }
        return queryOne("select * from machine_info where ip = ? order by enable desc, sort_order", ip);
    }

    public String getMachineIdByIp(String ip) {
        MachineInfo machineInfo = getMachineInfoByIp(ip);
        return machineInfo == null ? null : machineInfo.getId();
    }

    /** e-monitor directory of the machine of that ip */
    public String getMonitorDir(String ip) {
        MachineInfo machineInfo = getMachineInfoByIp(ip);
        return machineInfo == null ? null : machineInfo.getMonitorDir();
    }

    public String getMonitorDirById(String id) {
        MachineInfo machineInfo = getMachineInfoById(id);
        return machineInfo == null ? null : machineInfo.getMonitorDir();
    }

    public String getJDKHomeById(String id) {
        MachineInfo machineInfo = getMachineInfoById(id);
        return machineInfo == null ? null : machineInfo.getJdkHome();
    }

    public List<MachineInfo> getEnableMachineInfo() {
        return jdbcTemplate.query("select * from machine_info where" + ENABLED + "order by sort_order", rowMapper);
    }

    /**
     * One page of the enabled machines whose ip or name holds keyWord.
     */
    public PageInfo<MachineInfo> getEnableMachineInfo(String keyWord, Integer page, Integer size) {
        StringBuilder sql = new StringBuilder("select * from machine_info where" + ENABLED);
        List<Object> args = new ArrayList<>();
        appendKeyWord(sql, args, keyWord, "");
        sql.append(" order by sort_order");
        return JdbcTemplateUtil.queryListForPage(sql.toString(), args.toArray(), rowMapper, page, size);
    }

    /**
     * One page of the enabled machines that hold no server of the install task taskId.
     */
    public PageInfo<MachineInfo> getFreeMachineInfo(String keyWord, Integer page, Integer size, String taskId) {
        StringBuilder sql = new StringBuilder("select mi.* from machine_info mi where mi.enable = 1"
                + " and not exists (select 1 from server_machine sm where sm.machine_id = mi.id and sm.deleted = 0 and sm.task_id = ?)");
        List<Object> args = new ArrayList<>();
        args.add(taskId);
        appendKeyWord(sql, args, keyWord, "mi.");
        sql.append(" order by mi.sort_order");
        return JdbcTemplateUtil.queryListForPage(sql.toString(), args.toArray(), rowMapper, page, size);
    }

    private static void appendKeyWord(StringBuilder sql, List<Object> args, String keyWord, String alias) {
        if (StringUtils.isNotBlank(keyWord)) {
            sql.append(" and (").append(alias).append("ip like ? or ").append(alias).append("machine_name like ?)");
            args.add("%" + keyWord.trim() + "%");
            args.add("%" + keyWord.trim() + "%");
        }
    }

    /** every registered machine, enabled or not */
    public List<MachineInfo> getAllMachinInfo() {
        return jdbcTemplate.query("select * from machine_info order by sort_order", rowMapper);
    }

    /** the machines in use: the master and the agent nodes */
    public List<MachineInfo> getMachineInfos() {
        return getEnableMachineInfo();
    }

    /** enabled machines whose agent is in contact (monitoragent.monitorstatus = 1) */
    public List<MachineInfo> getAllNormalMachineInfos() {
        return jdbcTemplate.query("select distinct mi.* from machine_info mi join monitoragent m on m.ip = mi.ip"
                + " where mi.enable = 1 and m.monitorstatus = '1' order by mi.sort_order", rowMapper);
    }

    /** enabled machines that run an E10 micro service or the e10-front */
    public List<MachineInfo> getEnableE10_MicroAndE10FrontMachineInfo() {
        return jdbcTemplate.query("select * from machine_info where" + ENABLED + "and id in (select machine_id from server_machine"
                + " where (server_type = 'E10_MICRO' or server_name = 'e10-front') and deleted = 0 and enable = 1) order by sort_order", rowMapper);
    }

    public List<MachineInfo> getCentOsMachineInfos() {
        return jdbcTemplate.query("select * from machine_info where" + ENABLED + "and is_cent_os = '1' order by sort_order", rowMapper);
    }

    public boolean updateMachine(MachineInfo machineInfo) {
        int update = jdbcTemplate.update("update machine_info set ip = ?, machine_name = ?, machine_type = ?, monitor_dir = ?, jdk_home = ? where id = ?",
                machineInfo.getIp(), machineInfo.getMachineName(), machineInfo.getMachineType(), machineInfo.getMonitorDir(),
                machineInfo.getJdkHome(), machineInfo.getId());
        if (localMachine != null && localMachine.getId().equals(machineInfo.getId())) {
            setLocalMachine();
        }
        return update > 0;
    }

    public MachineInfo getLocalMachine() {
        return localMachine();
    }

    /**
     * Reads the platform's own machine again from the database.
     */
    public void setLocalMachine() {
        localMachine = findLocalMachine();
    }

    private MachineInfo findLocalMachine() {
        MachineInfo machineInfo = queryOne("select mi.* from machine_info mi join monitoragent m on m.ip = mi.ip where m.id = '1'"
                + " order by mi.enable desc");
        if (machineInfo == null) {
            machineInfo = queryOne("select * from machine_info where machine_name = ? and" + ENABLED, MASTER_MACHINE_NAME);
        }
        if (machineInfo == null) {
            logger.warn("the master machine is not registered in machine_info");
        }
        return machineInfo;
    }

    /**
     * At the platform's start (applicationContext.xml): records the platform's own machine, named
     * 运维平台主节点 with this host's address and the platform's folder, and the local agent '1' of
     * that address and machine, in contact with itself (status 1), when neither the local agent nor
     * that machine is found.
     */
    public void recordLocalMachine() {
        if (findLocalMachine() == null && getMachineInfoById(MASTER_MACHINE_ID) == null) {
            jdbcTemplate.update("insert into machine_info (id, machine_name, machine_type, ip, enable, monitor_dir) values (?, ?, ?, ?, '1', ?)",
                    MASTER_MACHINE_ID, MASTER_MACHINE_NAME, SystemUtils.IS_OS_WINDOWS ? "windows" : "linux", AppClusterConfig.hostAddress(), RuntimeUtil.getMonitorPath());
            jdbcTemplate.update("insert into monitoragent (id, ip, machine_id, monitorstatus) select '1', ?, ?, 1 where not exists (select 1 from monitoragent where id = '1')",
                    AppClusterConfig.hostAddress(), MASTER_MACHINE_ID);
            logger.info("the master machine is recorded in machine_info");
        }
    }

    private MachineInfo localMachine() {
        if (localMachine == null) {
            setLocalMachine();
        }
        return localMachine;
    }

    /**
     * True when the machine of that id is the platform's own machine.
     */
    public boolean isMasterMonitor(String machineId) {
        MachineInfo local = localMachine();
        return local != null && machineId != null && machineId.equals(local.getId());
    }

    public boolean isMasterMonitor_ByIp(String ip) {
        MachineInfo local = localMachine();
        return local != null && ip != null && ip.equals(local.getIp());
    }
}
