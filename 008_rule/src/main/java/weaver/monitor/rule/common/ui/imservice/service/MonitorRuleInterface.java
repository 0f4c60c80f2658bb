package weaver.monitor.rule.common.ui.imservice.service;

/**
 * Hooks around a method: one runs before it and one after, and each returns a String.
 */
public interface MonitorRuleInterface {

    /**
     * @Description 相应方法执行前的逻辑
     * @return
     */
    String beforeMethod();

    /**
     * @Description 相应方法执行后的逻辑
     * @return
     */
    String afterMethod();
}
