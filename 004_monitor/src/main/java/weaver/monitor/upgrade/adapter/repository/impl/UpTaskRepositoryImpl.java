/*
 * Converts upgrade tasks between the domain UpTask and the stored UpTaskDo row, and passes task
 * queries and writes to an UpTaskMapper held by this repository. Each task list is built by
 * running buildEntity on the mapper's rows, and insertOrUpdateInEm writes the row produced by
 * buildDo. getListByServerNameInEm first gets task ids from an UpProcessRepositoryImpl, then loads
 * each id from the mapper. The mapper instance is the only state the methods share.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.Status;
import weaver.monitor.upgrade.entity.UpPolicyEnum;
import weaver.monitor.upgrade.infrastructure.dataobject.UpTaskDo;
import weaver.monitor.upgrade.infrastructure.mapper.UpTaskMapper;
import weaver.monitor.util.Util;

@Component
public class UpTaskRepositoryImpl implements UpTaskRepository {

    /**
     * The mapper is created here rather than injected, so every call on this repository goes
     * through this one instance.
     */
    UpTaskMapper upTaskMapper = new UpTaskMapper();

    @Override
    public List<UpTask> getListInEm(String taskId) throws Exception {
        List<UpTaskDo> list = upTaskMapper.getListInEm(taskId);
        List<UpTask> taskList = new ArrayList<>();
        for (UpTaskDo d : list){
            taskList.add(buildEntity(d));
        }
        return taskList;
    }

    @Override
    public boolean insertOrUpdateInEm(UpTask UpTask) throws Exception {
        UpTaskDo d = buildDo(UpTask);
        return upTaskMapper.insertOrUpdateInEm(d);
    }

    @Override
    public List<UpTask> getListByStatusInEm(Status status) throws Exception {
        // If no rows match, this method returns null, not an empty list, so callers must check for
        // null. getListByServerNameInEm returns an empty list in the same situation.
        List<UpTaskDo> dlist = upTaskMapper.queryByStatusInEm(status.getKey());
        if (!Util.isEmpty(dlist)){
            List<UpTask> list = new ArrayList<UpTask>();
            for (UpTaskDo d : dlist) {
                list.add(buildEntity(d));
            }
            return list;
        }
        return null;
    }

    @Override
    public List<UpTask> getListByServerNameInEm(String serverName) throws Exception {
        // A new process repository is built on each call to turn the server name into the ids of
        // its tasks.
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        List<String> taskIds = upProcessRepository.getTaskIdsByServerName(serverName);
        if (Util.isEmpty(taskIds)){
           return Collections.emptyList();
        }

        List<UpTask> resList = new ArrayList<>();
        // The HashSet removes repeated ids, so a task listed several times for the server is
        // loaded only once. Results come in hash order, not in the order of taskIds.
        for (String taskId : new HashSet<>(taskIds)){
            List<UpTaskDo> doList = upTaskMapper.getListInEm(taskId);
            if (!Util.isEmpty(doList)){
                for (UpTaskDo d : doList) {
                    resList.add(buildEntity(d));
                }
            }
        }
        return resList;
    }

    @Override
    public List<String> getSuccessTaskIds() throws Exception {
        return upTaskMapper.querySucceedTaskIds();
    }

    @Override
    public void cancelTaskInEm(String taskId) {
        upTaskMapper.cancelTask(taskId);
    }

    @Override
    public String getLastUpdateTime4FileChange() throws Exception {
        // These are the statuses of the early setup stages. The first row from getAllInEm whose
        // status is not among them supplies the time.
        List<String> list = new ArrayList<>();
        list.add(Status.CREATE_TASK.getKey());
        list.add(Status.START_UPGRADE.getKey());
        list.add(Status.UPLOAD_PACKAGE.getKey());
        list.add(Status.VERIFY_CHECKCODE.getKey());
        list.add(Status.SELECT_SERVERS.getKey());

        List<UpTaskDo> doList = upTaskMapper.getAllInEm();
        // The result depends on the order in which getAllInEm returns rows. The method returns
        // null when there are no rows or every row is still in a setup stage.
        for (UpTaskDo upTaskDo : doList) {
            if (!list.contains(upTaskDo.getStatus())){
                return upTaskDo.getUpdateTime();
            }
        }
        return null;
    }

    @Override
    public void setDontExecuteSqlInEm(String dontExecuteSql, String taskId) throws Exception {
        upTaskMapper.dontExecuteSql(dontExecuteSql,taskId);
    }

    /**
     * The id is not set, and the package list is reduced to its codes, so only those fields are
     * lost on the way to the row.
     */
    public UpTaskDo buildDo(UpTask u) {
        UpTaskDo UpTaskDo = new UpTaskDo();
        UpTaskDo.setTaskId(u.getTaskId());
        UpTaskDo.setIp(u.getIp());
        UpTaskDo.setUpgradeType(u.getContainerType().getKey());
        UpTaskDo.setStatus(u.getStatus().getKey());
        UpTaskDo.setCurrentBatch(u.getCurrentBatch());
        UpTaskDo.setTotalBatch(u.getTotalBatch());
        UpTaskDo.setCurrentIndex(u.getCurrentIndex());
        UpTaskDo.setTotal(u.getTotal());
        UpTaskDo.setPercent(u.getPercent());
        UpTaskDo.setDontExecuteSql(u.getDontExecuteSql());
        UpTaskDo.setCreateTime(u.getCreateTime());
        UpTaskDo.setUpdateTime(u.getUpdateTime());
        // Stored as 1 or 0. buildEntity reads it back with ==1, so any other stored value becomes
        // false.
        UpTaskDo.setCanceled(u.getCanceled() ? 1 : 0);
        // A missing policy is stored as an empty string, not null.
        UpTaskDo.setUpPolicy(u.getUpPolicy()==null?"":u.getUpPolicy().getKey());
        UpTaskDo.setEmonitorVersion(u.getEmonitorVersion());
        UpTaskDo.setUpgradeToolVersion(u.getUpgradeToolVersion());
        UpTaskDo.setCrmId(u.getCrmId());
        // The package codes are joined with commas, so packages with codes A and B are stored as
        // "A,B".
        List<String> pgcodes = u.getUpgradePackages().stream().map(UpPackageFile::getPgCode).collect(Collectors.toList());
        UpTaskDo.setPgCodes(String.join(",", pgcodes));
        UpTaskDo.setIsPreUpgrade(u.getIsPreUpgrade());
        return UpTaskDo;
    }

    public UpTask buildEntity(UpTaskDo d) {
        // Stored string keys are turned back into enums through keyOf. The pgCodes string is not
        // read back, so the rebuilt task gets no upgrade packages from this builder.
        return UpTask.Builder().
                id(d.getId()).
                taskId(d.getTaskId()).
                ip(d.getIp()).
                containerType(ContainerTypeEnum.keyOf(d.getUpgradeType())).
                status(Status.keyOf(d.getStatus())).
                currentBatch(d.getCurrentBatch()).
                totalBatch(d.getTotalBatch()).
                currentIndex(d.getCurrentIndex()).
                total(d.getTotal()).
                percent(d.getPercent()).
                dontExecuteSql(d.getDontExecuteSql()).
                createTime(d.getCreateTime()).
                updateTime(d.getUpdateTime()).
                canceled(d.getCanceled()==1).
                upPolicy(UpPolicyEnum.keyOf(d.getUpPolicy())).
                isPreUpgrade(d.getIsPreUpgrade()).
                emonitorVersion(d.getEmonitorVersion()).
                upgradeToolVersion(d.getUpgradeToolVersion()).
                crmId(d.getCrmId()).
                build();
    }
}
