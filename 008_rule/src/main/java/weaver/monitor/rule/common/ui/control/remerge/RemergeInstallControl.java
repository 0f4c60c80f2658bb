/*
 * Routes remerge-install operations. It strips the rs_install_ prefix and records an install task.
 * set_db_info.json and auto_install.json are served by the install service. Any other option goes
 * to the highest-priority UI rule, and fastjson converts that rule's result.
 */
package weaver.monitor.rule.common.ui.control.remerge;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.services.remerge.RemergeServerInstallService;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 合并服务器安装界面控制器
 *
 */
public class RemergeInstallControl {

    private static Logger logger = Logger.getLogger(RemergeInstallControl.class);

    private RemergeServerInstallService remergeServerInstallService = RemergeServerInstallService.getInstance();

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody) throws Exception {

        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();

        // Example: rs_install_set_db_info.json becomes set_db_info.json. replace removes every
        // occurrence of the prefix, not only a leading one.
        String installOption = operation.replace("rs_install_", "");
        // This runs before the option is examined, so every install operation calls
        // saveInstallTask first, including those handled by the UI rule.
        remergeServerInstallService.saveInstallTask();
        if (installOption.equals("set_db_info.json")) {
            return remergeServerInstallService.setDbInfo(request, response, requestBody);
        } else if (installOption.equals("auto_install.json")) {
            // 调用任务服务
            return remergeServerInstallService.autoInstall();
        } else {
            return JSON.toJSON(uiRule.customPost(installOption, request, response, requestBody));
        }
    }
}
