/*
 * Maps posted system-view operations onto SystemService: fetching the view, creating or updating
 * an area, and updating a relation. Each branch converts the request body to its input VO and
 * wraps the service result in an HttpResponse; unknown operations return null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.SystemService;
import weaver.monitor.vo.input.SystemAreaIptVO;
import weaver.monitor.vo.input.SystemRelationIptVO;
import weaver.monitor.vo.input.SystemViewIptVO;

public class SystemViewControl extends BaseControl {
    /**
     * One service per controller instance, shared by all four operations.
     */
    private SystemService systemService = new SystemService();
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("getSystemView.json".equals(operation)) {
            // The body map is written to JSON text and parsed back into the VO, so fastjson
            // matches body keys to VO properties by name; each branch below repeats this
            // conversion.
            SystemViewIptVO systemViewIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), SystemViewIptVO.class);
            return HttpResponse.createInstance(systemService.getSystemView(systemViewIptVO));
        }
        if ("createSystemArea.json".equals(operation)) {
            SystemAreaIptVO systemAreaIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), SystemAreaIptVO.class);
            return HttpResponse.createInstance(systemService.createSystemArea(systemAreaIptVO));
        }
        if ("updateSystemArea.json".equals(operation)) {
            SystemAreaIptVO systemAreaIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), SystemAreaIptVO.class);
            return HttpResponse.createInstance(systemService.updateSystemArea(systemAreaIptVO));
        }
        if ("updateSystemRelation.json".equals(operation)) {
            SystemRelationIptVO systemRelationIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), SystemRelationIptVO.class);
            return HttpResponse.createInstance(systemService.updateSystemRelation(systemRelationIptVO));
        }

        return null;
    }
}
