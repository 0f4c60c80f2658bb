package weaver.monitor.robot.core.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.servlet.ServletBase;

/**
 * Base of the robot's Spring MVC controllers.
 */
public class BaseController {

    protected static Logger logger = LogManager.getLogger(BaseController.class.getName());

    protected JSONObject getRequestJsonObject(HttpServletRequest request) {
        return ServletBase.getRequestJsonObject(request);
    }

    /**
     * The answer of a refused request: status 0 and the reason.
     */
    protected Object failed(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", 0);
        result.put("msg", msg);
        return result;
    }
}
