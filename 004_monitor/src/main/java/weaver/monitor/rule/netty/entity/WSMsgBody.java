/*
 * Carries one progress message for an upgrade task to a websocket page: task and batch numbers, a
 * percentage, a time-stamped content line, an HTML progress sentence and the server it concerns.
 * Server fields come from an UpServerInfo through the one-argument constructor or addServerInfo,
 * and should be set before change, because change builds the content prefix and the progress
 * sentence from serverName, ip and port. The task constructor and both change overloads read live
 * progress from TaskManager, and the five-argument change also pushes the caller's index and total
 * back into the first known task. Both change overloads are synchronized on the body, so
 * concurrent updates to one body do not interleave.
 */
package weaver.monitor.rule.netty.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.util.Util;

public class WSMsgBody {
    //任务id
    private String taskId = "";
    //当前总体进度
    private float percent;
    //当前操作所在批次
    private int currentBatch;
    //总批次
    private int totalBatch;
    //当前总体进度文本信息
    private String currentUpgradeProcess = "";
    //当前进度文本信息，主要是记录过程信息
    private String currentProcess;
    //当前操作描述
    private String currentOperation;
    //当前操作内容
    private String currentContent;
    //总数量
    private int total;
    //到达位置
    private int index;
    //服务id
    private String serverId;
    //服务器名称
    private String serverName;
    //ip
    private String ip;
    //端口
    private String port;

    //互斥锁扩展，父级的服务信息msg
    private String mainInfoMsg;
    //是否是仅仅只记录日志，默认false，msg记录debug
    private boolean justLog;

    public WSMsgBody() {
    }

    //带有main info的服务
    public WSMsgBody(UpServerInfo serverInfo) {
        // A null serverInfo leaves every server field null, so later messages use the form without
        // a server name.
        if (serverInfo != null) {
            this.serverId = serverInfo.getServerId();
            this.serverName = Util.null2String(serverInfo.getServerName());
            this.ip = Util.null2String(serverInfo.getMachineInfo().getIp());
            this.port = Util.null2String(serverInfo.getServerPort());
            // mainInfoMsg is copied so WebSocketUtil.sendMongodbExecMsg can put the parent
            // server's text in front of each logged line.
            this.mainInfoMsg = Util.null2String(serverInfo.getMainInfoMsg());
        }
    }

    //wssend partner 专用
    public WSMsgBody(String taskId, String currentContent) {
        // The task must be registered with TaskManager under taskId; the handler checks
        // getAllTaskId before it calls this constructor.
        UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
        Date currentDate = new Date();
        // The time stamp is hours, minutes, seconds and milliseconds, and it prefixes the content
        // line.
        String timeStamp = new SimpleDateFormat("HH:mm:ss SSS").format(currentDate);
        this.total = upTask.getTotal();
        this.index = upTask.getCurrentIndex();
        this.currentBatch = upTask.getCurrentBatch();
        this.currentOperation = upTask.getCurrentOperation();
        this.currentProcess = currentOperation;
        // totalBatch is the number of entries in the task's selected server id list, not a stored
        // count.
        this.totalBatch = upTask.getSelectedServerIdsList().size();
        this.taskId = taskId;
        if (upTask.getTotal() > 0) {
            // The task's base percent is added to a share that grows with the number of finished
            // servers. With total 4, percentBase 20, currentIndex 2 and percent 10, and
            // floatDivide giving 0.25, the result is 0.25 × 20 × 2 + 10 = 20. The total > 0 guard
            // avoids a division by zero; when it fails, percent is 0.
            this.percent = MathUtil.floatDivide(1, upTask.getTotal()) * upTask.getPercentBase() * upTask.getCurrentIndex() + upTask.getPercent();
        } else {
            this.percent = 0.0f;
        }
        // serverName has not been set yet in this constructor, so the prefix depends only on
        // whatever serverName holds at this point.
        if (Util.isBlank(this.serverName)) {
            this.currentContent = timeStamp + "> " + currentContent;
        } else {
            this.currentContent = timeStamp + " " + this.serverName + "> " + currentContent;
        }
        // The progress sentence is HTML for the page, with the total and done counts highlighted
        // in spans.
        this.currentUpgradeProcess = upTask.getCurrentOperation() + "，共需操作服务<span style='color:#5D9CEC'>" + total + "</span>个，当前已完成<span style='color:#5D9CEC'>" + index + "</span>个";
    }

    //追加服务信息
    public WSMsgBody addServerInfo(UpServerInfo serverInfo) {
        // Does the same copying as the one-argument constructor, but on an existing body. It
        // returns this so calls can chain, as the handler does before calling change.
        if (serverInfo != null) {
            this.serverId = serverInfo.getServerId();
            this.serverName = Util.null2String(serverInfo.getServerName());
            this.ip = Util.null2String(serverInfo.getMachineInfo().getIp());
            this.port = Util.null2String(serverInfo.getServerPort());
            this.mainInfoMsg = Util.null2String(serverInfo.getMainInfoMsg());
        }
        return this;
    }

    //总数量已知
    public synchronized WSMsgBody change(String currentOperation, String currentContent, Float percent, Integer index, Integer total) {
        Date currentDate = new Date();
        this.currentOperation = currentOperation;
        String timeStamp = new SimpleDateFormat("HH:mm:ss SSS").format(currentDate);
        if (Util.isBlank(this.serverName)) {
            this.currentContent = timeStamp + "> " + currentContent;
        } else {
            this.currentContent = timeStamp + " " + this.serverName + "> " + currentContent;
        }
        this.percent = percent == null ? 0 : percent;
        this.index = index == null ? -1 : index;
        this.total = total == null ? -1 : total;

        //取全部任务中的第一个任务
        Set<UpTask> upTaskSet = TaskManager.getAllTask();
        // Batch numbers come from the first task in a copy of TaskManager's set, in whatever order
        // that set iterates. When there are no tasks, both batch fields keep their previous
        // values.
        if (!Util.isEmpty(upTaskSet)) {
            UpTask upTask = new ArrayList<>(upTaskSet).get(0);
            this.currentBatch = upTask.getCurrentBatch();
            this.totalBatch = upTask.getSelectedServerIdsList().size();
            // Only real counts are pushed into the task. A -1 from a null argument, or a 0, skips
            // changeProcess, so the task's own progress is left alone.
            if (this.index > 0 && this.total > 0) {
                upTask.changeProcess(this.percent, this.index, this.total);
            }
        }

        // With a task id, the sentence shows the task's own total and index; these override the
        // local parameters but not the fields. Without a task id but with a server, the sentence
        // shows the server being worked on. With neither, currentUpgradeProcess keeps its previous
        // text.
        if (!Util.isBlank(taskId)) {
            UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
            if (upTask != null) {
                total = upTask.getTotal();
                index = upTask.getCurrentIndex();
            }
            this.currentUpgradeProcess = currentOperation + "，共需操作服务<span style='color:#5D9CEC'>" + total + "</span>个，当前已完成<span style='color:#5D9CEC'>" + index + "</span>个";
        } else if (!Util.isBlank(this.serverName)) {
            this.currentUpgradeProcess = currentOperation + "，共需操作服务<span style='color:#5D9CEC'>" + total + "</span>个，当前正在操作第<span style='color:#5D9CEC;font-size'>" + index + "</span>个，当前服务：<span style='color:#5D9CEC'>" + this.serverName + "/" + this.ip + ":" + this.port + "</span>";
        }
        this.currentProcess = this.currentOperation;
        return this;
    }

    //升级操作单一，无进程信息
    public synchronized WSMsgBody change(String currentOperation, String currentContent) {
        Date currentDate = new Date();
        this.currentOperation = currentOperation;
        this.currentProcess = this.currentOperation;
        String timeStamp = new SimpleDateFormat("HH:mm:ss SSS").format(currentDate);
        if (Util.isBlank(this.serverName)) {
            this.currentContent = timeStamp + "> " + currentContent;
        } else {
            this.currentContent = timeStamp + " " + this.serverName + "> " + currentContent;
        }
        if (!Util.isBlank(taskId)) {
            UpTask upTask = TaskManager.getInstance().getUpTaskByTaskId(taskId);
            if (upTask != null) {
                this.total = upTask.getTotal();
                this.index = upTask.getCurrentIndex();
                if (upTask.getTotal() > 0) {
                    this.percent = MathUtil.floatDivide(1, upTask.getTotal()) * upTask.getPercentBase() * upTask.getCurrentIndex() + upTask.getPercent();
                }
            }
            // If the task lookup returned null, the total and index in this sentence are the
            // body's existing field values.
            this.currentUpgradeProcess = currentOperation + "，共需操作服务<span style='color:#5D9CEC'>" + total + "</span>个，当前已完成<span style='color:#5D9CEC'>" + index + "</span>个";
        } else if (!Util.isBlank(this.serverName)) {
            this.currentUpgradeProcess = currentOperation + "，共需操作服务<span style='color:#5D9CEC'>" + total + "</span>个，当前正在操作第<span style='color:#5D9CEC'>" + index + "</span>个，当前服务：<span style='color:#5D9CEC'>" + this.serverName + "/" + this.ip + ":" + this.port + "</span>";
        }
        return this;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCurrentBatch() {
        return currentBatch;
    }

    public void setCurrentBatch(int currentBatch) {
        this.currentBatch = currentBatch;
    }

    public int getTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(int totalBatch) {
        this.totalBatch = totalBatch;
    }

    public String getCurrentUpgradeProcess() {
        return currentUpgradeProcess;
    }

    public void setCurrentUpgradeProcess(String currentUpgradeProcess) {
        this.currentUpgradeProcess = currentUpgradeProcess;
    }

    public String getCurrentContent() {
        return currentContent;
    }

    public void setCurrentContent(String currentContent) {
        this.currentContent = currentContent;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMainInfoMsg() {
        return mainInfoMsg;
    }

    public void setMainInfoMsg(String mainInfoMsg) {
        this.mainInfoMsg = mainInfoMsg;
    }

    public boolean getJustLog() {
        return justLog;
    }

    public void setJustLog(boolean justLog) {
        this.justLog = justLog;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getCurrentOperation() {
        return currentOperation;
    }

    public void setCurrentOperation(String currentOperation) {
        this.currentOperation = currentOperation;
    }

    public String getCurrentProcess() {
        return currentProcess;
    }

    public void setCurrentProcess(String currentProcess) {
        this.currentProcess = currentProcess;
    }
}
