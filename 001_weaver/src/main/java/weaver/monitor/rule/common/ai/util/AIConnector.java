/*
 * Sends chat requests to a remote AI assistant service over HTTP and pulls the reply text out of
 * the response. Each public method first gets an access token from AITokenManager. The chat
 * methods then build a JSON body holding the token, chat id, app key, employee id and one user
 * message, and post it to SAAS_HOST plus an endpoint path. The two-argument-context chatSync
 * delegates to the four-argument one. getChatResultStream fetches a result by code and reports
 * whether its stream is closed. The static headers map is shared by every request and is only read
 * after class initialisation.
 */
package weaver.monitor.rule.common.ai.util;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONObject;
import com.weaver.openapi.pojo.ApiResult;
import com.weaver.openapi.pojo.auth.res.AccessToken;
import com.weaver.openapi.service.MessageService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.ai.constant.AIAppUniqueKey;
import weaver.monitor.rule.common.ai.constant.AIConnectorConfigKey;
import weaver.monitor.rule.common.ai.constant.AIConnectorConstants;

/**
 * Desc : 简洁场景下使用AI助手的微服务
 */
public final class AIConnector {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.AI_CHAT_LOGGER);
    /**
     * Passed to every request with the override flag set to true, so each call sends a JSON
     * Content-Type.
     */
    private static final Map<String,String> headers = new HashMap<String,String>(){{
        put("Content-Type","application/json");
    }};


    /**
     * 同步对话 请求到返回
     */
    public static String chatSync(AIAppUniqueKey aiAppUniqueKey, String chatId, String input){
        // AITokenManager caches the token, so most calls reuse it without an extra network round
        // trip.
        AccessToken accessToken = AITokenManager.getAccessToken();
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("access_token",accessToken.getAccessToken());
        paramMap.put("chatId",chatId);
        paramMap.put("appUniqueKey",aiAppUniqueKey.get());
        paramMap.put("employeeId", AIConnectorConfigKey.SAAS_EMPLOYEEID.get());
        paramMap.put("isNeedContext",0);
        Map<String,Object> map = MapUtil.newHashMap();
        map.put("role","user");
        map.put("content",input);
        // The list holds exactly one user-role entry, so no earlier turns are sent from here.
        List<Map<String,Object>> messages = CollectionUtil.newArrayList(map);
        paramMap.put("messages",messages);

        // Integer.parseInt runs before execute(), so a missing or non-numeric
        // SAAS_HTTP_SYNC_TIMEOUT throws NumberFormatException and no request is sent.
        String resJson = HttpRequest.post(AIConnectorConfigKey.SAAS_HOST.get()+AIConnectorConstants.URL_CHAT_SYNC.getValue())
                .body(JSONObject.toJSONString(paramMap))
                .timeout(Integer.parseInt(AIConnectorConfigKey.SAAS_HTTP_SYNC_TIMEOUT.get()))
                .headerMap(headers,true).execute().body();

        ApiResult<String> httpRs = MessageService.transferResult(resJson);
        // A response with no data becomes an IllegalStateException that carries the service code,
        // rather than failing later inside parseObject.
        if(httpRs.getData()==null){
            throw new IllegalStateException("AI chat request returned no data, code: "+httpRs.getCode());
        }
        JSONObject jsonObject = JSONObject.parseObject(httpRs.getData());

        // If the data has no chatMessage object, getJSONObject returns null and getString throws a
        // NullPointerException.
        return jsonObject.getJSONObject("chatMessage").getString("content");
    }

    /**
     * 同步对话 请求到返回
     */
    public static String chatSync(AIAppUniqueKey aiAppUniqueKey, String chatId, Map<String,Object> dynamicContextParams){
        // Delegates with a single space as the input, so the message content is " ", not an empty
        // string.
        return chatSync(aiAppUniqueKey, chatId," ",dynamicContextParams);
    }

    /**
     * 同步对话 请求到返回
     */
    public static String chatSync(AIAppUniqueKey aiAppUniqueKey, String chatId,String input, Map<String,Object> dynamicContextParams){
        AccessToken accessToken = AITokenManager.getAccessToken();
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("access_token",accessToken.getAccessToken());
        paramMap.put("chatId",chatId);
        paramMap.put("appUniqueKey",aiAppUniqueKey.get());
        paramMap.put("employeeId", AIConnectorConfigKey.SAAS_EMPLOYEEID.get());
        Map<String,Object> map = MapUtil.newHashMap();
        map.put("role","user");
        map.put("content",input);
        List<Map<String,Object>> messages = CollectionUtil.newArrayList(map);
        paramMap.put("messages",messages);
        // The context map is put into the body as given, next to the single user message built
        // above.
        paramMap.put("dynamicContextParams",dynamicContextParams);
        paramMap.put("isNeedContext",0);
        String resJson = HttpRequest.post(AIConnectorConfigKey.SAAS_HOST.get()+AIConnectorConstants.URL_CHAT_SYNC.getValue())
                .body(JSONObject.toJSONString(paramMap))
                .timeout(Integer.parseInt(AIConnectorConfigKey.SAAS_HTTP_SYNC_TIMEOUT.get()))
                .headerMap(headers,true).execute().body();



        ApiResult<String> httpRs = MessageService.transferResult(resJson);
        if(httpRs.getData()==null){
            throw new IllegalStateException("AI chat request returned no data, code: "+httpRs.getCode());
        }
        JSONObject jsonObject = JSONObject.parseObject(httpRs.getData());

        return jsonObject.getJSONObject("chatMessage").getString("content");
    }
    /**
     * 异步HTTP方式发起对话，返回接口的data内容
     */
    public static String chatAsync(AIAppUniqueKey aiAppUniqueKey, String chatId, String input){
        AccessToken accessToken = AITokenManager.getAccessToken();
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("access_token",accessToken.getAccessToken());
        paramMap.put("chatId",chatId);
        paramMap.put("appUniqueKey",aiAppUniqueKey.get());
        paramMap.put("employeeId",AIConnectorConfigKey.SAAS_EMPLOYEEID.get());
        Map<String,Object> map = MapUtil.newHashMap();
        map.put("role","user");
        map.put("content",input);
        List<Map<String,Object>> messages = CollectionUtil.newArrayList(map);
        paramMap.put("messages",messages);
        // No timeout is set here, so Hutool's default applies, and unlike chatSync the body
        // carries no isNeedContext field.
        String resJson = HttpRequest.post(AIConnectorConfigKey.SAAS_HOST.get()+AIConnectorConstants.URL_CHAT_ASYNC.getValue())
                .body(JSONObject.toJSONString(paramMap))
                .headerMap(headers,true).execute().body();

        ApiResult<String> httpRs = MessageService.transferResult(resJson);

        // The data is returned unparsed, and no null check is made, so the caller gets null when
        // the response carries no data.
        return httpRs.getData();

    }

    @SuppressWarnings("ConstantConditions")
    public static StreamResult getChatResultStream(String chatResultStreamCode){
        AccessToken accessToken = AITokenManager.getAccessToken();

        // The result code is appended straight onto the path, and the token is sent as a form
        // parameter instead of in the body.
        String resJson = HttpRequest.get(AIConnectorConfigKey.SAAS_HOST.get()+AIConnectorConstants.URL_CHAT_ASYNC_RESULT.getValue()+chatResultStreamCode)
                .form("access_token",accessToken.getAccessToken())
                .headerMap(headers,true).execute().body();


        ApiResult<String> httpRs = MessageService.transferResult(resJson);
        // A success code with no data is treated as an empty, still-open result, not as an error,
        // so a polling caller can simply try again.
        if(httpRs.getCode().equals("200") && httpRs.getData()==null){
            return new StreamResult("","",false);
        }
        if(httpRs.getData()==null){
            throw new IllegalStateException("AI chat result request returned no data, code: "+httpRs.getCode());
        }
        JSONObject jsonObject = JSONObject.parseObject(httpRs.getData());

        String message = jsonObject.getJSONObject("chatMessage").getString("content");
        // reasoningContent may be absent, in which case thoughts is null while message can still
        // be set.
        String thoughts = jsonObject.getJSONObject("chatMessage").getString("reasoningContent");

        // A missing otherParam object makes getJSONObject return null, and the getBoolean call
        // then throws.
        Boolean streamClose = jsonObject.getJSONObject("otherParam").getBoolean("streamClose");

        // The flag maps as follows: a null streamClose becomes false, false stays false, and true
        // becomes true, so close is never left unset.
        return new StreamResult(message,thoughts,streamClose!=null && streamClose);
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private AIConnector() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Lombok generates accessors, equals/hashCode, a builder and both constructors, and
     * getChatResultStream uses the all-args one in message, thoughts, close order.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    @Data
    public static class StreamResult{
        private String message;
        private String thoughts;
        private boolean close;
    }
}
