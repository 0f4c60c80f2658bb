/*
 * Runs the install stage of a split task for operations named with an "ss_install_" prefix, using
 * a step object supplied by the caller. set_db_info binds the task's server_machine rows to one
 * database id, then runs three UI-rule checks and adds the queried database info to the request
 * body. auto_install and test_updateJars go to the install service. Every other option, and
 * set_db_info after its checks, is forwarded to the highest-priority UI rule.
 */
package weaver.monitor.rule.common.ui.control.split;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;
import weaver.monitor.rule.common.ui.services.split.server.SplitServerInstallService;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.util.RuleUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 拆分服务安装
 */
public class SplitInstallTaskControl extends BaseControl {

    private static Logger logger = Logger.getLogger(SplitInstallTaskControl.class);

    /**
     * 拆分服务安装相关
     */
    private SplitServerInstallService splitServerInstallService;

    /**
     * The JdbcTemplate is looked up from the Spring context when the class is initialised, so the
     * context must already be available at that point.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public SplitInstallTaskControl() {
        splitServerInstallService = SplitServerInstallService.getInstance();
    }

    /**
     * splitServerTask must not be null, because it is dereferenced before any option is checked.
     */
    @SuppressWarnings("unchecked")
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody, SplitServerTaskStep splitServerTask) throws Exception {
        // 微服务安装规则 安装包ID = task_id
        UIExecutable uiRule = RuleUtil.getHighPriorityUIRule();

        // 标记安装包ID
        splitServerTask.setInstallTaskId(splitServerTask.getTaskId());

        // For example, "ss_install_auto_install.json" becomes "auto_install.json".
        String installOption = operation.replace("ss_install_", "");
        if (installOption.equals("set_db_info.json")) {
            // 设置新的数据库
            // 根据拆分编号获取主数据库编号
            String dbIdSql = "select db_id from server_machine where id=?";
            String upSmDbId = "update server_machine set db_id=?,db_bind=1 where task_id=?";
            // A config property keyed by the task id supplies the server_machine id whose db_id is
            // read. Spring's queryForObject throws if no row matches, and the update then applies
            // that db_id with db_bind=1 to every row of the task.
            Integer dbId = jdbcTemplate.queryForObject(dbIdSql, new Object[]{
                    SplitConfigManager.getProp(splitServerTask.getTaskId(), null)
            }, Integer.class);
            jdbcTemplate.update(upSmDbId, new Object[]{dbId, splitServerTask.getTaskId()});
            // 查询库信息
            Map<String, Object> rq = new HashMap<>();
            rq.put("taskId", splitServerTask.getTaskId());
            JSONObject createDbDownload = (JSONObject) JSON.toJSON(uiRule.customPost("create_db_download.json", request, response, rq));
            // As in the other split control, the first failed UI-rule reply is returned as is and
            // stops the remaining checks.
            if (!createDbDownload.getBoolean("success")) {
                return createDbDownload;
            }
            JSONObject queryDbInfo = (JSONObject) JSON.toJSON(uiRule.customPost("query_db_info.json", request, response, rq));
            if (!queryDbInfo.getBoolean("success")) {
                return queryDbInfo;
            }
            JSONArray data = queryDbInfo.getJSONArray("data");
            data.get(0);
            // 存在的库 需要判断拉下来的是否和当前的一致

            JSONObject checkNeedCurrentDb = (JSONObject) JSON.toJSON(uiRule.customPost("check_needCurrentDb.json", request, response, rq));
            if (!checkNeedCurrentDb.getBoolean("success")) {
                return checkNeedCurrentDb;
            }
            requestBody.put("dbInfo", data);

        } else if (installOption.equals("auto_install.json")) {
            // 执行自动安装
            return splitServerInstallService.autoInstall(splitServerTask);
        } else if (installOption.equals("test_updateJars.json")) {
            // The jar update is a static call, and the constant true is returned instead of
            // forwarding to the UI rule.
            SplitServerInstallService.updateJars(splitServerTask);
            return true;
        }
        // Unhandled options, and set_db_info.json with dbInfo added to the body, are forwarded to
        // the UI rule by their stripped name.
        return JSON.toJSON(uiRule.customPost(installOption, request, response, requestBody));
    }
}
