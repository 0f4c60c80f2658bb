package weaver.monitor.rule.common.operationLog.api;

import java.util.Date;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mapper.OperationLogMapper;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.util.SpringContextUtil;

/**
 * Writes the platform's operation log (operation_log).
 */
public class OperationLogUtil {
    private static final Logger logger = Logger.getLogger(OperationLogUtil.class);

    private static final OperationLogUtil INSTANCE = new OperationLogUtil();

    private OperationLogUtil() {
    }

    public static OperationLogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the entry (the table numbers it) with the current time; a failure is logged, not thrown.
     */
    public boolean addLog(OperationLog operationLog) {
        try {
            if (operationLog.getOperationTime() == null) {
                operationLog.setOperationTime(new Date());
            }
            return SpringContextUtil.getBean(OperationLogMapper.class).insert(operationLog) > 0;
        } catch (Exception e) {
            logger.error("addLog " + operationLog.getOperationName(), e);
            return false;
        }
    }
}
