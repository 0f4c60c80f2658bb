/*
 * Searches Elasticsearch log indices for message text. search first fixes the time window.
 * getTargetIndexList then maps log names to filebeat index prefixes and asks getDubboIndex (daily
 * indices) or getRedisIndex (hourly indices) which index names to use. One bool query then runs
 * across all of them, and search returns each hit's message field. Each method borrows a client
 * from ElasticSearchPoolUtil and returns it in finally. Elasticsearch failures surface as
 * BaseException with code 500.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;

/**
 * es help
 *
 */
public class EsSearchHelper {
    private static final Logger logger = Logger.getLogger(EsSearchHelper.class);

    /**
     * @Description:es模糊查询原始
     */
    public static List<String> search(Date startTime, Date endTime, List<String> logNames, String serverName, String ip, String logLevel, String keyword) {
        // If either bound is missing, both are replaced by the hour ending now, e.g. now 12:00
        // gives 11:00 to 12:00.
        if (ObjectUtils.isEmpty(startTime) || ObjectUtils.isEmpty(endTime)) {
            endTime = new Date();
            startTime = new Date(endTime.getTime() - 3600 * 1000);
        }
        // An end time in the future is clamped to now; the start is kept.
        if (endTime.getTime() > System.currentTimeMillis()) {
            endTime = new Date();
        }
        List<String> targetIndexList = getTargetIndexList(logNames, startTime, endTime);
        logger.debug("logKey-searchLog--targetIndexList->{}", targetIndexList);
        List<String> rs = new ArrayList<>();
        // The list is empty only when names match no known prefix, or when only redis/sql prefixes
        // are asked for and none of their indices exist.
        if (CollectionUtils.isEmpty(targetIndexList)) {
            throw new BaseException("500", "未查询到es索引，请检查ELK-Elasticsearch状态");
        }

        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // app_name and ip must each match as a whole phrase.
        if (StringUtils.isNotBlank(serverName)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("app_name", serverName));
        }
        if (StringUtils.isNotBlank(ip)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("ip", ip));
        }
        if (StringUtils.isNotBlank(logLevel)) {
            // The log level is a filter clause: it restricts hits without affecting scoring.
            boolQuery.filter(QueryBuilders.matchPhraseQuery("message", logLevel));
        }
        if (StringUtils.isNotBlank(keyword)) {
            // Parts split on "@KW@" must all appear, e.g. "timeout@KW@db" adds two required
            // phrases.
            List<String> keywordList = Arrays.asList(keyword.split("@KW@"));
            for (String keywordStr : keywordList) {
                boolQuery.must(QueryBuilders.matchPhraseQuery("message", keywordStr));
            }
        }
        // Both ends are inclusive and compared as epoch milliseconds.
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp").gte(startTime.getTime()).lte(endTime.getTime()).format("epoch_millis");
        boolQuery.filter(rangeQueryBuilder);
        // Up to 10000 hits (Elasticsearch's default result window) are read, not the default page
        // of 10, so the caller counts matches up to that; trackTotalHits only affects the total.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().query(boolQuery).trackTotalHits(true).size(10000);
        List<Map<String, Object>> mapList = new ArrayList<>();
        String[] targetIndexArr = new String[targetIndexList.size()];
        targetIndexList.toArray(targetIndexArr);
        // ignoreUnavailable and allowNoIndices are true, so end-period index names that were added
        // without an existence check do not fail the search if absent.
        SearchRequest searchRequest = new SearchRequest().indices(targetIndexArr).source(sourceBuilder).indicesOptions(IndicesOptions.fromOptions(true, true, true, false));
        RestHighLevelClient esClient = null;
        logger.debug("logKey-searchLog--->{}", searchRequest.buildDescription());
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            SearchResponse response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = response.getHits().getHits();
            mapList.addAll(Arrays.stream(hits).map(SearchHit::getSourceAsMap).collect(Collectors.toList()));
        } catch (Exception e) {
            // A failed search is logged and reported as an exception, not as an empty list.
            logger.error("es查询失败", e.getMessage());
            throw new BaseException("500", "es查询失败", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        // Assumes every hit's source has a message field.
        mapList.forEach(responseMap -> rs.add(responseMap.get("message").toString()));
        return rs;
    }

    /**
     * @Description:模糊查询获取索引_dubbo
     */
    protected static List<String> getDubboIndex(String indexPre, Date startTime, Date endTime) {
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            // 28800000 ms is eight hours.
            long eightHoure = 28800000L;
            long dayTime = 24 * 60 * 60 * 1000;

            //时间前移8小时后计算索引日期
            startTime = new Date(startTime.getTime() - eightHoure);
            endTime = new Date(endTime.getTime() - eightHoure);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            // day is the span rounded up to whole days. Example: 10:00 on day 1 to 09:00 on day 2
            // is 23 h, so day is 1.
            long day = (endTime.getTime() - startTime.getTime()) % dayTime > 0 ?
                    (endTime.getTime() - startTime.getTime()) / dayTime + 1 : (endTime.getTime() - startTime.getTime()) / dayTime;
            // On a single date the end-date index added below already covers the span. Example:
            // 01:00 to 05:00 gives day 1, reduced to 0, so only that date remains.
            if (sdf.format(startTime).equals(sdf.format(endTime)) && day > 0) {
                day = day - 1;
            }
            // Probes run oldest first, so the list stays chronological; each probe is one request.
            for (long i = day; i >= 1; i--) {
                String index = indexPre + sdf.format(new Date(endTime.getTime() - (i * dayTime)));
                GetIndexRequest request = new GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request, RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }
            // The end date's index is always added, without an existence check.
            targetIndedxList.add(indexPre + sdf.format(endTime));
        } catch (Exception e) {
            // A failed probe is reported as an exception, not as a shorter index list.
            logger.error("es查询失败", e.getMessage());
            throw new BaseException("500", "es查询失败", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        return targetIndedxList;
    }

    /**
     * @Description:模糊查询es索引
     */
    private static List<String> getTargetIndexList(List<String> names, Date startTime, Date endTime) {
        //模糊匹配索引
        List<String> targetIndexList = new ArrayList<>();
        // A null or empty list searches all seven prefixes.
        if (!CollectionUtils.isEmpty(names)) {
            for (String name : names) {
                StringBuilder stringBuilderLogName = new StringBuilder();
                // catalina logs are read from the tomcat prefix.
                if (name.equals("catalina")) {
                    name = "tomcat";
                }
                String logName = stringBuilderLogName.append("filebeat-").append(name).append("-").toString();
                // These five prefixes use daily indices and redis/sql use hourly ones. Any other
                // name adds nothing and raises no error.
                if (logName.equals("filebeat-sys-err-") || logName.equals("filebeat-sys-log-") || logName.equals("filebeat-sys-http-") || logName.equals("filebeat-sys-dubbo-") || logName.equals("filebeat-tomcat-")) {
                    targetIndexList.addAll(getDubboIndex(logName, startTime, endTime));
                } else if (logName.equals("filebeat-sys-redis-") || logName.equals("filebeat-sys-sql-")) {
                    targetIndexList.addAll(getRedisIndex(logName, startTime, endTime));
                }
            }
        } else {
            targetIndexList = getDubboIndex("filebeat-sys-http-", startTime, endTime);
            targetIndexList.addAll(getDubboIndex("filebeat-sys-dubbo-", startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-tomcat-", startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-sys-log-", startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-sys-err-", startTime, endTime));
            targetIndexList.addAll(getRedisIndex("filebeat-sys-redis-", startTime, endTime));
            targetIndexList.addAll(getRedisIndex("filebeat-sys-sql-", startTime, endTime));
        }

        return targetIndexList;
    }

    /**
     * @Description:模糊查询获取索引_redis
     */
    protected static List<String> getRedisIndex(String indexPre, Date startTime, Date endTime) {
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            // Same eight-hour shift as getDubboIndex, applied before hours and dates are read.
            long eightHoure = 28800000L;
            long dayTime = 24 * 60 * 60 * 1000;
            long hourTime = 60 * 60 * 1000;

            startTime = new Date(startTime.getTime() - eightHoure);
            endTime = new Date(endTime.getTime() - eightHoure);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            // Hourly index suffix: date plus hour of day.
            SimpleDateFormat sdfHour = new SimpleDateFormat("yyyy.MM.dd-HH");
            long hour = 0;
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startTime);
            int startHour = startCal.get(Calendar.HOUR_OF_DAY);
            Calendar endtCal = Calendar.getInstance();
            endtCal.setTime(endTime);
            int endHour = endtCal.get(Calendar.HOUR_OF_DAY);
            if (sdf.format(startTime).equals(sdf.format(endTime))) {
                // Example: 02:10 to 05:30 on one date gives 3, so hours 02, 03 and 04 are probed.
                hour = endHour - startHour;
            } else {
                hour = (24 - startHour) + endHour;
                // Calendar-day difference from midnight-parsed dates, rounded so a day that is not
                // exactly 24 h still counts as one. Example: 22:00 on day 1 to 01:00 on day 3
                // gives 2 + 1 + 24 = 27 hours.
                long day = Math.round((double) (sdf.parse(sdf.format(endTime)).getTime() - sdf.parse(sdf.format(startTime)).getTime()) / dayTime);
                if (day > 1) {
                    hour = hour + (24 * (day - 1));
                }
            }
            // Each hour from the start hour up to the one before the end hour is probed, oldest
            // first.
            for (long i = hour; i >= 1; i--) {
                String index = indexPre + sdfHour.format(new Date(endTime.getTime() - (i * hourTime)));
                GetIndexRequest request = new GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request, RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }
            int minute = endtCal.get(Calendar.MINUTE);
            int second = endtCal.get(Calendar.SECOND);
            // The end hour's index is added unchecked only when the end is past the top of the
            // hour. At exactly hh:00:00 that hour holds no part of the window.
            if (minute > 0 || second > 0) {
                targetIndedxList.add(indexPre + sdfHour.format(endTime));
            }
        } catch (Exception e) {
            logger.error("es查询失败", e.getMessage());
            // A failed probe fails the whole lookup rather than shortening the list.
            throw new BaseException("500", "es查询失败", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        return targetIndedxList;
    }
}
