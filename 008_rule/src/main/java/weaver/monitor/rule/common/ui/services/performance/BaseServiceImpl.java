/*
 * Works out which day-stamped or hour-stamped Elasticsearch indexes cover a query time range, and
 * keeps only the ones that exist. Both methods shift the range eight hours earlier. They then
 * build index names from a prefix plus a formatted time, and ask the cluster about each name
 * through a client borrowed from ElasticSearchPoolUtil. The names that exist are returned oldest
 * first. Any error is printed and ends the scan early, and the list holds whatever names were
 * found up to that point.
 */
package weaver.monitor.rule.common.ui.services.performance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

import weaver.monitor.es.ElasticSearchPoolUtil;

public class BaseServiceImpl {
    
    /**
     * 获取排查时间内dubbo的日志的索引（es）
     * @param indexPre 索引前缀
     * @param startTime 查询开始时间
     * @param endTime 查询结束时间
     */
    protected List<String> getDubboIndex(String indexPre, Date startTime, Date endTime){
        // Declared outside the try so the finally block can hand the client back to the pool even
        // when getting it, or any lookup, throws.
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<String>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            // Both products are computed in int and then widened; the larger one, 86,400,000,
            // still fits below 2^31.
            long eightHoure = 8 * 60 * 60 * 1000;
            long dayTime = 24 * 60 * 60 * 1000;
            //将查询条件的时区设置成es的时区
            startTime = new Date(startTime.getTime() - eightHoure);
            endTime = new Date(endTime.getTime() - eightHoure);
            // Day names come from formatting the shifted instants in the JVM's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            // Ceiling of the span in whole days: a 30-hour span leaves a 6-hour remainder, so day
            // becomes 2, while exactly 48 hours gives 2 with no round-up.
            long day = (endTime.getTime() - startTime.getTime()) % dayTime > 0 ?
                                                    (endTime.getTime() - startTime.getTime()) / dayTime + 1 :
                                                    (endTime.getTime() - startTime.getTime()) / dayTime;
            // For 10:00 to 14:00 on one day, day is 1 and drops to 0, so only the end day is
            // checked. For 22:00 to 02:00 on the next day, day stays 1, and the loop adds the
            // start day's index.
            if(sdf.format(startTime).equals(sdf.format(endTime)) && day > 0){//如果是同一天需要减1
                day = day -1;
            }
            // Walks from the farthest day back toward endTime so names accumulate oldest first;
            // names with no index are skipped silently.
            for (long i = day; i >= 1; i--) {
                String index = indexPre + sdf.format(new Date(endTime.getTime() - i * dayTime));//获取前i天的索引
                GetIndexRequest request = new GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request , RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }
            // The end day is always checked, outside the loop, so a range inside a single day
            // still yields at most one name.
            String index = indexPre + sdf.format(endTime);//获取endtime的索引
            GetIndexRequest request = new GetIndexRequest();
            request.indices(index);
            boolean flag = esClient.indices().exists(request , RequestOptions.DEFAULT);
            if (flag) {
                targetIndedxList.add(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        return targetIndedxList;
    }
    
       /**
     * 获取排查时间内redis的日志的索引（es）
     * @param indexPre 索引前缀
     * @param startTime 查询开始时间
     * @param endTime 查询结束时间
     */
    protected List<String> getRedisIndex(String indexPre, Date startTime, Date endTime){
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<String>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            long eightHoure = 8 * 60 * 60 * 1000;
            long dayTime = 24 * 60 * 60 * 1000;
            long hourTime = 60 * 60 * 1000;
            //将查询条件的时区设置成es的时区
            startTime = new Date(startTime.getTime() - eightHoure);
            endTime = new Date(endTime.getTime() - eightHoure);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            // Hourly index names carry the hour of day after a dash, in the default time zone,
            // like the day formatter.
            SimpleDateFormat sdfHour = new SimpleDateFormat("yyyy.MM.dd-HH");
            long hour = 0;
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startTime);
            // Only whole hours are compared; the minutes of startTime play no part in the count.
            int startHour = startCal.get(Calendar.HOUR_OF_DAY);
            Calendar endtCal = Calendar.getInstance();
            endtCal.setTime(endTime);
            int endHour = endtCal.get(Calendar.HOUR_OF_DAY);
            // Same day: plain hour difference. For example, 10:15 to 13:30 gives 13 - 10 = 3.
            if(sdf.format(startTime).equals(sdf.format(endTime))){
                hour = endHour - startHour;
            }else {
                // Different days: the hours left in the start day plus the hours already gone in
                // the end day.
                hour = 24 - startHour + endHour;
                // Calendar days between the two dates. Each day beyond the first adds 24 hours.
                // Example: 22:00 to 00:00 two days later gives day=2 and hour=2+24=26.
                long day = Math.round((double) (sdf.parse(sdf.format(endTime)).getTime() - sdf.parse(sdf.format(startTime)).getTime()) / dayTime);
                // A gap of exactly one calendar day is already covered by the sum above; each
                // extra day adds 24.
                if (day > 1){//将中间的天折算成小时
                    hour += 24 * (day -1);
                }
            }
            // Each step goes i hours back from endTime and lets the formatter cut the time to its
            // hour. For 10:15 to 13:30, i = 3, 2, 1 gives the hours 10, 11 and 12, oldest first.
            for (long i = hour; i >= 1; i--) {
                String index = indexPre + sdfHour.format(new Date(endTime.getTime() - i * hourTime));//获取前i小时的索引
                GetIndexRequest request = new GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request , RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }
            //endTime分钟或秒如果不为0，也要加上该索引
            int minute = endtCal.get(Calendar.MINUTE);
            int second = endtCal.get(Calendar.SECOND);
            if (minute > 0 || second > 0) {
                String index = indexPre + sdfHour.format(endTime);//获取endtime的索引
                GetIndexRequest request = new GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request , RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        return targetIndedxList;
    }
    
    
}
