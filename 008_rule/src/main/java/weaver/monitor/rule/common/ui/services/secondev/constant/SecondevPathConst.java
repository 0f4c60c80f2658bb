/*
 * Relative directory paths under weaSecondev, joined with the platform file separator; the
 * listener resolves monitBackDir against the web app root to keep backup copies.
 */
package weaver.monitor.rule.common.ui.services.secondev.constant;

import java.io.File;

public class SecondevPathConst {
    /**
     * 备份路径
     */
    public final static  String  monitBackDir  = "weaSecondev"+ File.separator + "masterBack";


    public final static  String  monitorRestartByIp  = "weaSecondev"+ File.separator + "reStartByIp";

    public final static  String  secDevDelBackDir  = "weaSecondev"+ File.separator + "secDevDelBack";

}
