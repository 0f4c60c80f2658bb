/*
 * Computes a value over a recent time window for one server. The nested holder creates the single
 * instance the first time getInstance is called. The search method ends the window at the current
 * time and starts it lastTime's span earlier, then passes the window and the other arguments
 * unchanged to the querier and returns its result.
 */
package weaver.monitor.rule.common.elk.service;

import java.util.Date;

import weaver.monitor.rule.common.elk.collect.PnResponseTimeQuerier;
import weaver.monitor.rule.common.util.TimeConverter;

public class PnResponseTimeService {
    private PnResponseTimeService() {
    }

    private static class PnResponseTimeServiceHolder {
        private static final PnResponseTimeService HOLDER = new PnResponseTimeService();
    }

    public static PnResponseTimeService getInstance() {
        return PnResponseTimeServiceHolder.HOLDER;
    }

    public Double searchLastTimeDataByServerName(String serverName, String lastTime,
                                                 String interval, String api, String field,
                                                 double pNum) {
        // The converted value is taken as milliseconds, so with 3600000 the window starts one hour
        // before now.
        long lastMillisecond = TimeConverter.convertToMillis(lastTime);
        Date now = new Date();
        Date start = new Date(now.getTime() - lastMillisecond);
        return PnResponseTimeQuerier.getInstance()
                .searchByServer(
                        serverName, start, now,
                        interval, api, field,
                        pNum
                );
    }
}
