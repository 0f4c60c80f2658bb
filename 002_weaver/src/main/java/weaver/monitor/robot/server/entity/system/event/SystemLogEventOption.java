/*
 * Describes one configurable system-log alert rule: its name and description, the log file path to
 * watch, the keywords to catch, an enable flag and timestamps. SystemLogEvent records refer back
 * to a rule through its id. Values are set through the full constructor, the setters or the nested
 * Builder, whose build() copies every collected field through the setters. The path and keyword
 * strings are stored exactly as given, with no parsing or validation here.
 */
package weaver.monitor.robot.server.entity.system.event;

import java.util.Date;

/**
 * @description: 系统日志告警选项
 **/
public class SystemLogEventOption {
    /**
     * 主键ID
     */
    private String id;
    /**
     * 告警名称
     */
    private String eventName;

    /**
     * 告警描述
     */
    private String eventDesc;

    /**
     * 日志文件路径
     */
    private String systemLogPath;

    /**
     * 捕获关键字
     */
    private String catchKeywords;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 是否生效 0 禁用 1 生效
     */
    private Integer enable;

    /**
     * No-argument form leaves every field null, including enable, so a fresh instance carries
     * neither 0 nor 1 until set.
     */
    public SystemLogEventOption() {
    }

    /**
     * Assigns all eight fields directly; any argument may be null.
     */
    public SystemLogEventOption(String id, String eventName, String eventDesc, String systemLogPath, String catchKeywords, Date updateTime, Date createTime, Integer enable) {
        this.id = id;
        this.eventName = eventName;
        this.eventDesc = eventDesc;
        this.systemLogPath = systemLogPath;
        this.catchKeywords = catchKeywords;
        this.updateTime = updateTime;
        this.createTime = createTime;
        this.enable = enable;
    }

    /**
     * Private, reached only from Builder.build(); routing every value through its setter keeps
     * built objects consistent with setter behaviour.
     */
    private SystemLogEventOption(Builder builder) {
        setId(builder.id);
        setEventName(builder.eventName);
        setEventDesc(builder.eventDesc);
        setSystemLogPath(builder.systemLogPath);
        setCatchKeywords(builder.catchKeywords);
        setUpdateTime(builder.updateTime);
        setCreateTime(builder.createTime);
        setEnable(builder.enable);
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

    public String getSystemLogPath() {
        return systemLogPath;
    }

    public void setSystemLogPath(String systemLogPath) {
        this.systemLogPath = systemLogPath;
    }

    public String getCatchKeywords() {
        return catchKeywords;
    }

    public void setCatchKeywords(String catchKeywords) {
        this.catchKeywords = catchKeywords;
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
     * Integer rather than int, so callers reading the flag must allow for null as well as the
     * documented 0 and 1.
     */
    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    /**
     * Unlike SystemLogEvent.Builder, this one has an implicit public constructor and no factory
     * method, so it is created with new SystemLogEventOption.Builder().
     */
    public static final class Builder {
        private String id;
        private String eventName;
        private String eventDesc;
        private String systemLogPath;
        private String catchKeywords;
        private Date updateTime;
        private Date createTime;
        private Integer enable;

        /**
         * Each builder method stores its argument and returns this; unset fields remain null in
         * the built object.
         */
        public  Builder id(String val) {
            id = val;
            return this;
        }

        public Builder eventName(String val) {
            eventName = val;
            return this;
        }

        public Builder eventDesc(String val) {
            eventDesc = val;
            return this;
        }

        public Builder systemLogPath(String val) {
            systemLogPath = val;
            return this;
        }

        public Builder catchKeywords(String val) {
            catchKeywords = val;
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
         * Any Integer is accepted, with no restriction to 0 or 1.
         */
        public Builder enable(Integer val) {
            enable = val;
            return this;
        }

        /**
         * Each call produces a new independent option from the builder's current values, so one
         * builder can yield several options.
         */
        public SystemLogEventOption build() {
            return new SystemLogEventOption(this);
        }
    }
}
