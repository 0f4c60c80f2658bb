/*
 * Handles two authorisation actions: auth_info.json returns the environment and date codes for
 * display, and auth_validate.json checks a submitted code and saves it when it is valid. Both
 * build a plain map with success and message keys, not an HttpResponse. Both turn any exception
 * into success false plus the exception text.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.AuthCodeValidator;
import weaver.monitor.rule.common.util.AuthFileManager;
import weaver.monitor.rule.common.util.EnvironmentAuthInfoGenerator;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 授权控制器
 * 处理授权相关的HTTP请求
 */
public class AuthController extends BaseControl {

    @Override
    public Object doPost(String action, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestbody) {
        if ("auth_info.json".equals(action)) {
            // 获取授权信息（环境码和时间码）
            Map<String, Object> result = new HashMap<>();
            
            try {
                // 获取环境码和时间码信息
                EnvironmentAuthInfoGenerator generator = EnvironmentAuthInfoGenerator.getInstance();
                EnvironmentAuthInfoGenerator.EnvironmentAuthInfo authInfo = generator.generateAuthInfo();
                
                // 构建返回数据
                List<String> list = new ArrayList<>();
                // The codes are sent as two labelled display strings in a list, not as separate
                // fields.
                list.add("环境码: " + authInfo.getEnvironmentCode());
                list.add("时间码: " + authInfo.getDateCode());
                
                result.put("success", true);
                result.put("data", list);
                result.put("message", "获取成功");
                
                LoggerUtil.writeInfoLog("Auth info requested successfully");
                
            } catch (Exception e) {
                // Any failure in generating the codes is logged and reported in the map instead of
                // being thrown to the caller.
                LoggerUtil.writeErrorLog(e, "Failed to get auth info");
                
                result.put("success", false);
                result.put("message", "获取授权信息失败: " + e.getMessage());
            }
            
            return result;
        } else if ("auth_validate.json".equals(action)) {
            // 验证授权码
            String authCode = (String) requestbody.get("authCode");
            Map<String, Object> result = new HashMap<>();
            
            try {
                AuthCodeValidator validator = AuthCodeValidator.getInstance();
                // authCode is passed to the validator as read from the body, which is null when
                // the key is absent.
                AuthCodeValidator.ValidationResult validationResult = validator.validateAuthCode(authCode);
                
                result.put("success", validationResult.isSuccess());
                result.put("message", validationResult.getMessage());
                // The timestamp comes from the validation result and stays in the map even if a
                // later step fails.
                result.put("timestamp", validationResult.getTimestamp());
                
                // 如果验证成功，保存授权码到文件
                if (validationResult.isSuccess()) {
                    AuthFileManager fileManager = AuthFileManager.getInstance();
                    // Saving happens inside the try, so if it throws, the catch replaces success
                    // with false and the message with the error, although validation passed.
                    fileManager.saveAuthCode(authCode);
                    LoggerUtil.writeInfoLog("Auth code validation SUCCESS");
                } else {
                    LoggerUtil.writeInfoLog(String.format("Auth code validation FAILED reason: %s", 
                                                         validationResult.getMessage()));
                }
                
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "Auth code validation error");
                
                result.put("success", false);
                result.put("message", "验证过程出现错误: " + e.getMessage());
            }
            
            return result;
        }
        // Other actions return null.
        return null;
    }
}
