package weaver.monitor.rule.common.mysql;

public class MysqlUtil {
}
