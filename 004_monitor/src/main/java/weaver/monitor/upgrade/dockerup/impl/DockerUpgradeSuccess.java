/*
 * Finishes a Docker upgrade: only stopUpgrade and upgradeSuccess do any work, and every other step
 * returns null in this state. upgradeSuccess reads the taskId request attribute and finds the
 * in-memory task through the inherited taskManager. It then writes each server's final process
 * status to the repository and removes the task through the TaskManager singleton. The response
 * reports success only when that removal returns status 1.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.adapter.repository.impl.UpProcessRepositoryImpl;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpProcessRepository;
import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

public class DockerUpgradeSuccess extends DockerState {

    private static Logger logger = LogManager.getLogger(DockerUpgradeSuccess.class);

    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        // The result of the removal is not checked, so stopping in this state always answers with
        // the success message.
        TaskManager.getInstance().removeUpTask(request);
        return successed("升级成功!");
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        // The repository is created before the taskId check but is only used inside the loop
        // below.
        UpProcessRepository upProcessRepository = new UpProcessRepositoryImpl();
        if (Util.isBlank(taskId)) {
            return failed("未找到要升级的任务!");
        }
        // A null task means the in-memory task is gone, for example after it was removed, so
        // nothing can be finalised.
        UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
        if (upTask == null) {
            return failed("后台未找到本次升级的进程,请重新升级!");
        }
        // This runs as soon as the task is found and before any status is written, so it happens
        // even if every later update fails.
        taskManager.deleteReconnectUpgradeCode();

        // The in-memory status of each server process maps to the stored one: NOT_UPGRADE leaves
        // the row untouched, UPGRADE_FAILED is written as failed, and any other status is written
        // as FINISH. For example, three servers with NOT_UPGRADE, UPGRADE_FAILED and an
        // in-progress status produce no write, one failed write and one FINISH write.
        for (UpProcess upProcess : upTask.getUpProcessMap().values()) {
            try {
                // 若未升级,不做任何更新
                if (upProcess.getProcessStatus() == UpProcess.ProcessStatusEnum.NOT_UPGRADE) {
                    continue;
                }
                // 若升级失败,则更新状态为升级失败,而非总是更新为升级成功
                if (upProcess.getProcessStatus() == UpProcess.ProcessStatusEnum.UPGRADE_FAILED) {
                    upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(), taskId, UpProcess.ProcessStatusEnum.UPGRADE_FAILED);
                    continue;
                }
                //其余状态叠为完成
                upProcessRepository.updateProcessStatus(upProcess.getUpServerInfo().getServerId(), taskId, UpProcess.ProcessStatusEnum.FINISH);
            } catch (Exception e) {
                // Each process is caught on its own, so one failed update does not stop the
                // remaining servers from being written.
                e.printStackTrace();
                logger.error("", e);
            }
        }
        // Removal is looked up from the request, not from the taskId above, and its status field
        // decides which message is returned.
        JSONObject resJson = TaskManager.getInstance().removeUpTask(request);
        if (resJson.getIntValue("status") == 1) {
            uplogger.info("############################升级进程已关闭" + taskId + "############################");
            return successed("升级成功!");
        }
        // By this point the statuses are already stored, so this failure only means the task is
        // still held in memory.
        return failed("升级成功,升级进程未移除！");
    }
}
