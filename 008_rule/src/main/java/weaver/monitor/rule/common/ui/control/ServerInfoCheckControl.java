/*
 * Handles two POST operations: recording a processing status for a check item by id through the
 * ServerInfoCheckService singleton, and compacting the H2 database on demand; any other operation
 * name returns null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.h2Compact.H2ShutdownCompactRule;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.ServerInfoCheckService;

public class ServerInfoCheckControl extends BaseControl {

    private static Logger logger = Logger.getLogger(ServerInfoCheckControl.class);
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if(operation.equals("check_confirm_alter.json")){
            String id = (String)requestBody.get("id");
            // The cast requires an Integer in the body: a missing value throws
            // NullPointerException on unboxing, and a value of another type throws
            // ClassCastException.
            int processingStatus = (Integer)requestBody.get("processingStatus");
            return successed(ServerInfoCheckService.getInstance().processing(id,processingStatus));
        }else if(operation.equals("test_compact_h2.json")){
            // compactDB's boolean result picks which of two message texts is sent back.
            return successed("收缩h2文件:"+ (new H2ShutdownCompactRule().compactDB() ? "成功!"  :  "失败!" ));
        }
        return null;
    }

}
