/*
 * Turns UpProcess domain objects into UpProcessDo rows for the mapper and answers whether a server
 * has finished given upgrade packages. insertOrUpdateInEm builds the row through buildDo, which
 * joins the package codes with commas. judgePacakgeIsUpgraded splits that same comma-joined text
 * to find a single code, and judgeAllPackageIsUpgraded calls it once per code. Both check methods
 * log any exception and report false instead of throwing.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.infrastructure.dataobject.UpProcessDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpProcessMapper;

@Component
public class UpProcessRepositoryImpl implements UpProcessRepository {
    /**
     * Created with new rather than injected, so each repository instance has its own mapper.
     */
    UpProcessMapper upProcessMapper = new UpProcessMapper();

    private Logger logger = LogManager.getLogger(UpProcessRepositoryImpl.class);

    @Override
    public boolean insertOrUpdateInEm(UpProcess upProcess) throws Exception {
        UpProcessDo upProcessDo = this.buildDo(upProcess);
        return upProcessMapper.insertOrUpdateInEm(upProcessDo);
    }

    /**
     * @param serverId 节点serverId
     * @param pgCodes  升级包pgCode
     * @return 是否所有升级包均已升级
     */
    @Override
    public boolean judgeAllPackageIsUpgraded(String serverId, Set<String> pgCodes) {
        // An empty set returns true; a null set throws inside the try and yields false.
        try {
            Iterator<String> iterator = pgCodes.iterator();
            while (iterator.hasNext()) {
                String code = iterator.next();
                // Stops at the first missing code, and each call reloads the server's rows, so n
                // codes can mean n mapper queries.
                if (!this.judgePacakgeIsUpgraded(serverId, code)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }

    }

    @Override
    public boolean updateProcessStatus(String serverId, String taskId, UpProcess.ProcessStatusEnum processStatus)
            throws Exception {
        return this.upProcessMapper.updateProcessStatus(serverId, taskId, processStatus.getCode());
    }

    @Override
    public List<String> getTaskIdsByServerName(String serverName) throws Exception {
        return this.upProcessMapper.getTaskIdsByServerName(serverName);
    }

    public boolean judgePacakgeIsUpgraded(String serverId, String pacakgeCode) {
        try {
            // An empty list falls through the loop and returns false.
            List<UpProcessDo> list = upProcessMapper.getFinishUpProcessByServerId(serverId);
            for (UpProcessDo d : list) {
                String pgCodes_db = d.getPgCodes();
                // The comma-joined codes are split and each code is compared whole.
                // A null stored value throws and the whole check returns false.
                if (Arrays.asList(pgCodes_db.split(",")).contains(pacakgeCode)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logger.error("", e);
            return false;
        }
    }


    /**
     * Needs non-null server info, machine info, process status and pgCodes; otherwise the
     * exception reaches insertOrUpdateInEm's caller uncaught.
     */
    public UpProcessDo buildDo(UpProcess upProcess) {
        UpProcessDo upProcessDo = new UpProcessDo();
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        DBTypeEnum dbtype = upProcess.getDbtype();

        upProcessDo.setServerId(upServerInfo.getServerId());
        upProcessDo.setServerName(upServerInfo.getServerName());
        upProcessDo.setProjectName(upServerInfo.getProjectName());
        upProcessDo.setIp(upServerInfo.getMachineInfo().getIp());
        upProcessDo.setServerPort(upServerInfo.getServerPort());
        upProcessDo.setTaskId(upProcess.getTaskId());
        // A missing database type is stored as an empty string, not null.
        upProcessDo.setDbtype(dbtype == null ? "" : dbtype.orgindbType());
        upProcessDo.setInMonitorMaster(upProcess.getInMonitorMaster());
        // The status is stored as its code, the same form updateProcessStatus writes.
        upProcessDo.setProcessStatus(upProcess.getProcessStatus().getCode());
        upProcessDo.setCreateTime(upProcess.getCreateTime());
        // For codes A and B this stores "A,B"; a code that itself holds a comma would later be
        // split into separate codes by judgePacakgeIsUpgraded.
        upProcessDo.setPgCodes(String.join(",", upProcess.getPgCodes()));
        upProcessDo.setSourceJars(upProcess.getSourceJars());
        upProcessDo.setTargetJars(upProcess.getTargetJars());
        return upProcessDo;
    }
}
