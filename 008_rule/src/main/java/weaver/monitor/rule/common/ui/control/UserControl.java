/*
 * Answers every posted operation with null, whatever the operation name, request or body, so no
 * user operations are handled here.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.ui.BaseControl;

public class UserControl extends BaseControl {
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        return null;
    }
}
