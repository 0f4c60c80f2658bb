package weaver.monitor.rule.common.serviceInspection;

/**
 * Each rule type compares through one of these; the argument order matters for the contain checks.
 */
public interface CheckHandler {

    // 返回 true 表示通过，false 表示不通过
    // actualValue 是实际值，standardValue 是标准值
    boolean check(String actualValue, String standardValue);

}
