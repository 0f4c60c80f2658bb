package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.Status;

/**
 * Upgrade tasks in EM, listed by user, status or server name. A cancel call or a skip-SQL flag
 * changes an existing task by id.
 */
@Component
public interface UpTaskRepository {
    /**
     * 获取尚未删除的任务列表
     * @param userId
     * @return
     * @throws Exception
     */
    List<UpTask> getListInEm(String userId) throws Exception;
    boolean insertOrUpdateInEm(UpTask upTask) throws Exception;
    void cancelTaskInEm(String id);

    /**
     * 根据任务ID和ip更新任务对不需要升级数据库服务器的标识
     * @param id
     * @param ip
     */
    void setDontExecuteSqlInEm(String id, String ip) throws Exception;

    /**
     * 获取文件列表上次更新时间
     * @return
     */
    String getLastUpdateTime4FileChange() throws Exception;

    /**
     * 获取任务列表
     * @param status
     * @return
     */
    List<UpTask> getListByStatusInEm(Status status) throws Exception;

    /**
     * 根据服务器名获取任务列表
     * @param serverName
     * @return
     */
    List<UpTask> getListByServerNameInEm(String serverName) throws Exception;
    /**
     * Returns task ids only, not full UpTask objects.
     */
    List<String> getSuccessTaskIds() throws Exception;
}
