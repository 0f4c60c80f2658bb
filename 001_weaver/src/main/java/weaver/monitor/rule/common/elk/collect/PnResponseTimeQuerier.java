/*
 * Computes a response-time percentile for one application over a time window from Elasticsearch
 * log indices. searchByServer resolves the daily or hourly indices through BaseQuerier, then runs
 * a single size-0 search filtered by timestamp and app_name. That search buckets the hits with a
 * fixed-interval date histogram, takes a percentile in each bucket, and the per-bucket values are
 * then averaged. The instance is a lazily created singleton reached through getInstance.
 */
package weaver.monitor.rule.common.elk.collect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.OptionalDouble;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.LongBounds;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.metrics.Percentiles;
import org.elasticsearch.search.aggregations.metrics.PercentilesAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.es.ElasticSearchPoolUtil;

public class PnResponseTimeQuerier extends BaseQuerier {

    private PnResponseTimeQuerier() {
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily and JVM class initialization makes that creation thread-safe.
     */
    private static class PNResponseTimeQuerierHolder {
        private static final PnResponseTimeQuerier HOLDER = new PnResponseTimeQuerier();
    }

    public static PnResponseTimeQuerier getInstance() {
        return PNResponseTimeQuerierHolder.HOLDER;
    }


    public Double searchByServer(String serverName, Date startTime, Date endTime, String interval, String api,String field,double pNum) {
        try {
            List<String> targetIndexList = new ArrayList<>();
            // api is an index prefix. Prefixes containing filebeat-sys-sql- use hourly indices and
            // all others use daily ones.
            if (!api.contains("filebeat-sys-sql-")) {
                targetIndexList = getTargetIndex(api, startTime, endTime);
            } else {
                targetIndexList = getSqlTargetIndex(api, startTime, endTime);
            }
            // Null comes from a zero-length window and empty from no existing index; both abort
            // the search.
            if (targetIndexList == null || targetIndexList.isEmpty()) {
                throw new RuntimeException("未找到api");
            }
            String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
            long startLong=startTime.getTime();
            long endLong=endTime.getTime();

            // size(0) returns no hits, only aggregations.
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                    .size(0);

            // Both bounds are inclusive and given in epoch milliseconds. The query_string on
            // app_name analyzes wildcards, so serverName may contain * or ?.
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery("@timestamp")
                                    .gte(startLong)
                                    .lte(endLong)
                                    .format("epoch_millis"))
                    .filter(QueryBuilders.queryStringQuery("app_name:" + serverName).analyzeWildcard(true));
            sourceBuilder.query(boolQuery);


            // Histogram buckets with fewer documents than this setting (default 20) are left out,
            // so their percentiles are not averaged. interval is a fixed-interval string such as
            // 5m.
            long minDocCount= Long.parseLong(SystemSetting.getProperty("warn.pn.response.time.min.doc.count", "20"));
            // 时间聚合器：按固定周期
            DateHistogramAggregationBuilder dateHistogram = AggregationBuilders.dateHistogram("2")
                    .field("@timestamp")
                    .fixedInterval(new DateHistogramInterval(interval))
                    .format("epoch_millis")
                    .extendedBounds(new LongBounds(startLong,endLong))
                    .minDocCount(minDocCount);



            // 响应时间百分位聚合
            PercentilesAggregationBuilder percentiles = AggregationBuilders.percentiles("1")
                    .field(field)
                    .percentiles(pNum);
            // The percentile sits under each time bucket. The names "2" and "1" are the keys used
            // to read the histogram and the percentile back below.
            dateHistogram.subAggregation(percentiles);

            sourceBuilder.aggregation(dateHistogram);

            SearchRequest searchRequest = new SearchRequest(targetIndexArr).source(sourceBuilder);
            RestHighLevelClient esClient=null;
            try {
                esClient= weaver.monitor.es.ElasticSearchPoolUtil.getClient();
                SearchResponse response = esClient.search(searchRequest, RequestOptions.DEFAULT);

                // 解析结果
                ParsedDateHistogram histogram = response.getAggregations().get("2");

                // Debug logging only: each bucket's key, document count and percentile.
                histogram.getBuckets().forEach(bucket -> {
                    logger.debug("时间桶: "+ bucket.getKeyAsString()
                            + " (" + bucket.getDocCount() + " 文档)");
                    Percentiles p = bucket.getAggregations().get("1");
                    logger.debug("P90响应时间: %.2f ms\n\n", p.percentile(pNum));
                });

                // Averages the percentile across buckets and skips NaN values, which buckets with
                // no values for field produce. Example: buckets yielding 120, 80 and NaN give 100.
                OptionalDouble optionalDouble=histogram.getBuckets().stream().mapToDouble(s -> ((Percentiles)s.getAggregations().get("1")).percentile(pNum)).filter(pNumRs->!Double.isNaN(pNumRs)).average();
                if(optionalDouble.isPresent()){
                    return optionalDouble.getAsDouble();
                }
                else{
                    throw new RuntimeException("未找到有效值");
                }
            } catch (Exception e) {
                // Failures here are wrapped in RuntimeException and wrapped again by the outer
                // catch, so the original cause sits two levels down.
                throw new RuntimeException(e);
            } finally{
                // Runs after the return as well as after failures, so the pooled client is handed
                // back on every path.
                weaver.monitor.es.ElasticSearchPoolUtil.returnClient(esClient);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
