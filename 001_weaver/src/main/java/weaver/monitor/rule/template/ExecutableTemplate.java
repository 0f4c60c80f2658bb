package weaver.monitor.rule.template;

import java.util.Date;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.AutoProcessActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.ProblemGroup;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Base of every rule that the rule host (weaver.monitor.core.RuleRecorder) loads from a rule
 * cluster. The host sets the cluster id and version of the cluster the rule came from. Rules record
 * what they did as rows of EVENT_INFO: automatic processing as EVENT_TYPE 1 (the rows the daily
 * event log exports), examine runs as EVENT_TYPE 2.
 */
public abstract class ExecutableTemplate {

    private static final int EVENT_TYPE_AUTO_PROCESS = 1;
    private static final int EVENT_TYPE_EXAMINE = 2;

    private static final String INSERT_EVENT = "INSERT INTO EVENT_INFO (INFO_TIME, CLUSTER_ID, VERSION, EVENT_NAME, RESULT,"
            + " EVENT_TYPE, EVENT_DESC, PROBLEM_GROUP, EVENT_CLIENT_DESC, EVENT_FILE_PATH) VALUES (?,?,?,?,?,?,?,?,?,?)";

    protected final Logger logger = Logger.getLogger(getClass());

    protected String clusterId;

    protected String version;

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    protected void logAutoProcess(AutoProcessActionType actionType, int success, String detailMsg, String clientMsg, ProblemGroup group, String eventFilePath) {
        logAutoProcess(clusterId, version, actionType == null ? null : actionType.name(), success, detailMsg, clientMsg,
                group == null ? null : group.toString(), eventFilePath);
    }

    protected void logExamine(String actionType, int success, String detailMsg, String clientMsg, ProblemGroup group, String eventFilePath) {
        logExamine(clusterId, version, actionType, success, detailMsg, clientMsg, group == null ? null : group.toString(), eventFilePath);
    }

    protected void logAutoProcess(String clusterId, String version, String actionType, int success, String detailMsg, String clientMsg, String group, String eventFilePath) {
        logEvent(EVENT_TYPE_AUTO_PROCESS, clusterId, version, actionType, success, detailMsg, clientMsg, group, eventFilePath);
    }

    protected void logExamine(String clusterId, String version, String actionType, int success, String detailMsg, String clientMsg, String group, String eventFilePath) {
        logEvent(EVENT_TYPE_EXAMINE, clusterId, version, actionType, success, detailMsg, clientMsg, group, eventFilePath);
    }

    /**
     * Writes one EVENT_INFO row; the table numbers it (ID). INFO_TIME is yyyy-MM-dd HH:mm:ss, the
     * form the daily event log compares and parses. PROBLEM_GROUP is a number: a group that is not
     * one counts as 0, as no group does. A failed write is logged and does not stop the rule.
     */
    private void logEvent(int eventType, String clusterId, String version, String eventName, int success, String detailMsg,
                          String clientMsg, String group, String eventFilePath) {
        try {
            SpringContextUtil.getBean(JdbcTemplate.class).update(INSERT_EVENT, DateFormatUtils.format(new Date(), Const.DATE_FORMAT_PATTERN),
                    clusterId, version, eventName, success, eventType, detailMsg, NumberUtils.toInt(group, 0), clientMsg, eventFilePath);
        } catch (Exception e) {
            logger.error("event of rule " + getClass().getName() + " not recorded", e);
        }
    }
}
