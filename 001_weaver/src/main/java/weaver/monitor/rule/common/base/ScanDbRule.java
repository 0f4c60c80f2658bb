/*
 * Scheduled rule that reads the database settings from the rule-ui module's OperatorService and
 * saves them as a DatabaseServerInfo row keyed by machine id and port. The service is loaded by
 * reflection through the rule-ui rule's class loader and kept in fields across runs. Each run then
 * updates the existing row or inserts a new one.
 */
package weaver.monitor.rule.common.base;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.lang.reflect.Method;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.DBDeployType;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.rule.common.mapper.DatabaseServerInfoMapper;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.output.SystemOutOptVO;

public class ScanDbRule extends SimpleScheduleExecutableTemplate {
    private Logger logger = Logger.getLogger(ScanDbRule.class);
    private DatabaseServerInfoMapper databaseServerInfoMapper = SpringContextUtil.getBean(DatabaseServerInfoMapper.class);
    private Class<?> classInstance = null;
    private Object operatorService = null;
    private Method getSystemOutMethod = null;

    @Override
    public void process() {
        String classname = "weaver.monitor.rule.common.ui.services.OperatorService";
        SystemOutOptVO systemOutOptVO = null;
        try {
            // The class and singleton are looked up only on the first run that gets this far;
            // later runs reuse them. The getSystemOut method, however, is looked up again on every
            // call.
            if (operatorService == null) {
                classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
                Method method = classInstance.getMethod("getInstance");
                operatorService = method.invoke(null);
            }
            getSystemOutMethod = classInstance.getMethod("getSystemOut");
            systemOutOptVO = (SystemOutOptVO) getSystemOutMethod.invoke(operatorService);
        } catch (Exception e) {
            logger.error("", e);
        }
        // A reflection failure has already been logged, and it leaves systemOutOptVO null, which
        // ends this run.
        if (systemOutOptVO == null) {
            return;
        }
        if (systemOutOptVO.getDbN()) {
            final String ip = systemOutOptVO.getE10DBIp();
            final String port = systemOutOptVO.getE10DBPort();
            final String dbType = systemOutOptVO.getDbType();
            // The docker flag is mapped to the DBDeployType constant named "docker" or "normal".
            final DBDeployType deployType = DBDeployType.valueOf(systemOutOptVO.getDbIsDocker() ? "docker" : "normal");
            final String path = systemOutOptVO.getE10DBPath();
            final boolean sameWithMonitorDB = systemOutOptVO.getE10MonitorDBisStandAlone();
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
            if (ip.equals("127.0.0.1")) {
                machineInfo = MachineInfoManager.getInstance().getLocalMachine();
            }
            // Rows are matched by machine id and port together, so one machine can hold rows for
            // several ports.
            final boolean exist = databaseServerInfoMapper.exists(new LambdaQueryWrapper<DatabaseServerInfo>().eq(DatabaseServerInfo::getMachineId, machineInfo.getId()).eq(DatabaseServerInfo::getServerport, port));


            if (exist) {
                databaseServerInfoMapper.update(new DatabaseServerInfo(), new LambdaUpdateWrapper<DatabaseServerInfo>()
                        .set(DatabaseServerInfo::getServerDir, path)
                        .set(DatabaseServerInfo::getDbType, dbType)
                        .set(DatabaseServerInfo::getDeployType, deployType)
                        .set(DatabaseServerInfo::getServerName,dbType)
                        .set(DatabaseServerInfo::getShowName, dbType)
                        .set(DatabaseServerInfo::getSameWithMonitorDb, sameWithMonitorDB)
                        .eq(DatabaseServerInfo::getMachineId, machineInfo.getId()).eq(DatabaseServerInfo::getServerport, port)
                );
            } else {//新增
                DatabaseServerInfo databaseServerInfo = DatabaseServerInfo.builder()
                        .machineId(machineInfo.getId())
                        .machineInfo(machineInfo)
                        .serverDir(path)
                        .dbType(dbType)
                        .serverport(port)
                        .deployType(deployType)
                        .showName(dbType)
                        .serverName(dbType)
                        .sameWithMonitorDb(sameWithMonitorDB)
                        .enable(1)
                        .build();
                databaseServerInfoMapper.insert(databaseServerInfo);
            }
        }
    }
}
