/*
 * Holds one system-log alert record: which alert option fired (optionId), on which machine, the
 * captured log text and its timestamps. Instances come from either constructor or from the nested
 * Builder. The Builder's build() copies its collected values into a new event through the ordinary
 * setters. No field is checked anywhere, so any of them may be null, and the Date fields keep the
 * very objects passed in.
 */
package weaver.monitor.robot.server.entity.system.event;

import java.util.Date;

/**
 * @description: 系统日志告警
 **/
public class SystemLogEvent {
    /**
     * 主键ID
     */
    private String id;

    /**
     * 告警项ID --> SystemLogEventOption
     */
    private String optionId;

    /**
     * 机器ID
     */
    private String machineId;

    /**
     * 异常日志详情
     */
    private String logDetail;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * No-argument form leaves every field null; callers fill them in afterwards through the
     * setters.
     */
    public SystemLogEvent() {
    }

    /**
     * Assigns all six fields directly in declared order; null for any argument is accepted as is.
     */
    public SystemLogEvent(String id, String optionId, String machineId, String logDetail, Date updateTime, Date createTime) {
        this.id = id;
        this.optionId = optionId;
        this.machineId = machineId;
        this.logDetail = logDetail;
        this.updateTime = updateTime;
        this.createTime = createTime;
    }

    /**
     * Entry point for fluent construction, e.g.
     * SystemLogEvent.builder().optionId(o).machineId(m).logDetail(text).build().
     */
    public static Builder builder(){
        return new Builder();
    }

    /**
     * Private, so only Builder.build() reaches it; each value goes through its setter, so setter
     * behaviour also applies to built objects.
     */
    private SystemLogEvent(Builder builder) {
        setId(builder.id);
        setOptionId(builder.optionId);
        setMachineId(builder.machineId);
        setLogDetail(builder.logDetail);
        setUpdateTime(builder.updateTime);
        setCreateTime(builder.createTime);
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getLogDetail() {
        return logDetail;
    }

    public void setLogDetail(String logDetail) {
        this.logDetail = logDetail;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }


    /**
     * Builder fields start null and stay null unless their method is called; each method returns
     * this for chaining, and calling one twice keeps the last value.
     */
    public static final class Builder {
        private String id;
        private String optionId;
        private String machineId;
        private String logDetail;
        private Date updateTime;
        private Date createTime;

        /**
         * Private constructor means builders come only from SystemLogEvent.builder() or the static
         * Builder.builder() below, which do the same thing.
         */
        private Builder() {
        }

        public static Builder builder(){
            return new Builder();
        }

        public Builder id(String val) {
            id = val;
            return this;
        }

        public Builder optionId(String val) {
            optionId = val;
            return this;
        }

        public Builder machineId(String val) {
            machineId = val;
            return this;
        }

        public Builder logDetail(String val) {
            logDetail = val;
            return this;
        }

        public Builder updateTime(Date val) {
            updateTime = val;
            return this;
        }

        public Builder createTime(Date val) {
            createTime = val;
            return this;
        }

        /**
         * May be called more than once; each call yields a separate event holding the builder's
         * current values.
         */
        public SystemLogEvent build() {
            return new SystemLogEvent(this);
        }
    }
}
