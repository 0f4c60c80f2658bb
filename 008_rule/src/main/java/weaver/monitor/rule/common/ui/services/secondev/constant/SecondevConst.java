/*
 * String keys naming three operations on secondev files: pushing them, upgrading them, and a
 * check.
 */
package weaver.monitor.rule.common.ui.services.secondev.constant;

public class SecondevConst {
    
    /**
     * 二开文件推送
     */
    public final static String PUSHSECONDEV = "pushSecondev";

    /**
     * 二开文件升级
     */
    public final static String UPGRADESECONDEV = "upgradeSecondev";
    /**
     * 二开文件x盒校验
     */
    public final static String ECOLOGYXCHECK = "ecologyXCheck";
}
