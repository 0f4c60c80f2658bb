/*
 * Turns dashboard requests into Elasticsearch searches. Each public method resolves its target
 * indices through the BaseQuerier helpers for the time window. It then builds a bool query with an
 * inclusive epoch-millis @timestamp filter and an optional query-string filter, and runs it
 * through execute, which borrows a pooled client and hands it back. TopN lists come from a single
 * terms aggregation in topList. Series and Top1 details make two searches: topList over the
 * judgment window picks the keys, then a second search over the shown window is restricted to
 * those keys. The single shared instance holds no fields, so concurrent callers share nothing
 * mutable.
 */
package weaver.monitor.rule.common.elk.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.LongBounds;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Avg;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.rule.common.elk.entity.LogResultEntity;
import weaver.monitor.rule.common.ui.bean.PageBean;

/**
 * The home-page dashboard's figures from the logs in Elasticsearch: the application log search,
 * and the TopN of the HTTP (filebeat-sys-http-*, by requestUri, responseTime), Dubbo
 * (filebeat-sys-dubbo-*, by class_path, time; log_class sys.provider.log / sys.consumer.log) and
 * SQL (filebeat-sys-sql-*, by sqlId, sqlTime) calls.
 * <p>
 * Shapes of the answers: a TopN is a list of {name, value}, best first; a TopN over time is a map
 * from each of the TopN (chosen in the judgment window) to its series [{time, value}] over the
 * shown window, one point per interval (an Elasticsearch fixed interval such as "1m"); a Top1
 * detail is {name, ranges, data}: the best one's series of call counts per response-time range,
 * the ranges cut at the given bounds, one point per interval seconds.
 */
public class DashboardDataQuerier extends BaseQuerier {

    /**
     * These prefixes go to the BaseQuerier index helpers. keyOf and indices recognise a prefix
     * only by the "sys-dubbo" or "sys-sql" substring it contains.
     */
    static final String HTTP = "filebeat-sys-http-";
    static final String DUBBO = "filebeat-sys-dubbo-";
    static final String SQL = "filebeat-sys-sql-";

    /**
     * The .keyword sub-fields let the terms aggregations and the term and terms filters match
     * whole exact values instead of analysed tokens.
     */
    private static final String HTTP_KEY = "requestUri.keyword";
    private static final String DUBBO_KEY = "class_path.keyword";
    private static final String SQL_KEY = "sqlId.keyword";
    /**
     * The service name field is used in the match-phrase filter of search, in its serverNames
     * aggregation, and in the OR query string that searchAvgResponseTimeTopNServer builds.
     */
    private static final String SERVER_KEY = "app_name";

    /**
     * These are the fields averaged for HTTP and Dubbo calls. SQL averages "sqlTime", passed
     * inline in sqlAvgRtTop1Detail, or whatever timeField the caller gives.
     */
    private static final String HTTP_TIME = "responseTime";
    private static final String DUBBO_TIME = "time";

    /**
     * The instance is created eagerly, and the private constructor makes getInstance the only way
     * to reach it.
     */
    private static final DashboardDataQuerier INSTANCE = new DashboardDataQuerier();

    private DashboardDataQuerier() {
    }

    public static DashboardDataQuerier getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ application log search

    /**
     * One page of log lines; linkage receives the services and ips found, as serverNames and ips.
     */
    public PageBean<LogResultEntity> search(Date startTime, Date endTime, String logName, String serverName, String ip, String logLevel,
                                            String keyword, Integer pageNum, Integer pageSize, SortOrder sortOrder,
                                            Map<String, Set<String>> linkage, String wid, String employeeId, String tenantKey) {
        // A null or non-positive page becomes 1 and a null or non-positive size becomes 20. For
        // example, page 3 with size 20 reads hits from offset 40.
        int page = pageNum == null || pageNum < 1 ? 1 : pageNum;
        int size = pageSize == null || pageSize < 1 ? 20 : pageSize;
        // When no index covers the window, an empty page with total 0 is returned and no search is
        // sent.
        List<String> indices = getTargetIndexList(logName, startTime, endTime);
        if (indices == null || indices.isEmpty()) {
            return new PageBean<>(new ArrayList<>(), 0, page, size);
        }
        // Passing null as the query string leaves only the timestamp filter; the request's
        // conditions are added below.
        BoolQueryBuilder query = timeQuery(startTime, endTime, null);
        if (StringUtils.isNotBlank(serverName)) {
            query.must(QueryBuilders.matchPhraseQuery(SERVER_KEY, serverName));
        }
        if (StringUtils.isNotBlank(ip)) {
            query.must(QueryBuilders.matchPhraseQuery("ip", ip));
        }
        // The log level is matched as a phrase in message in filter context, so it narrows the
        // hits without affecting scoring. The other conditions are must clauses.
        if (StringUtils.isNotBlank(logLevel)) {
            query.filter(QueryBuilders.matchPhraseQuery("message", logLevel));
        }
        if (StringUtils.isNotBlank(keyword)) {
            // Keywords are separated by "@KW@" and every part must occur as a phrase. For example,
            // "timeout@KW@user1" adds two must clauses on message.
            for (String kw : keyword.split("@KW@")) {
                query.must(QueryBuilders.matchPhraseQuery("message", kw));
            }
        }
        if (StringUtils.isNotBlank(wid)) {
            query.must(QueryBuilders.matchPhraseQuery("wid.keyword", wid));
        }
        if (StringUtils.isNotBlank(employeeId)) {
            query.must(QueryBuilders.matchPhraseQuery("employeeId", employeeId));
        }
        if (StringUtils.isNotBlank(tenantKey)) {
            query.must(QueryBuilders.matchPhraseQuery("tenantKey", tenantKey));
        }
        // trackTotalHits(true) makes the total exact even past the default counting limit. The two
        // terms aggregations, of up to 200 keys each, feed linkage.
        SearchSourceBuilder source = new SearchSourceBuilder().query(query).from((page - 1) * size).size(size)
                .sort("@timestamp", sortOrder == null ? SortOrder.DESC : sortOrder).trackTotalHits(true)
                .aggregation(AggregationBuilders.terms("serverNames").field(SERVER_KEY).size(200))
                .aggregation(AggregationBuilders.terms("ips").field("ip.keyword").size(200));
        SearchResponse response = execute(indices, source);
        List<LogResultEntity> list = new ArrayList<>();
        for (SearchHit hit : response.getHits().getHits()) {
            Map<String, Object> src = hit.getSourceAsMap();
            // The sort runs on @timestamp, so the first sort value is that time in epoch millis.
            // It is left null when it is not a number.
            Object[] sortValues = hit.getSortValues();
            list.add(LogResultEntity.builder()
                    .id(hit.getId())
                    .index(hit.getIndex())
                    .timestamp(sortValues.length > 0 && sortValues[0] instanceof Number ? ((Number) sortValues[0]).longValue() : null)
                    .serverName(str(src.get(SERVER_KEY)))
                    .ip(str(src.get("ip")))
                    .logType(str(src.get("log_type")))
                    .message(str(src.get("message")))
                    .wid(str(src.get("wid")))
                    .employeeId(str(src.get("employeeId")))
                    .tenantKey(str(src.get("tenantKey")))
                    .build());
        }
        // linkage is written only when the caller supplies a map, and its "serverNames" and "ips"
        // entries are replaced on every such call.
        if (linkage != null && response.getAggregations() != null) {
            linkage.put("serverNames", keysOf(response.getAggregations().get("serverNames")));
            linkage.put("ips", keysOf(response.getAggregations().get("ips")));
        }
        // If the response carries no total, the count of hits on this page is used instead.
        long total = response.getHits().getTotalHits() == null ? list.size() : response.getHits().getTotalHits().value;
        return new PageBean<>(list, total, page, size);
    }

    // ------------------------------------------------------------------ TopN lists

    /**
     * TopN of the calls of api (HTTP, Dubbo or SQL index prefix) by average timeField.
     */
    public List<Map<String, Object>> searchAvgResponseTimeTopN(Date startTime, Date endTime, int topNum, String api, String queryString, String timeField) {
        // keyOf chooses the grouping field from the api prefix: class_path for Dubbo, sqlId for
        // SQL, and requestUri otherwise.
        return topList(api, startTime, endTime, queryString, keyOf(api), timeField, topNum);
    }

    /**
     * A query string selecting the topNum services with the highest average timeField, or null
     * when there is none.
     */
    public String searchAvgResponseTimeTopNServer(Date startTime, Date endTime, int topNum, String api, String queryString, String timeField) {
        List<Map<String, Object>> top = topList(api, startTime, endTime, queryString, SERVER_KEY, timeField, topNum);
        if (top.isEmpty()) {
            return null;
        }
        // For top services a and b this gives (app_name:"a" OR app_name:"b"). timeQuery accepts
        // that as a query_string filter, so it fits the queryString parameters of this class.
        return top.stream().map(m -> SERVER_KEY + ":\"" + m.get("name") + "\"").collect(Collectors.joining(" OR ", "(", ")"));
    }

    public List<Map<String, Object>> httpAccessCountTop(Date startTime, Date endTime, int topNum) {
        // With a null metric field, topList ranks keys by call count, using the terms
        // aggregation's default order of document count descending.
        return topList(HTTP, startTime, endTime, null, HTTP_KEY, null, topNum);
    }

    public List<Map<String, Object>> dubboAccessCountTop(Date startTime, Date endTime, Integer topNum) {
        return topList(DUBBO, startTime, endTime, null, DUBBO_KEY, null, topNum);
    }

    /**
     * TopN HTTP calls by queries per second over the window.
     */
    public List<Map<String, Object>> httpQueriesCountTop(Date startTime, Date endTime, Integer topNum) {
        // perSecond divides each count by the window length in seconds. For example, 600 calls in
        // a 5-minute window become 2.0.
        return perSecond(topList(HTTP, startTime, endTime, null, HTTP_KEY, null, topNum), startTime, endTime);
    }

    /**
     * TopN Dubbo calls by queries per second over the window.
     */
    public List<Map<String, Object>> dubboQueriesCountTTop(Date startTime, Date endTime, Integer topNum) {
        return perSecond(topList(DUBBO, startTime, endTime, null, DUBBO_KEY, null, topNum), startTime, endTime);
    }

    // ------------------------------------------------------------------ TopN over time

    public Map<String, List<Map<String, Object>>> httpAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval,
                                                                             Date judgmentsStartTime, Date judgmentsEndTime) {
        // Keys are ranked by average responseTime in the judgment window, and each key's series
        // then covers startTime to endTime.
        return topSeries(HTTP, null, HTTP_KEY, HTTP_TIME, topNum, interval, startTime, endTime, judgmentsStartTime, judgmentsEndTime);
    }

    public Map<String, List<Map<String, Object>>> dubboProviderAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval,
                                                                                      Date judgmentsStartTime, Date judgmentsEndTime) {
        return dubboAverageResponseTimeTop(startTime, endTime, topNum, interval, judgmentsStartTime, judgmentsEndTime, "provider");
    }

    public Map<String, List<Map<String, Object>>> dubboConsumerAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval,
                                                                                      Date judgmentsStartTime, Date judgmentsEndTime) {
        return dubboAverageResponseTimeTop(startTime, endTime, topNum, interval, judgmentsStartTime, judgmentsEndTime, "consumer");
    }

    /**
     * type: provider or consumer (log_class sys.&lt;type&gt;.log); blank for both.
     */
    public Map<String, List<Map<String, Object>>> dubboAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval,
                                                                              Date judgmentsStartTime, Date judgmentsEndTime, String type) {
        // dubboClass turns the type into a log_class query string, which is null for a blank type,
        // so the series then covers both provider and consumer calls.
        return topSeries(DUBBO, dubboClass(type), DUBBO_KEY, DUBBO_TIME, topNum, interval, startTime, endTime, judgmentsStartTime, judgmentsEndTime);
    }

    /**
     * Call counts over time of the topNum HTTP calls most called in the judgment window.
     */
    public Map<String, List<Map<String, Object>>> httpAccessCountTop(Date startTime, Date endTime, Integer topNum, String interval,
                                                                     Date judgmentsStartTime, Date judgmentsEndTime) {
        // Because no metric field is given, each point holds the number of calls in its interval.
        return topSeries(HTTP, null, HTTP_KEY, null, topNum, interval, startTime, endTime, judgmentsStartTime, judgmentsEndTime);
    }

    public Map<String, List<Map<String, Object>>> httpQpiTop(Date startTime, Date endTime, Integer topNum, String interval,
                                                             Date judgmentsStartTime, Date judgmentsEndTime) {
        // This returns the same per-interval call counts as httpAccessCountTop, with no per-second
        // division.
        return httpAccessCountTop(startTime, endTime, topNum, interval, judgmentsStartTime, judgmentsEndTime);
    }

    /**
     * Call counts over time of the topNum Dubbo calls most called in the window.
     */
    public Map<String, List<Map<String, Object>>> dubboQpiTop(Date startTime, Date endTime, Integer topNum, String interval) {
        // The shown window also serves as the judgment window, so the keys are ranked over the
        // same span that is plotted.
        return topSeries(DUBBO, null, DUBBO_KEY, null, topNum, interval, startTime, endTime, startTime, endTime);
    }

    /**
     * Average SQL time over time of the topNum SQL statements, among the services queryString
     * selects.
     */
    public Map<String, List<Map<String, Object>>> averageSqlTimeTop(Date startTime, Date endTime, String interval, Integer topNum, String api,
                                                                    String queryString, String timeField) {
        // The grouping field follows the api prefix through keyOf. The queryString is applied both
        // when ranking and when building the series.
        return topSeries(api, queryString, keyOf(api), timeField, topNum, interval, startTime, endTime, startTime, endTime);
    }

    // ------------------------------------------------------------------ Top1 details

    /**
     * The HTTP call most called in the judgment window: its call counts over time.
     */
    public Map<String, Object> httpAccessCountTop1Detail(Date startTime, Date endTime, Integer topNum, String interval,
                                                         Date judgmentsStartTime, Date judgmentsEndTime) {
        // Only one key is requested, so the loop below puts at most one name and data pair. When
        // nothing is found, the map stays empty.
        Map<String, List<Map<String, Object>>> series = topSeries(HTTP, null, HTTP_KEY, null, 1, interval, startTime, endTime,
                judgmentsStartTime, judgmentsEndTime);
        Map<String, Object> rs = new LinkedHashMap<>();
        series.forEach((name, data) -> {
            rs.put("name", name);
            rs.put("data", data);
        });
        return rs;
    }

    public Map<String, Object> httpAvgRtTop1Detail(Date startTime, Date endTime, Integer topNum, Double interval, Date judgmentsStartTime,
                                                   Date judgmentsEndTime, List<Double> codeAggregationInterval) {
        // Here interval is a number of seconds rather than an Elasticsearch interval string, and
        // top1Detail turns it into "<n>s".
        return top1Detail(HTTP, null, HTTP_KEY, HTTP_TIME, interval, startTime, endTime, judgmentsStartTime, judgmentsEndTime, codeAggregationInterval);
    }

    public Map<String, Object> dubboAvgRtTop1Detail(Date startTime, Date endTime, Integer topNum, Double interval, Date judgmentsStartTime,
                                                    Date judgmentsEndTime, List<Double> codeAggregationInterval, String type) {
        return top1Detail(DUBBO, dubboClass(type), DUBBO_KEY, DUBBO_TIME, interval, startTime, endTime, judgmentsStartTime, judgmentsEndTime,
                codeAggregationInterval);
    }

    public Map<String, Object> sqlAvgRtTop1Detail(Date startTime, Date endTime, Integer topNum, Double interval, Date judgmentsStartTime,
                                                  Date judgmentsEndTime, List<Double> codeAggregationInterval) {
        return top1Detail(SQL, null, SQL_KEY, "sqlTime", interval, startTime, endTime, judgmentsStartTime, judgmentsEndTime, codeAggregationInterval);
    }

    // ------------------------------------------------------------------ helpers

    private static String keyOf(String api) {
        // Any api not containing "sys-dubbo" or "sys-sql", including null, falls back to the HTTP
        // key.
        if (api != null && api.contains("sys-dubbo")) {
            return DUBBO_KEY;
        }
        if (api != null && api.contains("sys-sql")) {
            return SQL_KEY;
        }
        return HTTP_KEY;
    }

    private static String dubboClass(String type) {
        // For example, type "provider" becomes log_class:"sys.provider.log".
        return StringUtils.isBlank(type) ? null : "log_class:\"sys." + type + ".log\"";
    }

    private List<String> indices(String api, Date startTime, Date endTime) {
        // api must not be null here. A null index list from the helpers becomes an empty list,
        // which callers check before searching.
        List<String> rs = api.contains("sys-sql") ? getSqlTargetIndex(api, startTime, endTime) : getTargetIndex(api, startTime, endTime);
        return rs == null ? Collections.emptyList() : rs;
    }

    private static BoolQueryBuilder timeQuery(Date startTime, Date endTime, String queryString) {
        // Both ends of the range are inclusive and compared as epoch milliseconds.
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("@timestamp").gte(startTime.getTime()).lte(endTime.getTime()).format("epoch_millis"));
        if (StringUtils.isNotBlank(queryString)) {
            // The optional query string is added as a filter. analyzeWildcard lets wildcard terms
            // in it be analysed.
            query.filter(QueryBuilders.queryStringQuery(queryString).analyzeWildcard(true));
        }
        return query;
    }

    private SearchResponse execute(List<String> indices, SearchSourceBuilder source) {
        // With these options, names that match no open index are ignored instead of failing the
        // whole search, and closed indices are not expanded.
        SearchRequest request = new SearchRequest(indices.toArray(new String[0])).source(source)
                .indicesOptions(IndicesOptions.fromOptions(true, true, true, false));
        RestHighLevelClient client = null;
        try {
            client = ElasticSearchPoolUtil.getClient();
            return client.search(request, RequestOptions.DEFAULT);
        } catch (Exception e) {
            // Every search failure reaches the caller as an unchecked IllegalStateException
            // carrying the cause. The client goes back to the pool in the finally block either
            // way.
            throw new IllegalStateException("es查询失败:" + e.getMessage(), e);
        } finally {
            ElasticSearchPoolUtil.returnClient(client);
        }
    }

    /**
     * The topNum values of keyField, by average metricField (or by call count when metricField is
     * null), best first, as {name, value}.
     */
    private List<Map<String, Object>> topList(String api, Date startTime, Date endTime, String queryString, String keyField, String metricField,
                                              Integer topNum) {
        List<String> indices = indices(api, startTime, endTime);
        if (indices.isEmpty()) {
            return new ArrayList<>();
        }
        // A null or non-positive topNum defaults to 10 buckets.
        TermsAggregationBuilder terms = AggregationBuilders.terms("top").field(keyField).size(topNum == null || topNum < 1 ? 10 : topNum);
        if (metricField != null) {
            // With a metric, buckets are ordered by their average descending, so the slowest key
            // comes first.
            terms.subAggregation(AggregationBuilders.avg("metric").field(metricField)).order(BucketOrder.aggregation("metric", false));
        }
        // size(0) skips the hits, so only the aggregation is returned.
        SearchSourceBuilder source = new SearchSourceBuilder().size(0).query(timeQuery(startTime, endTime, queryString)).aggregation(terms);
        Terms top = execute(indices, source).getAggregations().get("top");
        List<Map<String, Object>> rs = new ArrayList<>();
        for (Terms.Bucket bucket : top.getBuckets()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", bucket.getKeyAsString());
            // value is a long count or a rounded average. A bucket with no metric values averages
            // to NaN, which round turns into 0.
            item.put("value", metricField == null ? bucket.getDocCount() : round(((Avg) bucket.getAggregations().get("metric")).getValue()));
            rs.add(item);
        }
        return rs;
    }

    private static List<Map<String, Object>> perSecond(List<Map<String, Object>> counts, Date startTime, Date endTime) {
        // The divisor is never below one second, so a zero or reversed window divides by 1.
        double seconds = Math.max(1, (endTime.getTime() - startTime.getTime()) / 1000d);
        counts.forEach(item -> item.put("value", round(((Number) item.get("value")).doubleValue() / seconds)));
        return counts;
    }

    /**
     * The topNum of the judgment window, each with its series over the shown window.
     */
    private Map<String, List<Map<String, Object>>> topSeries(String api, String queryString, String keyField, String metricField, Integer topNum,
                                                             String interval, Date startTime, Date endTime, Date judgmentsStartTime,
                                                             Date judgmentsEndTime) {
        Map<String, List<Map<String, Object>>> rs = new LinkedHashMap<>();
        // The keys are chosen over the judgment window, which may differ from the shown window
        // used for indices and the series.
        List<String> keys = topList(api, judgmentsStartTime, judgmentsEndTime, queryString, keyField, metricField, topNum).stream()
                .map(m -> (String) m.get("name")).collect(Collectors.toList());
        List<String> indices = indices(api, startTime, endTime);
        if (keys.isEmpty() || indices.isEmpty()) {
            return rs;
        }
        // minDocCount(0) together with extendedBounds yields a point for every interval from
        // startTime to endTime, even an empty one, so all series have the same time axis.
        DateHistogramAggregationBuilder histogram = AggregationBuilders.dateHistogram("time").field("@timestamp").format("epoch_millis")
                .fixedInterval(new DateHistogramInterval(StringUtils.defaultIfBlank(interval, "1m"))).minDocCount(0)
                .extendedBounds(new LongBounds(startTime.getTime(), endTime.getTime()));
        if (metricField != null) {
            histogram.subAggregation(AggregationBuilders.avg("metric").field(metricField));
        }
        // The terms size equals the number of keys, and the terms filter below limits the buckets
        // to those keys.
        TermsAggregationBuilder terms = AggregationBuilders.terms("key").field(keyField).size(keys.size()).subAggregation(histogram);
        BoolQueryBuilder query = timeQuery(startTime, endTime, queryString).filter(QueryBuilders.termsQuery(keyField, keys));
        Terms byKey = execute(indices, new SearchSourceBuilder().size(0).query(query).aggregation(terms)).getAggregations().get("key");
        // Every key is given a list up front, so a key with no hits in the shown window still
        // appears with an empty series. The LinkedHashMap keeps the ranking order from topList.
        keys.forEach(key -> rs.put(key, new ArrayList<>()));
        for (Terms.Bucket bucket : byKey.getBuckets()) {
            Histogram byTime = bucket.getAggregations().get("time");
            List<Map<String, Object>> points = rs.get(bucket.getKeyAsString());
            // Any bucket whose key is not among the chosen keys is skipped.
            if (points == null) {
                continue;
            }
            for (Histogram.Bucket timeBucket : byTime.getBuckets()) {
                Map<String, Object> point = new LinkedHashMap<>();
                // The date histogram is formatted as epoch_millis, so the key string parses back
                // to a long timestamp.
                point.put("time", Long.parseLong(timeBucket.getKeyAsString()));
                point.put("value", metricField == null ? timeBucket.getDocCount() : round(((Avg) timeBucket.getAggregations().get("metric")).getValue()));
                points.add(point);
            }
        }
        return rs;
    }

    private Map<String, Object> top1Detail(String api, String queryString, String keyField, String metricField, Double interval, Date startTime,
                                           Date endTime, Date judgmentsStartTime, Date judgmentsEndTime, List<Double> bounds) {
        Map<String, Object> rs = new LinkedHashMap<>();
        // The single best key comes from the judgment window, ranked by its average metricField.
        List<Map<String, Object>> top = topList(api, judgmentsStartTime, judgmentsEndTime, queryString, keyField, metricField, 1);
        List<String> indices = indices(api, startTime, endTime);
        if (top.isEmpty() || indices.isEmpty()) {
            return rs;
        }
        String name = (String) top.get(0).get("name");
        // Bounds are sorted first. For example, [500, 100] becomes the ranges 0-100 and 100-500
        // plus an open range from 500, labelled "0-100", "100-500" and ">=500". Each range
        // includes its lower end and excludes its upper end.
        List<Double> cuts = bounds == null ? new ArrayList<>() : bounds.stream().sorted().collect(Collectors.toList());
        RangeAggregationBuilder ranges = AggregationBuilders.range("range").field(metricField);
        List<String> labels = new ArrayList<>();
        double from = 0;
        for (Double cut : cuts) {
            ranges.addRange(from, cut);
            labels.add(fmt(from) + "-" + fmt(cut));
            from = cut;
        }
        ranges.addUnboundedFrom(from);
        labels.add(">=" + fmt(from));
        // A null or non-positive interval becomes 60 seconds. Otherwise the value is rounded with
        // a floor of 1, so 0.4 becomes 1 and 2.6 becomes 3.
        long seconds = interval == null || interval <= 0 ? 60 : Math.max(1, Math.round(interval));
        DateHistogramAggregationBuilder histogram = AggregationBuilders.dateHistogram("time").field("@timestamp").format("epoch_millis")
                .fixedInterval(new DateHistogramInterval(seconds + "s")).minDocCount(0)
                .extendedBounds(new LongBounds(startTime.getTime(), endTime.getTime())).subAggregation(ranges);
        BoolQueryBuilder query = timeQuery(startTime, endTime, queryString).filter(QueryBuilders.termQuery(keyField, name));
        Histogram byTime = execute(indices, new SearchSourceBuilder().size(0).query(query).aggregation(histogram)).getAggregations().get("time");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Histogram.Bucket timeBucket : byTime.getBuckets()) {
            Range range = timeBucket.getAggregations().get("range");
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("time", Long.parseLong(timeBucket.getKeyAsString()));
            // The ranges are added in ascending order, so each counts list lines up position by
            // position with the labels.
            point.put("counts", range.getBuckets().stream().map(Range.Bucket::getDocCount).collect(Collectors.toList()));
            data.add(point);
        }
        rs.put("name", name);
        rs.put("ranges", labels);
        rs.put("data", data);
        return rs;
    }

    /**
     * A missing aggregation yields an empty set instead of null.
     */
    private static Set<String> keysOf(Terms terms) {
        Set<String> rs = new LinkedHashSet<>();
        if (terms != null) {
            terms.getBuckets().forEach(b -> rs.add(b.getKeyAsString()));
        }
        return rs;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String fmt(double d) {
        // Whole numbers print without a decimal part, so 100.0 becomes "100" while 0.5 stays
        // "0.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static double round(double d) {
        // Values are rounded to two decimals, so 3.14159 becomes 3.14. NaN and infinities become
        // 0, which keeps empty averages out of the output.
        return Double.isNaN(d) || Double.isInfinite(d) ? 0 : Math.round(d * 100) / 100d;
    }
}
