/*
 * Pushes dashboard data over WebSocket to each registered page whenever this scheduled rule runs.
 * Pages register their chart settings through putCache into dataCache, keyed by page id. process
 * walks those keys, drops pages that are no longer online, and sends each remaining page two maps:
 * first a set of status and log results, then a set of chart results. Each result is fetched in
 * its own try block, so a failing service or a missing or mistyped setting only leaves that one
 * key out of the map, and the rest are still sent.
 */
package weaver.monitor.rule.common.ui.dashBoardCards;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.elk.collect.DashboardDataQuerier;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.SystemInfoService;
import weaver.monitor.rule.common.ui.services.TimeTopService;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.vo.input.CptTopIptVO;
import weaver.monitor.vo.input.DBTimeTopIptVO;
import weaver.monitor.vo.input.MemInfoIptVO;
import weaver.monitor.vo.input.RedisTopIptVO;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketServer;

public class CardDataSocketRule extends CronScheduleRuleTemplate {

  /**
   * The outer key is the page id, and the inner map holds that page's settings such as top counts,
   * intervals and time ranges; values are cast to Integer, Long or String when read, so putCache
   * callers must store those types.
   */
  public static ConcurrentHashMap<String, Map<String, Object>> dataCache = new ConcurrentHashMap<>();

  /**
   * Any exception that escapes the per-section blocks, such as one from the online check or from a
   * send, ends the whole loop for this run and is dropped.
   */
  @Override
  public void process() {

    try {

      SystemInfoService systemInfoService = SystemInfoService.getInstance();

      DashBoardService dashBoardService = DashBoardService.getInstance();

      // 遍历所有已缓存的页面
      for (String targetPage : dataCache.keySet()) {

        // rs and chartRs are created afresh for every page in the loop.
        Map<String, Object> rs = new HashMap<>();
        Map<String, Object> chartRs = new HashMap<>();

        // Removing the current key during iteration is allowed because the ConcurrentHashMap key
        // set iterator is weakly consistent; the page gets data again only after putCache adds it
        // back.
        if (!WebSocketServer.checkOnline(targetPage)) {

          // 不在线直接删除
          dataCache.remove(targetPage);
          continue;
        }

        try {

          rs.put("getMonitorStatus.json", dashBoardService.getMonitorStatus());
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          rs.put("getServerStatus.json", dashBoardService.getServerStatus());
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          // A missing optionLogCount casts to null and is passed on; a value of another type
          // throws ClassCastException, which drops only this entry.
          rs.put("getOptionLog.json", dashBoardService.getOptionLog((Integer) dataCache.get(targetPage).get("optionLogCount")));
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          rs.put("getWarnStatistics.json", dashBoardService.getWarnStatistics((Long) dataCache.get(targetPage).get("warnStatisticsTime")));
        } catch (Exception e) {
          e.printStackTrace();
        }

        try {
          rs.put("getSystemInfo.json", systemInfoService.getSystemInfo());
        } catch (Exception e) {
          e.printStackTrace();
        }

        // The status map goes out as its own message before any chart query runs, so the page
        // receives it without waiting for the charts.
        SendWsProcessor.getInstance().sendWebsocket(targetPage, rs);


        /**
         * 图表
         */

        // http平均请求时长排名
        try {

          // The same stored range is parsed twice: once under the time key for the chart window,
          // and once under judgmentsTime for the separate window passed as the last two arguments.
          Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpAvgRTRQ"), "time");
          Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpAvgRTRQ"), "judgmentsTime");
          Date judgmentsStartTime = formatDataForJudgments.get("startTime");
          Date judgmentsEndTime = formatDataForJudgments.get("endTime");
          // Only a missing judgments end triggers the default, and it also replaces any judgments
          // start that was set; the window becomes the ten minutes before the chart end, so a
          // chart end of 12:30 gives 12:20 to 12:30.
          if (judgmentsEndTime == null) {
            Calendar calendar = Calendar.getInstance();
            // A missing chart endTime makes setTime throw, which skips this chart.
            calendar.setTime(formatData.get("endTime"));
            calendar.add(Calendar.MINUTE, -10);
            Date avgStartTime = calendar.getTime();

            judgmentsStartTime = avgStartTime;
          }
          if (judgmentsEndTime == null) {
            judgmentsEndTime = formatData.get("endTime");
          }

          chartRs.put("httpAverageResponseTimeTop.json", DashboardDataQuerier.getInstance()
                  .httpAverageResponseTimeTop(
                          formatData.get("startTime"),
                          formatData.get("endTime"),
                          (Integer) dataCache.get(targetPage).get("httpAvgRTTopNum"),
                          (String) dataCache.get(targetPage).get("httpAvgRTInterval"),
                          judgmentsStartTime, judgmentsEndTime));

        } catch (Exception e) {
        }

        // dubbo提供者平均响应时长
        try {

          // Only one of the two dubbo charts is built per run, chosen by the page's dubboChart
          // setting; any other value, or none, skips both.
          if ("Provider".equals(dataCache.get(targetPage).get("dubboChart"))) {

            Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboProviderAvgRTRQ"), "time");
            Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboProviderAvgRTRQ"), "judgmentsTime");
            Date judgmentsStartTime = formatDataForJudgments.get("startTime");
            Date judgmentsEndTime = formatDataForJudgments.get("endTime");
            if (judgmentsEndTime == null) {
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(formatData.get("endTime"));
              calendar.add(Calendar.MINUTE, -10);
              Date avgStartTime = calendar.getTime();

              judgmentsStartTime = avgStartTime;
            }
            if (judgmentsEndTime == null) {
              judgmentsEndTime = formatData.get("endTime");
            }

            chartRs.put("dubboProviderAverageResponseTimeTop.json", DashboardDataQuerier.getInstance()
                    .dubboProviderAverageResponseTimeTop(
                            formatData.get("startTime"),
                            formatData.get("endTime"),
                            (Integer) dataCache.get(targetPage).get("dubboProviderAvgRTTopNum"),
                            (String) dataCache.get(targetPage).get("dubboProviderAvgRTInterval"),
                            judgmentsStartTime, judgmentsEndTime));
          }
        } catch (Exception e) {
        }

        // dubbo消费者平均响应时长
        try {

          if ("Consumer".equals(dataCache.get(targetPage).get("dubboChart"))) {

            Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboConsumerAvgRTRQ"), "time");
            Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboConsumerAvgRTRQ"), "judgmentsTime");
            Date judgmentsStartTime = formatDataForJudgments.get("startTime");
            Date judgmentsEndTime = formatDataForJudgments.get("endTime");
            if (judgmentsEndTime == null) {
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(formatData.get("endTime"));
              calendar.add(Calendar.MINUTE, -10);
              Date avgStartTime = calendar.getTime();

              judgmentsStartTime = avgStartTime;
            }
            if (judgmentsEndTime == null) {
              judgmentsEndTime = formatData.get("endTime");
            }

            chartRs.put("dubboConsumerAverageResponseTimeTop.json", DashboardDataQuerier.getInstance()
                    .dubboConsumerAverageResponseTimeTop(
                            formatData.get("startTime"),
                            formatData.get("endTime"),
                            (Integer) dataCache.get(targetPage).get("dubboConsumerAvgRTTopNum"),
                            (String) dataCache.get(targetPage).get("dubboConsumerAvgRTInterval"),
                            judgmentsStartTime, judgmentsEndTime));
          }
        } catch (Exception e) {
        }

        // httpapi访问量statistics
        try {

          // This chart uses only the chart window and has no judgments window.
          Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpApiTopRQ"), "time");

          // intValue makes a missing httpApiTopTopNum throw NullPointerException, so the chart is
          // left out rather than queried with null.
          chartRs.put("httpApiTopHistogram.json", DashboardDataQuerier.getInstance().httpAccessCountTop(
                  formatData.get("startTime"),
                  formatData.get("endTime"),
                  ((Integer) dataCache.get(targetPage).get("httpApiTopTopNum")).intValue()));

        } catch (Exception e) {
        }

        // http qpi
        try {

          Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpQpiRQ"), "time");
          Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("httpQpiRQ"), "judgmentsTime");
          Date judgmentsStartTime = formatDataForJudgments.get("startTime");
          Date judgmentsEndTime = formatDataForJudgments.get("endTime");
          // Same default as the other charts but with a three-minute window, so a chart end of
          // 12:30 gives 12:27 to 12:30.
          if (judgmentsEndTime == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(formatData.get("endTime"));
            calendar.add(Calendar.MINUTE, -3);
            Date avgStartTime = calendar.getTime();

            judgmentsStartTime = avgStartTime;
          }
          if (judgmentsEndTime == null) {
            judgmentsEndTime = formatData.get("endTime");
          }

          chartRs.put("httpQpiTop.json", DashboardDataQuerier.getInstance().httpQpiTop(
                  formatData.get("startTime"),
                  formatData.get("endTime"),
                  (Integer) dataCache.get(targetPage).get("httpQpiTopNum"),
                  (String) dataCache.get(targetPage).get("httpQpiInterval"),
                  judgmentsStartTime, judgmentsEndTime));

        } catch (Exception e) {
        }

        // dubbo qpi
        try {

          // Like the access count chart, this dubbo chart takes no judgments window.
          Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("dubboApiRQ"), "time");

          chartRs.put("dubboApiTop.json", DashboardDataQuerier.getInstance().dubboQpiTop(
                  formatData.get("startTime"),
                  formatData.get("endTime"),
                  (Integer) dataCache.get(targetPage).get("dubboApiTopNum"),
                  (String) dataCache.get(targetPage).get("dubboApiInterval")));

        } catch (Exception e) {
        }

        // sql平均执行时间，top
        try {

          Map<String, Date> formatData = DateUtil.getFormatDate(dataCache.get(targetPage).get("sqlTimeRQ"), "time");
          Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(dataCache.get(targetPage).get("sqlTimeRQ"), "judgmentsTime");
          Date judgmentsStartTime = formatDataForJudgments.get("startTime");
          Date judgmentsEndTime = formatDataForJudgments.get("endTime");
          if (judgmentsEndTime == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(formatData.get("endTime"));
            calendar.add(Calendar.MINUTE, -10);
            Date avgStartTime = calendar.getTime();

            judgmentsStartTime = avgStartTime;
          }
          if (judgmentsEndTime == null) {
            judgmentsEndTime = formatData.get("endTime");
          }

          String api = "filebeat-sys-sql-";

          // Builds a query string from the judgments window with a top count fixed at 3;
          // averageSqlTimeTop then receives it together with the chart window, the page's interval
          // and top count, and the same prefix and field name.
          String queryString = DashboardDataQuerier.getInstance().searchAvgResponseTimeTopNServer(judgmentsStartTime, judgmentsEndTime, 3, api, null, "sqlTime");

          chartRs.put("sqlTimeTop.json", DashboardDataQuerier.getInstance().averageSqlTimeTop(
                  formatData.get("startTime"),
                  formatData.get("endTime"),
                  (String) dataCache.get(targetPage).get("sqlTimeInterval"),
                  (Integer) dataCache.get(targetPage).get("sqlTimeTopNum"),
                  api, queryString, "sqlTime"));

        } catch (Exception e) {
        }

        // 未处理的预警列表
        try {

          Object obj = DashBoardService.getInstance().getWarningList();
          chartRs.put("getWarnList.json", obj);
        } catch (Exception e) {
        }

        // cpu内存负载
        try {

          // Unlike the fixed-size rankings below, the load card takes both of its counts from the
          // page settings.
          Object obj = DashBoardService.getInstance().getServerLoad(
                  (Integer) dataCache.get(targetPage).get("loadAvgNum"),
                  (Integer) dataCache.get(targetPage).get("loadAvgTopNum"));

          chartRs.put("dashBoardCards_machineInfoCards.json", obj);
        } catch (Exception e) {
        }

        // cpu使用率排行榜
        try {

          // The CPU, Redis, memory, disk and database rankings ignore page settings and each asks
          // for the top 3 with time set to 1.
          CptTopIptVO cptTopIptVO = CptTopIptVO.builder().topNum(3).time(1).build();
          chartRs.put("getCpuTop.json", new TimeTopService().getCpuTop(cptTopIptVO));
        } catch (Exception e) {
        }
        //  redisTop展示
        try {

          RedisTopIptVO redisTopIptVO = RedisTopIptVO.builder().topNum(3).time(1).build();
          chartRs.put("getRedisTop.json", new TimeTopService().getRedisTop(redisTopIptVO));
        } catch (Exception e) {
        }
        //  获取TopN的内存信息
        try {

          MemInfoIptVO memInfo = MemInfoIptVO.builder().topNum(3).time(1).build();
          chartRs.put("getMemInfoTop.json", new TimeTopService().getMemInfoTop(memInfo));
        } catch (Exception e) {
        }
        // entityDiskTop
        try {

          MemInfoIptVO memInfo = MemInfoIptVO.builder().topNum(3).time(1).build();
          // The disk ranking reuses the memory input type with the same fixed values.
          chartRs.put("getEntityDiskTop.json", new TimeTopService().getEntityDiskTop(memInfo));
        } catch (Exception e) {
        }
        // dbTimeTop
        try {

          DBTimeTopIptVO batchStartReq = DBTimeTopIptVO.builder().topNum(3).time(1).build();
          chartRs.put("getDBTimeTop.json", new TimeTopService().getDBTimeTop(batchStartReq));
        } catch (Exception e) {

        }
        // 未处理预警
        try {

          // This is a second, separate fetch of the warning list, keyed for the warning card, so
          // it can differ from getWarnList.json if warnings change in between.
          chartRs.put("dashBoardCards_WarmInfoCards.json", DashBoardService.getInstance().getWarningList());
        } catch (Exception e) {
        }
        // Chart results go out as a second message holding only the keys whose sections succeeded.
        SendWsProcessor.getInstance().sendWebsocket(targetPage, chartRs);
      }
    } catch (Exception e) {
    }
  }

  /**
   * @param targetPage    页面标识
   * @param cacheName     数据缓存key
   * @param cacheSettings 缓存对象
   */
  public static void putCache(String targetPage, String cacheName, Object cacheSettings) {

    // A blank page id is ignored, so no blank key ever enters dataCache.
    if (StringUtils.isBlank(targetPage)) {

      return;
    }

    // Takes the page's existing settings map or starts a new one; a new setting replaces any
    // earlier value under the same cacheName and leaves the others untouched.
    Map<String, Object> cacheMap = dataCache.get(targetPage);
    if (cacheMap == null) {

      cacheMap = new HashMap<>();
    }

    cacheMap.put(cacheName, cacheSettings);
    // Putting the map back registers a page seen for the first time, so process starts serving it
    // on its next run; for an existing page it stores the same map again.
    dataCache.put(targetPage, cacheMap);
  }
}
