package weaver.monitor.upgrade.domain.repository;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.UpProcess;

/**
 * Per-server progress of upgrade tasks in EM. A progress entry is addressed by task id plus server
 * IP.
 */
@Component
public interface UpProcessRepository {
    boolean insertOrUpdateInEm(UpProcess upProcess) throws Exception;

    /**
     * 根据任务ID判断升级包是否全部升级
     * @param taskId
     * @param pgCodes
     * @return
     */
    boolean judgeAllPackageIsUpgraded(String taskId, Set<String> pgCodes);

    /**
     * 根据任务ID和IP更新进度的状态
     * @param taskId
     * @param ip
     * @param status
     */
    boolean updateProcessStatus(String taskId, String ip, UpProcess.ProcessStatusEnum status) throws Exception;

    /**
     * 根据服务器名获取任务ID
     * @param serverName
     * @return
     */
    List<String> getTaskIdsByServerName(String serverName) throws Exception;
}
