package weaver.monitor.interceptor;

import com.alibaba.fastjson.JSON;

import java.io.File;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.permission.PermissionService;
import weaver.monitor.springSecrity.LoginUser;

/**
 * Guards the screen operations: the token that logindo.json handed out (header "token" or cookie
 * "userToken") must still name a login ("login:&lt;token&gt;" system property, cleared by
 * systemOut.json and reSetPass.json); its user becomes the request's authentication.
 */
public class PermissionInterceptor {

    /**
     * True once the platform account is set (setUserPassWord.json); until then the first-run
     * password setting is served without a login.
     */
    public static volatile boolean initedAccount = new File(RuntimeUtil.getExtConfigFilePath(), "account.conf").exists();

    /**
     * Returns true when the operation may run; sets or clears the request's authentication.
     */
    public boolean preHandle(HttpServletRequest request, String operation) {
        SecurityContextHolder.clearContext();
        LoginUser loginUser = getLoginUser(request);
        if (loginUser != null) {
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(loginUser, null, loginUser.getAuthorities()));
            return true;
        }
        if (PermissionService.isOpenOperation(operation)) {
            return true;
        }
        return !initedAccount && "setUserPassWord.json".equals(operation);
    }

    public void afterCompletion() {
        SecurityContextHolder.clearContext();
    }

    private LoginUser getLoginUser(HttpServletRequest request) {
        String token = getToken(request);
        if (StringUtils.isEmpty(token)) {
            return null;
        }
        String json = System.getProperty("login:" + token);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json, LoginUser.class);
    }

    public static String getToken(HttpServletRequest request) {
        String token = request.getHeader("token");
        if (StringUtils.isEmpty(token) || "undefined".equals(token)) {
            token = request.getParameter("token");
        }
        if ((StringUtils.isEmpty(token) || "undefined".equals(token)) && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if ("userToken".equals(cookie.getName())) {
                    token = cookie.getValue();
                }
            }
        }
        return "undefined".equals(token) ? null : token;
    }
}
