/*
 * Dispatches posted warning-center operations by exact name to two singleton services and wraps
 * each result in an HttpResponse. Warning-option setup goes to WarnCenterService. Warning
 * messages, whitelists, receivers and test pushes go to WeiXinService, and employee lookup goes to
 * the static HrmHelper. Typed entities are bound by writing the raw body map to JSON with fastjson
 * and parsing it back into the target class. The checks run in order and the first match returns,
 * so a name matching none of them falls through to null.
 */
package weaver.monitor.rule.common.ui.control.warnCenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.WarnCenterService;
import weaver.monitor.rule.common.ui.services.WeiXinService;
import weaver.monitor.rule.common.ui.services.mc.HrmHelper;
import weaver.monitor.rule.common.ui.vo.wc.OtherMsgPacket;

public class WarnCenterControl extends BaseControl {
    /**
     * Both service references are fetched once per control instance and reused for every request.
     */
    private WarnCenterService warnCenterService = WarnCenterService.getInstance();
    private WeiXinService weiXinService = WeiXinService.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        /**
         * 查询所有预警设置
         */
        if ("wc_getAllWarnOptions.json".equals(operation)) {
            return HttpResponse.createInstance(warnCenterService.queryAllWarnOptions());
        }
        /**
         * 预警设置-根据条件查询预警设置
         */
        if ("wc_getWarnOptions.json".equals(operation)) {
            return HttpResponse.createInstance(warnCenterService.queryWarnOptions(requestBody));
        }
        /**
         * 预警设置-新增预警设置
         */
        if ("wc_addWarnOption.json".equals(operation)) {
            // The map-to-JSON-to-object round trip lets fastjson fill WarnOption fields from body
            // keys of the same name; body keys with no matching field are ignored by the parse.
            return HttpResponse.createInstance(warnCenterService.addWarnOption(
                    JSON.parseObject(JSON.toJSONString(requestBody), WarnOption.class)));
        }
        /**
         * 预警设置-修改预警设置
         */
        if ("wc_updateWarnOption.json".equals(operation)) {
            return HttpResponse.createInstance(warnCenterService.changeWarnOption(
                    JSON.parseObject(JSON.toJSONString(requestBody), WarnOption.class)));
        }
        /**
         * 预警设置-开启预警设置
         */
        if ("wc_turnOnWarnOption.json".equals(operation)) {
            // Concatenating with an empty string turns the ids value into text whatever its type,
            // so an absent key reaches the service as the literal string null, not as a Java null.
            return HttpResponse.createInstance(warnCenterService.turnOnWarnOption(requestBody.get("ids") + ""));
        }
        /**
         * 预警设置-关闭预警设置
         */
        if ("wc_turnOffWarnOption.json".equals(operation)) {
            return HttpResponse.createInstance(warnCenterService.turnOffWarnOption(requestBody.get("ids") + ""));
        }
        /**
         * 预警设置-删除预警设置
         */
        if ("wc_deleteWarnOption.json".equals(operation)) {
            return HttpResponse.createInstance(warnCenterService.deleteWarnOption(requestBody.get("ids") + ""));
        }
        /**
         * 预警设置-获取可选预警对象
         */
        if ("wc_getAllMonitorDataSources.json".equals(operation)) {
            return HttpResponse.createInstance(warnCenterService.queryAllMonitorDataSources());
        }
        /**
         * 预警设置-获取所有预警方式
         */
        if ("wc_getAllWarnWay.json".equals(operation)) {
            return HttpResponse.createInstance(warnCenterService.queryAllWarnWay());
        }
        /**
         * 预警设置-选择预警对象获取可选预警范围
         */
        if ("wc_chooseMonitorDataSource.json".equals(operation)) {
            // The chosen data-source id is turned into text the same way before its selectable
            // warning ranges are looked up.
            return HttpResponse.createInstance(warnCenterService.chooseMonitorDataSource(requestBody.get("id") + ""));
        }
        /**
         * 修改预警设置
         */
        if ("updateWaringSetting.json".equals(operation)) {
            // Uses the same round-trip binding as the option endpoints, here into WaringSetting;
            // the fully qualified JSONObject is the same fastjson class that is imported.
            WaringSetting waringSetting = com.alibaba.fastjson.JSONObject.parseObject(
                    com.alibaba.fastjson.JSONObject.toJSONString(requestBody),
                    WaringSetting.class);
            return HttpResponse.createInstance(warnCenterService.updateWaringSetting(waringSetting));
        }
        /**
         * 预警消息查询
         */
        if ("wc_getWarningMessage.json".equals(operation)) {
            // From here on the raw body map goes to WeiXinService unchanged, so each service
            // method reads its own keys.
            return HttpResponse.createInstance(weiXinService.getMsgData(requestBody));
        }
        /**
         * 获取所有消息白名单信息
         */
        if ("wc_getMsgWhiteListData.json".equals(operation)) {
            return HttpResponse.createInstance(weiXinService.getMsgWhiteListData(requestBody));
        }
        /**
         * 增加消息白名单信息
         */
        if ("wc_addMsgWhiteList.json".equals(operation)) {
            return HttpResponse.createInstance(weiXinService.addWhiteList(requestBody));
        }
        /**
         * 删除消息白名单信息
         */
        if ("wc_delMsgWhiteList.json".equals(operation)) {
            return HttpResponse.createInstance(weiXinService.delMsgWhiteList(requestBody));
        }
        /**
         * 检查告警消息是否符合白名单
         */
        if ("wc_checkWhiteList.json".equals(operation)) {
            return HttpResponse.createInstance(weiXinService.checkWhiteList(requestBody));
        }
        /**
         * 查询人员信息
         */
        if ("wc_queryEmployee.json".equals(operation)) {
            // The search input must be a String or absent; any other type throws
            // ClassCastException before the lookup runs.
            String input = (String) requestBody.get("input");
            return HttpResponse.createInstance(HrmHelper.getEmployees(input));
        }
        /**
         * 获取所有关注人信息
         */
        if ("wc_getAllReciver.json".equals(operation)) {
            return HttpResponse.createInstance(weiXinService.getAllReciver(requestBody));
        }
        /**
         * 增加关注人
         */
        if ("wc_addReciver.json".equals(operation)) {
            return HttpResponse.createInstance(weiXinService.addReciver(requestBody));
        }
        /**
         * 删除关注人
         */
        if ("wc_delReciver.json".equals(operation)) {
            return HttpResponse.createInstance(weiXinService.delReciver(requestBody));
        }
        /**
         * 测试消息推送
         */
        if ("wc_testSendMessage.json".equals(operation)) {
            // The body is passed straight through; what gets sent is decided inside the service.
            return HttpResponse.createInstance(weiXinService.testSendMessage(requestBody));
        }

        /*推送其他监控对象信息*/
        if ("pushWarnMessage.json".equals(operation)) {
            // The body is bound to an OtherMsgPacket by the same JSON round trip and sent to
            // WarnCenterService, not WeiXinService.
            OtherMsgPacket otherMsgPacket = JSONObject.parseObject(JSONObject.toJSONString(requestBody), OtherMsgPacket.class);
            return HttpResponse.createInstance(warnCenterService.pushOtherMsg(otherMsgPacket));
        }

        // Reached only when no operation name matched, so the caller gets null rather than an
        // HttpResponse.
        return null;
    }
}
