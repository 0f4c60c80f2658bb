/*
 * Contract for queued relation tasks, sharing one Spring-provided JdbcTemplate.
 */
package weaver.monitor.rule.common.relation;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.util.SpringContextUtil;

public interface RelationTask {

    // 获得JdbcTemplate实例
    JdbcTemplate JDBC_TEMPLATE = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * A ClearServerInfoException thrown here makes the consumer discard all queued tasks.
     */
    void parseOp() throws ServerInfoManager.ClearServerInfoException;
}
