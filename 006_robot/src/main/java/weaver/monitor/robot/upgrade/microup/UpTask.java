/*
 * Holds a fixed lookup from short project names to their folder names, filled once in a static
 * HashMap through an anonymous-subclass initializer block.
 */
package weaver.monitor.robot.upgrade.microup;

import java.util.HashMap;
import java.util.Map;

public class UpTask {
    public static final Map<String, String> projectToFolderMap = new HashMap<String, String>() {
        {
            put("workflowcharts","weapp-workflowchart");
            put("intcommon", "weapp-intcenter-common-ui");
            put("em", "weapp-emmessage");
            put("em-jssdk", "weapp-emjssdk");
            put("corpInvoice", "weapp-corp_invoice");
            put("invoiceWeb", "weapp-web_invoice");
        }
    };
}
