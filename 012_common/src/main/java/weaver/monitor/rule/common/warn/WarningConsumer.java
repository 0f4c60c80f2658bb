/*
 * Supplies shared dependencies to warning consumers: a warn-type logger, mappers fetched from the
 * Spring context, the message sender singleton and the database service.
 */
package weaver.monitor.rule.common.warn;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.mapper.WarnAfterOperationMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWayEmployeeMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.SpringContextUtil;

/**
 *
 * 告警相关数据库数据
 **/
public abstract class WarningConsumer {
    protected final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);
    /**
     * These instance mappers are fetched each time a subclass instance is built, while the static
     * mappers below are fetched once when this class is initialized, so the Spring context must
     * already be available by then.
     */
    protected WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);
    protected WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);
    protected SentMessage sentMessage = SentMessage.getInstance();
    protected static WarnAfterOperationMapper warnAfterOperationMapper = SpringContextUtil.getBean(WarnAfterOperationMapper.class);
    protected static WarnWayEmployeeMapper warnWayEmployeeMapper = SpringContextUtil.getBean(WarnWayEmployeeMapper.class);
    protected static ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);
    protected final static BaseDbService BASE_DB_SERVICE = BaseDbService.getInstance();
}
