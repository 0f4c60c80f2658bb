/*
 * Handles the single POST operation baseDataVerify.json by calling verifyAllImpl on the
 * BaseDataVerifyManager singleton and wrapping its result with HttpResponse.createInstance; any
 * other operation name returns null.
 */
package weaver.monitor.rule.common.ui.control.baseDataVerify;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyManager;
import weaver.monitor.rule.common.ui.BaseControl;

public class BaseDataVerifyControl extends BaseControl {

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("baseDataVerify.json".equals(operation)) { //基础数据校验
            return HttpResponse.createInstance(BaseDataVerifyManager.getInstance().verifyAllImpl());
        }
        return null;
    }
}
