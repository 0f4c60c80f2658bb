/*
 * Serves the middleware views for RabbitMQ, Nginx, MongoDB and Elasticsearch. doPost matches the
 * operation name, turns the request map into the matching input object by a JSON round trip, and
 * wraps the result from the shared MqService in HttpResponse. An unknown operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.RabbitMQInfo;
import weaver.monitor.rule.common.request.RabbitMqViewReq;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.MqService;
import weaver.monitor.vo.input.EsIptVO;
import weaver.monitor.vo.input.NginxIptVO;
import weaver.monitor.vo.input.RabbitMqViewIptVO;

public class MqControl extends BaseControl {
    private static Logger   log = Logger.getLogger(MqControl.class);
    /**
     * This field is static, so one MqService is shared by every MqControl instance and every
     * request thread.
     */
    private static MqService mqService = new MqService();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("queryRabbitMqInfo.json".equals(operation)) { //获取列表数据
            return HttpResponse.createInstance(mqService.queryRabbitMqInfo());
        } else if("queryRabbitMqMessage.json".equals(operation)){
            // Body keys are mapped by field name onto RabbitMqViewIptVO, whereas the RabbitMQ list
            // and check branches use RabbitMqViewReq instead.
            RabbitMqViewIptVO rabbitMqViewReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), RabbitMqViewIptVO.class);
            return HttpResponse.createInstance(mqService.queryRabbitMqMessage(rabbitMqViewReq));
        } else if("queryRabbitConfig.json".equals(operation)){
            // This branch always answers with an HttpResponse holding null and reads nothing from
            // the request.
            return HttpResponse.createInstance(null);
        } else if("queryRabbitMqList.json".equals(operation)){
            RabbitMqViewReq rabbitMqViewReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), RabbitMqViewReq.class);
            List<PageInfo<RabbitMQInfo>> pageInfos = mqService.queryRabbitMqList(rabbitMqViewReq);
            // Only the first element of the returned list is sent, and an empty list makes get(0)
            // throw IndexOutOfBoundsException.
            return HttpResponse.createInstance(pageInfos.get(0));
        } else if("checkRabbitMq.json".equals(operation)){
            RabbitMqViewReq rabbitMqViewReq = JSONObject.parseObject(JSONObject.toJSONString(requestBody), RabbitMqViewReq.class);
            return HttpResponse.createInstance(mqService.checkRabbitMq(rabbitMqViewReq));
        } else if("nginxData.json".equals(operation)){
            NginxIptVO nginxIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), NginxIptVO.class);
            return HttpResponse.createInstance(mqService.nginxData(nginxIptVO));
        } else if("nginxBasInfo.json".equals(operation)){
            NginxIptVO nginxIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), NginxIptVO.class);
            return HttpResponse.createInstance(mqService.nginxBasInfo(nginxIptVO));
        } else if("mongodbData.json".equals(operation)){
            // MongoDB data and basic info reuse NginxIptVO as their input type, so they take the
            // same body fields as the Nginx branches.
            NginxIptVO nginxIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), NginxIptVO.class);
            return HttpResponse.createInstance(mqService.mongodbData(nginxIptVO));
        } else if("mongodbBasInfo.json".equals(operation)){
            NginxIptVO nginxIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), NginxIptVO.class);
            return HttpResponse.createInstance(mqService.mongodbBasInfo(nginxIptVO));
        } else if("mongodbList.json".equals(operation)){
            // The MongoDB list takes no input and ignores the body.
            return HttpResponse.createInstance(mqService.mongodbList());
        } else if("esData.json".equals(operation)){
            // All three Elasticsearch branches build an EsIptVO from the body.
            EsIptVO esIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), EsIptVO.class);
            return HttpResponse.createInstance(mqService.esData(esIptVO));
        } else if("esList.json".equals(operation)){
            EsIptVO esIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), EsIptVO.class);
            return HttpResponse.createInstance(mqService.esList(esIptVO));
        } else if("esBasInfo.json".equals(operation)){
            EsIptVO esIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), EsIptVO.class);
            return HttpResponse.createInstance(mqService.esBasInfo(esIptVO));
        }
        return null;
    }

}
