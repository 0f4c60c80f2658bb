/*
 * Groups a monitor's ids, names, type and two string flags as private fields, with no accessors or
 * constructors declared.
 */
package weaver.monitor.rule.common.entity;

/**
 * 监控信息
 */
public class MonitorInfo {
        private String id;
        private String machineId;       //机器id
        private String monitorName;     //监控名字
        private String showName;        //界面中显示的名字
        private String monitorType;     //监控类型
        private String clientId;
        private String isMasterNode;
        private String enable;

    }
