package weaver.monitor.upgrade.infrastructure.dataobject;

/**
 * @description: sql执行日志记录表
 */
public class UpSqlExecuteLogDo {
}
