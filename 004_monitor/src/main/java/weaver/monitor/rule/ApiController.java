/*
 * Answers open API calls. A type containing "spec_process" passes the request's serverName
 * attribute to UpHelper.insertExtraServerInfo and returns success. Any exception becomes a failure
 * carrying its message, and any other type gets a failure reply.
 */
package weaver.monitor.rule;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.controller.BaseController;
import weaver.monitor.upgrade.microup.UpHelper;

/**
 * 开放api
 */
public class ApiController extends BaseController{

    public Object doMethod(HashMap<String, String> params, HttpServletRequest req) {
        String type = params.get("type").trim();
        if(type.contains("spec_process")){
            String serverName = (String)req.getAttribute("serverName");
            UpHelper upHelper = new UpHelper();
            try {
                upHelper.insertExtraServerInfo(serverName);
            }catch (Exception e){
                return UpHelper.failed(e.getMessage());
            }
            return UpHelper.successed("调用成功");
        }
        return UpHelper.failed("无法识别的调用类型");
    }
}
