package weaver.monitor.rule.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A rule that serves the screen operations (/cp/&lt;operation&gt;). The rule host hands out the loaded
 * one of highest priority (weaver.monitor.util.RuleUtil.getHighPriorityUIRule).
 */
public interface UIExecutable {

    Object customPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception;
}
