package weaver.monitor.rule.common.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.controller.UIController;
import weaver.monitor.rule.common.template.RuleTemplate;
import weaver.monitor.rule.ui.UIExecutable;

/**
 * The UI rule of the rule-ui cluster: runs a screen operation on the part that serves it, through
 * the web entry's dispatch (hooken* on MonitorInterface, emonitorUp_* on the upgrade controller,
 * cloud* on the cloud upgrade controller, spec_process on the open api, any other on the Control
 * whose class file names the operation).
 */
public class UIRule extends RuleTemplate implements UIExecutable {

    @Override
    public Object customPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
        return UIController.dispatch(operation, request, response, requestBody);
    }
}
