/*
 * Declares the performance queries callers use: the list of application names, a search returning
 * a MonitorHttpList filtered by application, ip, port, keyword, date range and warn with start,
 * limit, sort and order arguments, and a log lookup by application and keyword.
 */
package weaver.monitor.rule.common.ui.services.performance;

import java.util.Date;
import java.util.List;

public interface PerformanceService {

    List<String> apps();

    MonitorHttpList search(String application,
                           String ip,
                           int port,
                           String keyword,
                           Date startDate,
                           Date endDate,
                           long start,
                           long limit,
                           String sort,
                           String order,
                           String warn);

    MonitorTomcatLogList queryLogInfo(String application, String keyword);
}
