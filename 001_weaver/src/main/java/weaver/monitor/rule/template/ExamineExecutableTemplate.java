package weaver.monitor.rule.template;

import java.util.Map;

import weaver.monitor.common.ExamineType;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;

/**
 * A check the host runs on demand (examine.json), with its repair and rollback.
 */
public abstract class ExamineExecutableTemplate extends ExecutableTemplate {

    public abstract String getName();

    public abstract String getDesc();

    public abstract ExamineType getExamineType();

    public abstract ExamineResult examine(Map<String, Object> data);

    public abstract RepairResult repair(Map<String, Object> data);

    public abstract RepairResult rollback(Map<String, Object> data);
}
