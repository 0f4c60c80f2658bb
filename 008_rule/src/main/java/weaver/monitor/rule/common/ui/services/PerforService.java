/*
 * Turns performance search requests into calls on a PerformanceServiceImpl, filling a default time
 * window and mapping the two sort fields to one numeric code. performanceApps and list never
 * return null: a null app list, result or hit list is replaced by an empty one.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import weaver.monitor.rule.common.ui.services.performance.MonitorHttpList;
import weaver.monitor.rule.common.ui.services.performance.MonitorTomcatLogList;
import weaver.monitor.rule.common.ui.services.performance.PerformanceService;
import weaver.monitor.rule.common.ui.services.performance.PerformanceServiceImpl;
import weaver.monitor.vo.input.PerformanceSearchEntity;

public class PerforService {

    private PerformanceService performanceService = new PerformanceServiceImpl();

    public List<String> performanceApps() {
        List<String> appNames = performanceService.apps();
        if(appNames == null || appNames.isEmpty()) {
            appNames = new ArrayList<>();
        }
        return appNames;
    }

    public MonitorHttpList list(PerformanceSearchEntity performanceSearchEntity) {
        String employeeId = performanceSearchEntity.getEmployeeId();
        String path = performanceSearchEntity.getPath();
        String tenantKey = performanceSearchEntity.getTenantKey();
        String wid = performanceSearchEntity.getWid();
        String appName = performanceSearchEntity.getAppName();


        Date startTime = performanceSearchEntity.getStartTime();
        Date endTime = performanceSearchEntity.getEndTime();
        // If either bound is missing, both are replaced by the last hour: 3600 * 1000 ms before
        // now up to now.
        if (startTime == null || endTime == null) {
            endTime = new Date();
            startTime = new Date(endTime.getTime() - 3600 * 1000);
        }
        //分页信息
        long pageNum = performanceSearchEntity.getPageNum();
        long pageSize = performanceSearchEntity.getPageSize();

        // Sort codes: 1 request time descending (default), 3 request time ascending, 2 response
        // time descending, 4 response time ascending; requestTsSort wins, e.g. requestTsSort "asc"
        // with responseTimeSort "desc" gives 3.
        int sort = 1;
        String requestTsSort = performanceSearchEntity.getRequestTsSort();
        String responseTimeSort = performanceSearchEntity.getResponseTimeSort();
        if ("asc".equals(requestTsSort)) sort = 3;
        else if ("desc".equals(requestTsSort)) sort = 1;
        else if ("asc".equals(responseTimeSort)) sort = 4;
        else if ("desc".equals(responseTimeSort)) sort = 2;

        MonitorHttpList data = performanceService.search(employeeId, path, sort, appName, startTime, endTime, pageNum, pageSize, "tomcat", wid,tenantKey);
        if(data == null) {
            data = new MonitorHttpList();
        }
        if(data.getMonitorHttpList() == null) {
            data.setMonitorHttpList(new ArrayList<>());
        }
        // Allinone is set false on every result, including an empty one built above.
        data.setAllinone(false);
        return data;
    }

    public Object info(PerformanceSearchEntity performanceSearchEntity) {
        String requestTs = performanceSearchEntity.getRequestTs();
        String wid = performanceSearchEntity.getWid();
        // Looks up the log detail by wid and request timestamp and returns it unchanged, possibly
        // null.
        MonitorTomcatLogList monitorTomcatLogList = performanceService.queryLogInfo(wid, requestTs);
        return monitorTomcatLogList;
    }
}
