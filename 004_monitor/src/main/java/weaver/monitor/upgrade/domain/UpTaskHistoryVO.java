/*
 * Holds one upgrade task's history row as display strings, plus nested lists of per-server
 * progress rows and operation buttons, and builds the table header definitions used to render
 * them. The static getColoums methods on the outer class and on UpProcessVO each build a new
 * fastjson array of column objects with title, dataIndex and width keys. Each dataIndex equals a
 * field name of the matching row class, so a row's values line up with its column. TaskStatusEnum
 * maps integer status codes to display text. No state is shared between instances, and the header
 * arrays are rebuilt on every call.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class UpTaskHistoryVO {

    private String taskId;   //任务号
    private String currentStepDesc;   //当前步骤描述
    private String pgLables;  //升级包号
    private String pgNames; //升级包名
    private String pgTypes; //升级包类型
    private String containerType; //升级类型
    private String batchInfo; //批次信息
    private String createTime;  //创建时间
    private String taskStatus;  //任务状态说明
    private String upgradeToolVersion;   //升级工具版本

    private String upPolicy; //升级策略
    private String emonitorVersion; //运维版本号

    /**
     * Button descriptors for the row; the "操作" header column points at this field through its
     * dataIndex "operation".
     */
    private List<UpTaskBtn> operation; // 操作按钮

    /**
     * Per-server progress rows for this task, described by the column set that
     * UpProcessVO.getColoums builds.
     */
    private List<UpProcessVO> upProcessVoDetail; //升级进度
    /**
     * Header definitions for the nested progress table; nothing in this class fills it, so it
     * stays null until a caller sets it.
     */
    private JSONArray upProcessVoDetailColoums;

    /**
     * 表头
     */
    public static JSONArray getColoums() {
        // Columns appear in the order they are appended here. emonitorVersion, upProcessVoDetail
        // and upProcessVoDetailColoums get no column, so they travel with the row without a header
        // of their own. Widths are percentage strings passed through unchanged.
        JSONArray coloums = new JSONArray();
        addColoum("任务号", "taskId", "20%", coloums);
        addColoum("升级包号", "pgLables", "8%", coloums);
        addColoum("升级包名", "pgNames", "18%", coloums);
        addColoum("升级包类型", "pgTypes", "5%", coloums);
        addColoum("升级类型", "containerType", "10%", coloums);
        addColoum("升级工具版本", "upgradeToolVersion", "8%", coloums);
        addColoum("批次信息", "batchInfo", "10%", coloums);
        addColoum("升级策略", "upPolicy", "5%", coloums);
        addColoum("当前步骤", "currentStepDesc", "9%", coloums);
        addColoum("创建时间", "createTime", "5%", coloums);
        addColoum("任务状态", "taskStatus", "10%", coloums);
        addColoum("操作", "operation", "20%", coloums);
        return coloums;
    }

    /**
     * Builds one column object and appends it, so the call order decides the column order. Being
     * private and static, it is also reachable from the nested UpProcessVO.getColoums.
     */
    private static void addColoum(String columnName, String columnField, String width, JSONArray coloums) {
        JSONObject json = new JSONObject();
        json.put("title", columnName);
        json.put("dataIndex", columnField);
        json.put("width", width);
        coloums.add(json);
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getCurrentStepDesc() {
        return currentStepDesc;
    }

    public void setCurrentStepDesc(String currentStepDesc) {
        this.currentStepDesc = currentStepDesc;
    }

    public String getPgLables() {
        return pgLables;
    }

    public void setPgLables(String pgLables) {
        this.pgLables = pgLables;
    }

    public String getPgNames() {
        return pgNames;
    }

    public void setPgNames(String pgNames) {
        this.pgNames = pgNames;
    }

    public String getPgTypes() {
        return pgTypes;
    }

    public void setPgTypes(String pgTypes) {
        this.pgTypes = pgTypes;
    }

    public String getBatchInfo() {
        return batchInfo;
    }

    public void setBatchInfo(String batchInfo) {
        this.batchInfo = batchInfo;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getUpgradeToolVersion() {
        return upgradeToolVersion;
    }

    public void setUpgradeToolVersion(String upgradeToolVersion) {
        this.upgradeToolVersion = upgradeToolVersion;
    }

    public String getEmonitorVersion() {
        return emonitorVersion;
    }

    public void setEmonitorVersion(String emonitorVersion) {
        this.emonitorVersion = emonitorVersion;
    }

    public String getUpPolicy() {
        return upPolicy;
    }

    public void setUpPolicy(String upPolicy) {
        this.upPolicy = upPolicy;
    }

    public List<UpTaskBtn> getOperation() {
        return operation;
    }

    public void setOperation(List<UpTaskBtn> operation) {
        this.operation = operation;
    }

    public List<UpProcessVO> getUpProcessVoDetail() {
        return upProcessVoDetail;
    }

    public void setUpProcessVoDetail(List<UpProcessVO> upProcessVoDetail) {
        this.upProcessVoDetail = upProcessVoDetail;
    }

    public JSONArray getUpProcessVoDetailColoums() {
        return upProcessVoDetailColoums;
    }

    public void setUpProcessVoDetailColoums(JSONArray upProcessVoDetailColoums) {
        this.upProcessVoDetailColoums = upProcessVoDetailColoums;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public static class UpProcessVO {

        private String serverId;
        private String serverName;
        private String ip;
        private String taskId;
        private String processStatus;

        /**
         * Builds the header for the nested progress table in the same shape as the outer header.
         * The four widths add up to 100%, and the serverId column shows the raw field name as its
         * title.
         */
        public static JSONArray getColoums() {
            JSONArray coloums = new JSONArray();
            addColoum("serverId", "serverId", "20%", coloums);
            addColoum("服务名", "serverName", "30%", coloums);
            addColoum("ip", "ip", "25%", coloums);
            addColoum("升级状态", "processStatus", "25%", coloums);

            return coloums;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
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

        public String getProcessStatus() {
            return processStatus;
        }

        public void setProcessStatus(String processStatus) {
            this.processStatus = processStatus;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }
    }


    /**
     * Each constant pairs display text with the integer code used for lookup. The codes run from
     * -1 to 3, with CLOSED as the only negative one.
     */
    public enum TaskStatusEnum {
        //"已关闭"==-1，"未升级"=0，"升级中"=1,"升级完成"==2，"已取消"==3,
        CLOSED("已关闭", -1), NOT_UPGRADE("未升级", 0), UPGRADEING("升级中...", 1), FINISH("升级完成", 2), CANCELED("已取消", 3);

        private String info;
        private int code;

        public int getCode() {
            return this.code;
        }

        public String getInfo() {
            return this.info;
        }

        /**
         * Takes the display text first and the code second, matching the order in the constant
         * list above.
         */
        TaskStatusEnum(String info, int code) {
            this.code = code;
            this.info = info;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose code matches.
         * For example, parse(2) gives FINISH and parse(-1) gives CLOSED, while any code outside
         * -1..3, such as 5, falls through to null. Callers must check for null before calling
         * getInfo or getCode.
         */
        public static TaskStatusEnum parse(int code) {
            for (TaskStatusEnum taskStatusEnum : TaskStatusEnum.values()) {
                if (taskStatusEnum.getCode() == code) {
                    return taskStatusEnum;
                }
            }
            return null;
        }

    }

    /**
     * Describes one operation button: its title, a message, a url and a flag. A list of these goes
     * into the outer operation field.
     */
    public static class UpTaskBtn {

        private String title;
        private String message;
        private String url;
        private boolean downFlag;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean getDownFlag() {
            return downFlag;
        }

        public void setDownFlag(boolean downFlag) {
            this.downFlag = downFlag;
        }
    }

}
