/*
 * Routes performance-monitoring POST operations by name to a per-instance PerforService and wraps
 * each service result in an HttpResponse; the list and info operations first rebuild the raw
 * request map as a typed search entity, and an unrecognised operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.PerforService;
import weaver.monitor.vo.input.PerformanceSearchEntity;

public class PerformanceControl extends BaseControl{

    PerforService performanceService = new PerforService();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        if("performance_performanceApps.json".equals(operation)){
            return HttpResponse.createInstance(performanceService.performanceApps());
        }else if("performance_log_list.json".equals(operation)){
            // Serialising the map to JSON and parsing it back lets fastjson bind request keys onto
            // PerformanceSearchEntity fields by name, so the same conversion serves both list and
            // info.
            PerformanceSearchEntity performanceSearchEntity = JSONObject.parseObject(JSONObject.toJSONString(requestBody), PerformanceSearchEntity.class);
            return HttpResponse.createInstance(performanceService.list(performanceSearchEntity));
        }else if("performance_log_info.json".equals(operation)){
            PerformanceSearchEntity performanceSearchEntity = JSONObject.parseObject(JSONObject.toJSONString(requestBody), PerformanceSearchEntity.class);
            return HttpResponse.createInstance(performanceService.info(performanceSearchEntity));
        }
        return null;
    }
}
