/*
 * Keeps a single access token in static fields and refreshes it through a two-step exchange: first
 * an auth code, then a token for that code. Because the method is synchronized, concurrent callers
 * wait for one refresh instead of each starting its own.
 */
package weaver.monitor.rule.common.ai.util;

import com.weaver.openapi.pojo.auth.params.AccessTokenParam;
import com.weaver.openapi.pojo.auth.params.CodeParam;
import com.weaver.openapi.pojo.auth.res.AccessToken;
import com.weaver.openapi.pojo.auth.res.Code;
import com.weaver.openapi.service.AuthService;

import weaver.monitor.rule.common.ai.constant.AIConnectorConfigKey;

/**
 * Desc : AI助手微服务本地Token管理
 */
public class AITokenManager {
    private static AccessToken accessToken = null;

    private static Long accessTokenOverTime = null; // Token过期时间 毫秒

    public static synchronized AccessToken getAccessToken(){
        long now = System.currentTimeMillis();
        // Worked case: a token fetched at t=0 is reused through t=6,900,000 ms and refreshed on
        // the first call after that.
        if(accessToken!=null && accessTokenOverTime!=null && now<=accessTokenOverTime){
            return accessToken;
        }else{
            CodeParam codeParam = new CodeParam(AIConnectorConfigKey.SAAS_CORPID.get(),"code","");
            Code code = AuthService.getAuthCode(codeParam, AIConnectorConfigKey.SAAS_HOST.get(),null);

            AccessTokenParam tokenParam = new AccessTokenParam(
                    AIConnectorConfigKey.SAAS_APP_KEY.get(),
                    AIConnectorConfigKey.SAAS_APP_SECRET.get(),
                    "authorization_code",
                    code.getCode());
            // If either auth call throws, the fields keep their old values, so the next call tries
            // again.
            AccessToken token = AuthService.getAuthAccessToken(tokenParam,AIConnectorConfigKey.SAAS_HOST.get(),null);
            AITokenManager.accessToken = token;
            // The expiry is counted from the time read before the network calls, 6,900,000 ms (115
            // minutes) later.
            AITokenManager.accessTokenOverTime = now+6900000L;

            return token;
        }
    }
}
