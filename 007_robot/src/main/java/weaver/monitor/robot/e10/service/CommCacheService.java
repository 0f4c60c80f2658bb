/*
 * Queries and toggles a common cache setting on the ecology application through its
 * monitorXOperation.jsp endpoint and turns the JSON reply into a small result map. Both static
 * methods send their request through a shared instance's inherited doMonitorXOperationHttp and
 * catch any failure. They build the result in a finally block, so a failed request yields
 * succeed=false rather than an exception.
 */
package weaver.monitor.robot.e10.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.e10.action.ActionBase;
import weaver.monitor.robot.e10.action.ActionECology;
import weaver.monitor.robot.e10.entity.EntityInfo;

/**
 * 通用数据返回缓存
 */
public class CommCacheService extends ActionBase {
    private static Logger LOGGER = LogManager.getLogger(CommCacheService.class.getName());
    /**
     * Captured once at class initialisation, so a later reassignment of ActionECology.entityInfo
     * is not seen here.
     */
    private static EntityInfo ENTITY_INFO = ActionECology.entityInfo;
    /**
     * The instance exists because the HTTP helper is an inherited instance method.
     */
    private static CommCacheService COMM_CACHE_SERVICE = new CommCacheService();

    /**
     * 获取缓存信息
     * @return 缓存信息
     */
    public static Map<String, Object> getCommCache() {
        // Reading uses the configured ecology URL, while changeCommCache builds its URL from the
        // inner IP and port.
        String url = ENTITY_INFO.getEcologyUrl() + "/join/monitorXOperation.jsp?dataType=json&op=getCommCache";
        String response = null;
        try {
            response = COMM_CACHE_SERVICE.doMonitorXOperationHttp(url);
        } catch (Throwable t) {
            LOGGER.error("请求失败:" + t.getMessage() + t.getCause());
        } finally {
            Map<String, Object> data = new HashMap<>(4);
            // A null or blank reply gives only succeed=false, with no status or isOpen keys.
            if (response == null || "".equals(response.trim())) {
                LOGGER.error("获取缓存信息失败" + response);
                data.put("succeed", false);
            } else {
                response = response.trim();
                boolean status_locale = false;
                boolean isOpen_locale = false;
                JSONObject object = JSON.parseObject(response);
                String statusFromJsp = StringUtil.null2String(object.getString("status"));
                String isCache = StringUtil.null2String(object.getString("isCache"));
                // isOpen can be true only when status is true. A reply of status "true" with
                // isCache "1" gives both true, while isCache "0" gives isOpen false; any other
                // status leaves both false.
                if (!(statusFromJsp == null) && !"".equals(statusFromJsp) && "true".equals(statusFromJsp)) {
                    status_locale = true;
                    if (!(isCache == null) && !"".equals(isCache) && "1".equals(isCache)) {
                        isOpen_locale = true;
                    }
                }
                data.put("status", status_locale);
                data.put("isOpen", isOpen_locale);
                data.put("succeed", true);
            }
            return data;
        }
    }

    /**
     * 修改缓存信息
     * @param isOpen 0:关闭，1:开启
     * @return 开启结果
     */
    public static Map<String, Object> changeCommCache(String isOpen) {
        Map<String, Object> result = new HashMap<>(2);
        String action = isOpen;
        // The scheme switches to https when the entity is flagged for HTTPS, and the requested
        // value is sent as isCache.
        String url = "http://" + IPUtil.getInnerIp() + ":" + ENTITY_INFO.getEcologyPort() + "/join/monitorXOperation.jsp?dataType=json&op=changeCommCache&isCache=" + action;
        if (ENTITY_INFO.isEcologyHttps()) {
            url = "https://" + IPUtil.getInnerIp() + ":" + ENTITY_INFO.getEcologyPort() + "/join/monitorXOperation.jsp?dataType=json&op=changeCommCache&isCache=" + action;
        }
        String response = null;
        try {
            response = COMM_CACHE_SERVICE.doMonitorXOperationHttp(url);
        } catch (Throwable t) {
            LOGGER.error("请求失败:" + response + "--" + t);
        } finally {
            if (response == null || "".equals(response.trim())) {
                result.put("succeed", false);
                result.put("msg", "修改失败,发送请求失败");
            } else {
                response = response.trim();
                JSONObject object = JSON.parseObject(response);
                String isCache = StringUtil.null2String(object.getString("isCache"));
                // Success means the reply echoes the requested value; for example, requesting 1
                // and receiving isCache 1 succeeds. Any other returned value is reported as a
                // failure.
                if (action.equals(isCache)) {
                    result.put("succeed", true);
                    result.put("isCache", isCache);
                } else {
                    result.put("succeed", false);
                    result.put("msg", "修改失败");
                }
            }
            return result;
        }
    }
}
