/*
 * Prints a bordered console form describing the e-monitor environment, using the values Config has
 * already resolved.
 */
package weaver.monitor.dbmanager.core;

import weaver.monitor.dbmanager.util.AnsiFormUtil;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class EmonitorInfo {

    /**
     * Loaded when the class is initialized, so a configuration failure surfaces on first use of
     * this class.
     */
    private static Config config = Config.getInstance();

    /**
     * 打印emonitor信息
     */
    public static void printEmonitorInfo(){

        // A null path means Config found no unique middleware directory; printing stops with an
        // error.
        if (config.getEmonitorMiddlewarePath() == null) {
            ConsoleOutput.println(AnsiUtil.error("未找到运维平台中间件路径！请联系运维平台技术人员检查！"));
            throw new RuntimeException("未找到运维平台中间件路径！请联系运维平台技术人员检查！");
        }

        // emonitor 信息表单
        String[][] formData = {
                {"运维平台环境信息"},
                {"是否信创环境", config.isXc() ? "是" : "否"},
                {"数据库类型", config.isUseH2() ? "H2" : "MySQL"},
                {"数据库url", config.isUseH2() ? config.getH2Url() : config.getMysqlUrl()},
                {"数据库用户名", config.isUseH2() ? config.getH2User() : config.getMysqlUser()}
        };

        // 格式化选项
        AnsiFormUtil.FormConfig formConfig = new AnsiFormUtil.FormConfig()
                .labelWidth(12)
                .labelColor("boldBlue")
                .maxLineWidth(50)
                .valueColor("white")
                .showBorder(true);

        // The H2 or MySQL values are chosen by isUseH2 alone, since Config sets exactly one of the
        // two flags.
        ConsoleOutput.println(AnsiFormUtil.printForm(formData, formConfig));
    }

}
