/*
 * Routes JSON POST actions for application-log screens, keyed on the action name, to log settings,
 * server-name, IP and log-type lookups, and a paged log search. Each branch reads its parameters
 * from the request body map and wraps the result in an HttpResponse. The log search queries the
 * dashboard data querier once by the given server name. If nothing is found, it retries once under
 * a related product or trimmed service name. Its result is then merged with a linkage map before
 * being returned.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.search.sort.SortOrder;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.elk.collect.DashboardDataQuerier;
import weaver.monitor.rule.common.elk.entity.LogResultEntity;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.bean.PageBean;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.ApplogService;
import weaver.monitor.rule.common.ui.services.MonitorIp;
import weaver.monitor.util.POJOUtil;

public class ApplogControl extends BaseControl {

    @Override
    public Object doPost(String action, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestbody) {
        if ("getApplogSetting.json".equals(action)) {
            return HttpResponse.createInstance(new ApplogService().getSetting(requestbody));
        } else if ("updateApplogSetting.json".equals(action)) {
            return HttpResponse.createInstance(new ApplogService().updateSetting(requestbody));
        } else if ("serverNamesBrowser.json".equals(action)) {
            // Both values are cast straight to String, so a non-string value in the body fails
            // with ClassCastException.
            String ip = (String) requestbody.get("ip");
            String search = (String) requestbody.get("search");
            return HttpResponse.createInstance(MonitorIp.getInstance().getServerNames(search, ip));
        } else if ("ipBrowser.json".equals(action)) {
            String serverName = (String) requestbody.get("serverName");
            String search = (String) requestbody.get("search");
            return HttpResponse.createInstance(MonitorIp.getInstance().getIps(search, serverName));
        } else if ("logType.json".equals(action)) {
            return HttpResponse.createInstance(MonitorIp.getInstance().getLogTypes());
        } else if ("searchApplog.json".equals(action)) {
            // Appending "" lets the timestamp arrive as Integer, Long or String, but a missing key
            // becomes "null" and Long.parseLong throws NumberFormatException.
            Date startTime = new Date(Long.parseLong(requestbody.get("startTime") + ""));
            Date endTime = new Date(Long.parseLong(requestbody.get("endTime") + ""));
            String logName = (String) requestbody.get("logName");
            // "sys", "SYS" or any other casing is rewritten to "sys-log"; any other name is passed
            // through unchanged.
            if(StringUtils.equalsIgnoreCase(logName, "sys")) logName = "sys-log";
            String sort = requestbody.get("sort") + "";
            String serverName = (String) requestbody.get("serverName");
            String wid = (String) requestbody.get("wid");
            String employeeId = (String) requestbody.get("employeeId");
            String tenantKey = (String) requestbody.get("tenantKey");
            String ip = (String) requestbody.get("ip");
            String logLevel = (String) requestbody.get("logLevel");
            String keyword = (String) requestbody.get("keyword");
            Integer pageNum = (Integer) requestbody.get("pageNum");
            Integer pageSize = (Integer) requestbody.get("pageSize");
            // Only the exact string "1" selects descending order; anything else, including a
            // missing value (which becomes "null"), stays ascending.
            SortOrder sortOrder = SortOrder.ASC;
            if(sort.equals("1")) {
                sortOrder = SortOrder.DESC;
            }
            // Passed into each search call and merged into the response afterwards.
            Map<String, Set<String>> linkage = new HashMap<>();
            //按照产品名及服务模块名查询
            PageBean<LogResultEntity> rs = DashboardDataQuerier.getInstance().search(startTime, endTime, logName, serverName, ip, logLevel, keyword, pageNum, pageSize, sortOrder, linkage, wid, employeeId, tenantKey);
            //兼容产品级别日志查询
            if (serverName != null) {
                // The fallback runs only when the first search returned an empty list. Example:
                // "order-service" whose product is itself is retried as "order". A server whose
                // product differs is retried under the product name.
                String productName = MicroServerManager.getInstance().getProductByServerName(serverName);
                if (rs.getList().size() == 0) {
                    if (productName.equals(serverName)) {
                        if (serverName.endsWith("-service")) {
                            serverName = serverName.replace("-service", "");
                            rs = DashboardDataQuerier.getInstance().search(startTime, endTime, logName, serverName, ip, logLevel, keyword, pageNum, pageSize, sortOrder, linkage, wid, employeeId, tenantKey);
                        }
                    } else {
                        rs = DashboardDataQuerier.getInstance().search(startTime, endTime, logName, productName, ip, logLevel, keyword, pageNum, pageSize, sortOrder, linkage, wid, employeeId, tenantKey);
                    }
                }
            }
            Map<String, Object> rsMap = POJOUtil.beanToMap(rs);
            // Linkage entries are added after the bean fields, so a linkage key with the same name
            // as a page field replaces that field.
            rsMap.putAll(linkage);
            return HttpResponse.createInstance(rsMap);
        } else if ("getServerLogList.json".equals(action)) {
            return HttpResponse.createInstance(new ApplogService().getServerLogList(requestbody));
        } else if ("updatePrintLogSetting.json".equals(action)) {
            return HttpResponse.createInstance(new ApplogService().updateTaskSetting(requestbody));
        }
        // Unrecognised actions fall through to a null result.
        return null;
    }
}
