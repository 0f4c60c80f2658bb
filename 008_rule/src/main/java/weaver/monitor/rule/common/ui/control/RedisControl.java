/*
 * Serves Redis monitoring operations through one shared RedisServiceV2 instance: doPost reads
 * paging settings first, then dispatches big-key, slow-log and config queries or a table-cache
 * deletion by operation name. Query failures are logged and rethrown as a BaseException carrying
 * the REDISERROR code, while a failed deletion returns a failure response instead.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.model.MonitorResponseCode;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.RedisServiceV2;

public class RedisControl extends BaseControl{

    private static Logger log = Logger.getLogger(RedisControl.class);

    private static RedisServiceV2 redisService = RedisServiceV2.getInstance();

    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody) {
        if(requestBody == null){
            return null;
        }
        try {
            // Defaults of ten rows on page 0 apply when pageInfo is absent, not a map, or lacks a
            // field; a non-numeric value makes parseInt throw, which the outer catch turns into
            // REDISERROR, and since paging is parsed for every operation this also affects config
            // and delete.
            int pagerow = 10;
            int page = 0;
            if(requestBody.get("pageInfo") != null && requestBody.get("pageInfo") instanceof Map){
                Map<Object, Object> pageInfo = (Map)requestBody.get("pageInfo");
                if(pageInfo.get("pagerow") != null){
                    pagerow = Integer.parseInt(pageInfo.get("pagerow").toString());
                }
                if(pageInfo.get("page") != null){
                    page = Integer.parseInt(pageInfo.get("page").toString());
                }
            }
            if ("queryRedisBigKeys.json".equals(operation)) {
                // These casts throw ClassCastException when a field is not a string, ending in the
                // same REDISERROR exception; missing fields pass through as null.
                String key=(String)requestBody.get("key");
                String keySize=(String)requestBody.get("keySize");
                String redisName=(String)requestBody.get("redisName");
                return HttpResponse.createInstance(redisService.getBigKeys(
                        redisName, key, keySize, page, pagerow));
            }else if ("queryRedisSlowLog.json".equals(operation)) {
                String redisName=(String)requestBody.get("redisName");
                String startTime=(String)requestBody.get("startTime");
                String endTime=(String)requestBody.get("endTime");
                String executionTime=(String)requestBody.get("executionTime");
                String args=(String)requestBody.get("args");

                return HttpResponse.createInstance(redisService.getSlowLog(
                        redisName, startTime, endTime, executionTime, args, page, pagerow)
                );
            }else if ("queryRedisConfig.json".equals(operation)) {
                return HttpResponse.createInstance(redisService.getRedisConfig(requestBody));
            }else if (!"delDbTableCache.json".equals(operation)) {
                return null;
            }
            // The inner catch keeps a deletion failure from reaching the outer handler, returning
            // a response with code 500 and success false instead of an exception.
            try {
                redisService.delDbTableCache();
                return HttpResponse.createInstance("删除成功");
            } catch (Exception e) {
                HttpResponse httpResponse = HttpResponse.createInstance("删除失败");
                httpResponse.setCode("500");
                httpResponse.setSuccess(false);
                return httpResponse;
            }
        }catch (Exception t){
            log.error("查询redis信息失败 error ", t);
            throw new BaseException(MonitorResponseCode.REDISERROR.getCode(), MonitorResponseCode.REDISERROR.getMessage());
        }
    }
}
