/*
 * Reads monitoring logs from Elasticsearch: HTTP request records, tomcat business logs and dubbo
 * call logs, each kept in daily indices named by a prefix plus a yyyy.MM.dd suffix. apps lists
 * application names seen in today's HTTP index. search filters and pages HTTP records over the
 * requested range. It then either fills in gateway times parsed from gateway log lines or fills in
 * error and exception counts taken from tomcat lines with the same wid. queryLogInfo gathers one
 * wid's tomcat lines and orders them into a chain by following sortId to sonId links found in HTTP
 * and dubbo messages. Every search borrows a client from ElasticSearchPoolUtil and hands it back
 * in a finally block; failures are logged and turned into null or empty results.
 */
package weaver.monitor.rule.common.ui.services.performance;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedSum;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.rule.common.ui.services.performance.MonitorTomcatLogList.MonitorTomcatLogInfo;

/**
 * Holds no per-request state; apart from the logger, the only field is the static appNameMap,
 * which is filled at class load and only read afterwards.
 */
public class PerformanceServiceImpl extends BaseServiceImpl implements PerformanceService {

	private static final Logger logger = LogManager.getLogger(PerformanceServiceImpl.class);

	/**
	 * 查询应用应用信息
	 */
	@Override
	public List<String> apps() {
		//1.获取应用名相关信息
		// appName 字段的聚合结构
		TermsAggregationBuilder aggregationBuilder = new TermsAggregationBuilder("appName_count");

		// Buckets are keyed by the raw app_name value, so each distinct name becomes one entry in
		// the result list.
		aggregationBuilder.field("app_name");

		// Caps the number of distinct names at 1000; beyond that, names with fewer documents are
		// left out.
		aggregationBuilder.size(1000);
		// 搜索表达式
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.aggregation(aggregationBuilder);

		searchSourceBuilder.timeout(new TimeValue(60, TimeUnit.SECONDS));

		// The method reads only the aggregation, so the hits returned alongside it are ignored.
		searchSourceBuilder.size(300);

		// Only today's index is read, with the date taken in the JVM's default time zone, so apps
		// that logged nothing today are not listed.
		String TARGET_INDEX = "filebeat-sys-http-"+new SimpleDateFormat("yyyy.MM.dd").format(new Date());

		// 搜索请求对象
		SearchRequest searchRequest = new SearchRequest(TARGET_INDEX);
		// Lenient index options (ignore unavailable, allow no indices, expand open only) keep a
		// missing daily index from raising an error.
		searchRequest.source(searchSourceBuilder).indicesOptions(IndicesOptions.fromOptions(true, true, true, false));

		logger.info("method--apps query index : {},query app source : {}", TARGET_INDEX,
				searchSourceBuilder.toString());
		// 需要关闭的客户端
		RestHighLevelClient esClient = null;

		List<String> results = new ArrayList<>();
		try {
			// 获取链接
			esClient = ElasticSearchPoolUtil.getClient();
			SearchResponse response = esClient.search(searchRequest, RequestOptions.DEFAULT);
			ShardSearchFailure[] shardFailures = response.getShardFailures();
			// Any shard failure discards the partial answer and returns null rather than an
			// incomplete list.
			if (null != shardFailures && shardFailures.length > 0) {
				return null;
			}
			Aggregations aggregations = response.getAggregations();
			if (aggregations == null) {
				return null;
			}
			// 证明获取到了数据
			Map<String, Aggregation> aggMap = aggregations.getAsMap();
			Aggregation agg = aggMap.get("appName_count");
			// The cast expects app_name to aggregate as a string field; any other result type
			// throws ClassCastException, which the catch below turns into null.
			ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
			List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
			if (buckets == null || buckets.isEmpty()) {
				logger.info("-------------ES中没有查询到相关信息-----------------------");
				return null;
			}
			// Names keep the terms aggregation's bucket order, which by default is the most
			// documents first.
			for (Terms.Bucket bucket : buckets) {
				String key = bucket.getKeyAsString();
				results.add(key);
			}
			return results;
		} catch (Exception e) {
			// Callers cannot tell a failed query from an empty one, because both paths return
			// null.
			logger.error(e);
			return null;
		} finally {
			// 归还链接
			ElasticSearchPoolUtil.returnClient(esClient);
		}
	}

	/**
	 * 查询ES
	 */
	@Override
	public MonitorHttpList search(String employeeId, String path, int sort, String appName, Date startTime,
			Date endTime, long pageNum, long pageSize, String type, String wid, String tenantKey) {

		// Every filter added below goes in as a must clause, so a hit has to satisfy all of the
		// supplied criteria together.
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

		// A blank or null employeeId adds no condition, which leaves the search open to every
		// employee.
		if (StringUtils.isNotBlank(employeeId)) {
			boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("employeeId", employeeId));
		}
		if (StringUtils.isNotEmpty(path)) {
			boolQueryBuilder.must(new WildcardQueryBuilder("requestUri", "*" + path.trim() + "*"));
		}

		if (StringUtils.isNotBlank(wid)) {//wid
			// Matches against the keyword subfield, so the wid has to match the stored value as a
			// whole.
			boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("wid.keyword", wid));
		}
		
		if (StringUtils.isNotBlank(tenantKey)) {//租户
			boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("tenantKey", tenantKey));
		}

		if (StringUtils.isNotEmpty(appName)) {
			// The app name is trimmed before matching, as the path is above.
			boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("app_name", appName.trim()));
		}

		// 排除/remote/emonitor开头的请求
		boolQueryBuilder.mustNot(new WildcardQueryBuilder("requestUri", "/remote/emonitor*"));
		// 时间区间条件
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both bounds are inclusive strings formatted in the JVM's default zone. A null startTime
		// or endTime throws here, before the try block, so the exception reaches the caller.
		RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("requestTs");
		rangeQueryBuilder.gte(sdf.format(startTime));
		rangeQueryBuilder.lte(sdf.format(endTime));

		boolQueryBuilder.must(rangeQueryBuilder);

		// 搜索表达式
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(boolQueryBuilder);

		// pageNum counts from 1: pageNum 3 with pageSize 20 gives from 40 and size 20. Page 1
		// starts at 0.
		searchSourceBuilder.from((int) (pageSize * (pageNum - 1)));
		searchSourceBuilder.size((int) pageSize);

		searchSourceBuilder.timeout(new TimeValue(60, TimeUnit.SECONDS));

		searchSourceBuilder.fetchSource(new String[] { "app_name", "tenantKey","employeeId", "requestIp", "ip", "requestUri",
				"responseTime", "requestTs", "wid","requestUri","message" }, null);
		// Sort codes 1 and 3 order by request time (newest or oldest first), and 2 and 4 by
		// response time (slowest or fastest first). Any other value adds no sort, so hits come
		// back in relevance order.
		if (1 == sort) {
			searchSourceBuilder.sort("requestTs", SortOrder.DESC);
		} else if (2 == sort) {
			searchSourceBuilder.sort("responseTime", SortOrder.DESC);
		} else if (3 == sort) {
			searchSourceBuilder.sort("requestTs", SortOrder.ASC);
		} else if (4 == sort) {
			searchSourceBuilder.sort("responseTime", SortOrder.ASC);
		}

		// getDubboIndex supplies the HTTP index names for the requested range; the list is copied
		// into an array for the SearchRequest constructor.
		List<String> targetIndexList = getDubboIndex("filebeat-sys-http-", startTime, endTime);
		String[] indexArr = new String[targetIndexList.size()];
		targetIndexList.toArray(indexArr);

		// 搜索请求对象
		SearchRequest searchRequest = new SearchRequest(indexArr);
		searchRequest.source(searchSourceBuilder);

		logger.info("method--search query index : {},query app source : {}", JSONObject.toJSONString(indexArr),
				searchSourceBuilder.toString());

		// 需要关闭的客户端
		RestHighLevelClient esClient = null;
		try {
			// 获取链接
			esClient = ElasticSearchPoolUtil.getClient();
			SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
			// 获取查询list并封装结果分页
			if ("http".equals(type)) {
				MonitorHttpList monitorHttpList = printSearchResponse(searchResponse);
				extracted(monitorHttpList);
				return monitorHttpList;
			} else {
				return getErrorResponse(searchResponse, startTime, endTime);
			}
		} catch (Exception e) {
			logger.error(e);
			return null;
		} finally {
			// 归还链接
			ElasticSearchPoolUtil.returnClient(esClient);
		}
	}

	/**
	 * 根据wid 获取gateway耗时
	 * 
	 * @param monitorHttpList
	 */
	private void extracted(MonitorHttpList monitorHttpList) {
		// extracted changes the records in place, so the list that search returns already carries
		// gateway times.
		List<MonitorHttp> list = monitorHttpList.getMonitorHttpList();
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		
		// The first record on the page anchors the time window. With sort 1 it is the newest
		// request, so older records on the page may fall outside the window and keep no gateway
		// time.
		String requestTs = list.get(0).getRequestTs();
		
		Long end = 0L;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The timestamp is parsed in the JVM's default zone, matching the format used for the
			// range query in search.
			end = sdf.parse(requestTs).getTime();
		} catch (Exception e) {
			logger.error(e);
			return;
		}
		
		
		// The window is the anchor time plus or minus 600000 ms (10 minutes). If the timestamp
		// does not parse, the error is logged and no gateway times are looked up.
		Date startTime = new Date(end - 10 * 60 * 1000);
		Date endTime = new Date(end + 10 * 60 * 1000);
				
		// Gateway lines live in the tomcat indices, so the index list is built from that prefix
		// over the 20-minute window.
		List<String> targetIndexList = getDubboIndex("filebeat-tomcat-", startTime, endTime);
		String[] indexArr = new String[targetIndexList.size()];
		targetIndexList.toArray(indexArr);
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		// Restricts the lines to those whose app_name matches the gateway application.
		boolQueryBuilder.must(QueryBuilders.matchQuery("app_name", "weaver-gateway"));
		// 时间区间条件
		RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp").gte(startTime.getTime())
				.lte(endTime.getTime()).format("epoch_millis");
		boolQueryBuilder.filter(rangeQueryBuilder);
		// At most 10000 lines are read, newest first, so in a busy window older gateway lines are
		// never parsed.
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).trackTotalHits(true)
				.sort("@timestamp", SortOrder.DESC).size(10000).timeout(new TimeValue(30, TimeUnit.SECONDS));
		// Missing tomcat indices for the window are skipped instead of failing the lookup.
		SearchRequest search = new SearchRequest().indices(indexArr).source(searchSourceBuilder)
				.indicesOptions(IndicesOptions.fromOptions(true, true, true, false));
		// 需要关闭的客户端
		RestHighLevelClient esClient = null;
		try {
			// 获取链接
			esClient = ElasticSearchPoolUtil.getClient();

			SearchResponse searchResponse = esClient.search(search, RequestOptions.DEFAULT);

			ShardSearchFailure[] shardFailures = searchResponse.getShardFailures();
			// On a shard failure the records keep whatever gateway time they had before.
			if (null != shardFailures && shardFailures.length > 0) {
				return;
			}
			SearchHits hits = searchResponse.getHits();
			if (hits == null) {
				logger.info("-------------ES中没有查询到相关信息-----------------------");
				return;
			}

			Iterator<SearchHit> iterator = hits.iterator();
			Map<String, Long> gatewatTimeMap = new HashMap<String, Long>();
			while (iterator.hasNext()) {
				SearchHit hit = iterator.next();
				Map<String, Object> source = hit.getSourceAsMap();
				// A hit without a message yields the text "null", which has no time marker and
				// adds nothing to the map.
				String message = source.get("message") + "";
				getGatewatTimeMap(gatewatTimeMap, message);
			}
			// Map keys are the traceid values parsed from gateway messages, and they are matched
			// against each record's wid.
			for (MonitorHttp monitorHttp : list) {
				Long gatewatTime = gatewatTimeMap.get(monitorHttp.getWid());
				// Records whose wid was not found in any gateway line are left unchanged.
				if (ObjectUtils.isNotEmpty(gatewatTime)) {
					monitorHttp.setGatewayTime(gatewatTime);
				}
			}
		} catch (Exception e) {
			// A malformed gateway message throws out of the parsing helper and stops the whole
			// lookup, so no record on the page gets a time.
			logger.error(e);
			return;
		} finally {
			// 归还链接
			ElasticSearchPoolUtil.returnClient(esClient);
		}
	}

	/**
	 * Parses every timing segment in one message by handling the first segment and recursing on
	 * the text that follows it. Each segment needs the time marker, then ",traceid:", then
	 * ",url为:", and all three are searched from the start of the remaining text.
	 */
	private void getGatewatTimeMap(Map<String, Long> gatewatTimeMap, String message) {
		// Without the marker the recursion ends, so a message with no timing adds nothing.
		if (message.contains("耗时：")) {
			int indexStart = message.indexOf("耗时：");
			int traceidIndex = message.indexOf(",traceid:");
			int indexEnd = message.indexOf(",url为:");
			// The time starts 3 characters after the marker and ends 2 characters before
			// ",traceid:". For "耗时：125ms,traceid:abc,url为:/x" this gives "125". Text that is not
			// numeric here makes Long.valueOf throw.
			String gatewatTime = message.substring(indexStart + 3, traceidIndex - 2);
			// The id runs from just past the 9-character ",traceid:" up to ",url为:", giving "abc"
			// in the example above.
			String traceid = message.substring(traceidIndex + 9, indexEnd);
			// Skips the 6-character ",url为:" so the next call sees "/x" and any further segments.
			message = message.substring(indexEnd + 6);
			// A repeated traceid overwrites the earlier value; over the newest-first hit loop the
			// last value written is the one kept.
			gatewatTimeMap.put(traceid, Long.valueOf(gatewatTime));
			getGatewatTimeMap(gatewatTimeMap, message);
		}
	}

	/**
	 * 封装错误日志
	 * 
	 * @param startTime
	 * @param endTime
	 * 
	 * @param searchResponse
	 * @return
	 */
	private MonitorHttpList getErrorResponse(SearchResponse searchResponse, Date startTime, Date endTime) {
		// Parses the HTTP page first; its wid list, in hit order, drives the tomcat lookup.
		MonitorHttpList monitorHttpList = printSearchResponse(searchResponse);

		// 遍历请求链路中的wid 查询tomcat日志中的wid
		List<String> widList = monitorHttpList.getWidList();

		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		// Fetches tomcat lines whose wid is any of the page's wids, so one query serves the whole
		// page.
		boolQueryBuilder.must(QueryBuilders.termsQuery("wid.keyword", widList));

		// Tomcat indices cover the same range as the HTTP search.
		List<String> targetIndexList = getDubboIndex("filebeat-tomcat-", startTime, endTime);
		String[] indexArr = new String[targetIndexList.size()];
		targetIndexList.toArray(indexArr);
		// At most 10000 tomcat lines are read, oldest first, so counts for a busy page can stop
		// short.
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).trackTotalHits(true)
				.sort("@timestamp", SortOrder.ASC).size(10000).timeout(new TimeValue(30, TimeUnit.SECONDS));

		SearchRequest searchRequest = new SearchRequest(indexArr);
		searchRequest.source(searchSourceBuilder);

		logger.info("method--search query index : {},query app source : {}", JSONObject.toJSONString(indexArr),
				searchSourceBuilder.toString());

		// 需要关闭的客户端
		RestHighLevelClient esClient = null;
		try {
			// 获取链接
			esClient = ElasticSearchPoolUtil.getClient();

			SearchResponse tomcatResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

			// getErrorNumber returns either an empty list or exactly two maps, in the order error
			// counts then exception counts.
			List<Map<String, Integer>> errorNumber = getErrorNumber(tomcatResponse);

			if (CollectionUtils.isEmpty(errorNumber)) {
				// With no counts (a shard failure or no hits) the HTTP page is returned unchanged.
				return monitorHttpList;
			}
			Map<String, Integer> errorNumberMap = errorNumber.get(0);
			Map<String, Integer> expectionNumber = errorNumber.get(1);

			List<MonitorHttp> monitorHttps = monitorHttpList.getMonitorHttpList();

			for (MonitorHttp monitorHttp : monitorHttps) {
				String wid = monitorHttp.getWid();
				// A record whose wid has no entry keeps its existing error and exception values.
				if (null != errorNumberMap.get(wid)) {
					monitorHttp.setError(errorNumberMap.get(wid));
				}
				if (null != expectionNumber.get(wid)) {
					monitorHttp.setException(expectionNumber.get(wid));
				}
			}

			return monitorHttpList;
		} catch (Exception e) {
			// A failure here drops the already parsed HTTP page and returns null.
			logger.error(e);
			return null;
		} finally {
			// 归还链接
			ElasticSearchPoolUtil.returnClient(esClient);
		}
	}

	/**
	 * 查询Dubbo响应结果
	 * 
	 * @param wid
	 * @return
	 */
	private List<MonitorBase> queryDubbo(String wid, String requestTs) {

		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

		// A term query on the keyword subfield, so only exact wid values match.
		boolQueryBuilder.must(new TermQueryBuilder("wid.keyword", wid));

		// 搜索表达式
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		searchSourceBuilder.query(boolQueryBuilder);
		searchSourceBuilder.from(0);
		// Up to 5000 dubbo lines for one wid, with a short 5-second timeout.
		searchSourceBuilder.size(5000);
		searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

		searchSourceBuilder.fetchSource(
				new String[] { "app_name", "time", "launch_time", "ip", "log_class", "class_path", "message", "wid",
						"agent","message" },
				null);

		// Sorting by log_class keeps lines of the same class together; both provider and consumer
		// lines are handled whatever their order.
		searchSourceBuilder.sort("log_class", SortOrder.DESC);

		
		Date datetime1 = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// If requestTs does not parse, the error is logged and datetime1 stays null, so
			// building the index name below throws out of the method.
			Date datetime = sdf.parse(requestTs);
			Calendar calendar_source = Calendar.getInstance();
			calendar_source.setTime(datetime);
			// Shifting back 8 hours picks the index day: a requestTs at 07:59 reads the previous
			// day's index, and one at 08:00 reads the same day's.
			calendar_source.add(Calendar.HOUR_OF_DAY, -8);
			datetime1 = calendar_source.getTime();
		} catch (Exception e) {
			logger.error(e);
		}
		
		String TARGET_INDEX = "filebeat-sys-dubbo-" + new SimpleDateFormat("yyyy.MM.dd").format(datetime1);
		// 搜索请求对象
		SearchRequest searchRequest = new SearchRequest(TARGET_INDEX);
		searchRequest.source(searchSourceBuilder);

		logger.info("queryDubbo source : {}", searchSourceBuilder.toString());
		// 需要关闭的客户端
		RestHighLevelClient esClient = null;
		try {
			// 获取链接
			esClient = ElasticSearchPoolUtil.getClient();

			SearchResponse response = esClient.search(searchRequest, RequestOptions.DEFAULT);
			ShardSearchFailure[] shardFailures = response.getShardFailures();
			if (null != shardFailures && shardFailures.length > 0) {
				return null;
			}
			SearchHits hits = response.getHits();
			if (hits == null) {
				return null;
			}

			Iterator<SearchHit> iterator = hits.iterator();
			Map<String, MonitorDubbo> consumerMap = new HashMap<String, MonitorDubbo>();
			// 记录provider端的耗时
			Map<String, Long> pathTime = new HashMap<String, Long>();
			while (iterator.hasNext()) {
				
				SearchHit hit = iterator.next();
				Map<String, Object> source = hit.getSourceAsMap();
				// Keeps the first and last colon-separated parts of class_path:
				// "com.x.Svc:1.0:query" becomes "com.x.Svc.query". A value with no colon repeats
				// itself, as in "a" becoming "a.a".
				String path = source.get("class_path") + "";

				String[] paths = path.split(":");
				path = paths[0] +"." + paths[paths.length -1];

				// Provider lines only add to a per-path time total. Times are parsed as doubles
				// and truncated, so "12.7" counts as 12.
				if ((source.get("log_class") + "").equals("sys.provider.log")) {
					Long providerTime = pathTime.get(path);
					if (providerTime == null) {
						providerTime =  new Double(Double.parseDouble(source.get("time") + "")).longValue();
					} else {
						providerTime = providerTime + new Double(Double.parseDouble(source.get("time") + "")).longValue();
					}
					pathTime.put(path, providerTime);
				} else {
					MonitorDubbo monitorDubbo = consumerMap.get(path);
					if (monitorDubbo == null) {
						monitorDubbo = new MonitorDubbo();
						monitorDubbo.setType("dubbo");
						String msg = source.get("message") + "";
						if (StringUtils.isNotBlank(msg) && !"null".equals(msg)) {
							// The app name comes from the third "]" piece with its first character
							// dropped: "[a] [b] [app] x" yields "app". A message with fewer than
							// three pieces throws, and the catch below then returns null for the
							// whole list.
							String[] split = msg.split("]");
							String app_name = split[2].trim().substring(1);
							monitorDubbo.setAppName(app_name);
						} else {
							monitorDubbo.setAppName(source.get("app_name") + "");
						}
						monitorDubbo.setIp(source.get("ip") + "");
						monitorDubbo.setTraceId(source.get("traceId") + "");

						String launchTimeStr = source.get("launch_time") + "";
						// A 13-digit launch_time is taken as epoch milliseconds, formatted with
						// milliseconds and also kept as a number; any other value is stored as raw
						// text.
						if (launchTimeStr.length() == 13) {
							long timeLong = Long.parseLong(launchTimeStr);
							launchTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date(timeLong));
							monitorDubbo.setLaunchTimeLong(timeLong);
						}
						monitorDubbo.setLaunchTime(launchTimeStr);
						monitorDubbo.setElapse(new Double(Double.parseDouble(source.get("time") + "")).longValue());
						monitorDubbo.setPath(path);

						if (!StringUtils.isEmpty(msg)) {
							// The exception text starts at "exception:" (the leading ", " is
							// skipped), and msg is cut before it so the parsing below sees only
							// the call part.
							int startException = msg.indexOf(", exception:");
							if (startException > -1) {
								String exception = msg.substring(startException + 2);
								monitorDubbo.setExceptionContext(exception);
								msg = msg.substring(0, startException);
								monitorDubbo.setException(true);
							}
							if (monitorDubbo.isException()) {
								// Each "at " gets an HTML line break before it, so every stack
								// frame shows on its own line.
								monitorDubbo.setExceptionContext(
										monitorDubbo.getExceptionContext().replaceAll("at ", "<br/>at "));
							}

							// The provider comes from the last comma piece, between its first
							// character and the first "]", split on "=>". For " [hostA=>svcB]
							// tail" it is "svcB". A last piece without "]" throws.
							String[] strs = msg.split(",");
							String str = strs[strs.length - 1];
							str = str.substring(1, str.indexOf("]"));
							String[] tmps = str.split("=>");
							if (tmps.length == 2) {
								String provider = tmps[1].trim();
								monitorDubbo.setProvider(provider);
							}

							// The text between "[sys.consumer.log] - [" and "] [launchTime:" holds
							// "consumer=>provider" hosts. If either marker is missing, substring
							// throws.
							String startFlag = "[sys.consumer.log] - [";
							String context = msg.substring(msg.indexOf(startFlag) + startFlag.length(),
									msg.indexOf("] [launchTime:"));
							String[] contextArr = context.split("=>");
							if (null != contextArr && contextArr.length == 2) {
								monitorDubbo.setConsumerIp(contextArr[0]);
								monitorDubbo.setProviderIp(contextArr[1]);
							}

						}

						monitorDubbo.setIp(source.get("ip") + "");
						
						// The agent field is read as a map of strings, and only its hostname is
						// used.
						Map<String,String> agent = (Map<String,String>)source.get("agent");
						if(ObjectUtils.isNotEmpty(agent)) {
							String hostname = agent.get("hostname");
							monitorDubbo.setHostname(hostname);
						}

						consumerMap.put(path, monitorDubbo);
					} else {
						// Later consumer lines on the same path add their time and bump the count,
						// while the fields from the first line stay.
						monitorDubbo.setElapse(
								monitorDubbo.getElapse() + new Double(Double.parseDouble(source.get("time") + ""))
										.longValue());
						monitorDubbo.setCount(monitorDubbo.getCount() + 1);
						consumerMap.put(path, monitorDubbo);
					}
				}
			}
			List<MonitorBase> monitorDubboList = new ArrayList<MonitorBase>();

			for (String key : consumerMap.keySet()) {
				MonitorDubbo consumer = consumerMap.get(key);
				// Joins provider totals to consumers by path. Without a provider line, the
				// consumer's own elapse stands in. Provider paths with no consumer line do not
				// appear in the result.
				Long elapseProvider = pathTime.get(consumer.getPath());
				if (elapseProvider != null) {
					consumer.setElapseProvider(elapseProvider);
				} else {
					consumer.setElapseProvider(consumer.getElapse());
				}
				// Renames the provider to its display name when appNameMap has one.
				checkMonitorDubbo(consumer);
				monitorDubboList.add(consumer);
			}
			return monitorDubboList;
		} catch (Exception e) {
			// Any parsing or search failure returns null rather than a partial list.
			e.printStackTrace();
			return null;
		} finally {
			// 归还链接
			ElasticSearchPoolUtil.returnClient(esClient);
		}
	}

	/**
	 * 封装错误日志
	 * 
	 * @param searchResponse
	 * @return
	 */
	private List<Map<String, Integer>> getErrorNumber(SearchResponse searchResponse) {

		// Returns an empty list on shard failure or a null hits object; otherwise it returns
		// exactly two maps.
		ShardSearchFailure[] shardFailures = searchResponse.getShardFailures();

		if (null != shardFailures && shardFailures.length > 0) {

			return new ArrayList<>();
		}
		SearchHits hits = searchResponse.getHits();
		if (hits == null) {
			logger.info("-------------ES中没有查询到相关信息-----------------------");
			return new ArrayList<>();
		}

		long total = hits.getTotalHits().value;

		Iterator<SearchHit> iterator = hits.iterator();

		Map<String, Integer> errorNumberMap = new HashMap<>();
		Map<String, Integer> expectionNumberMap = new HashMap<>();

		while (iterator.hasNext()) {
			SearchHit hit = iterator.next();
			Map<String, Object> source = hit.getSourceAsMap();

			String message = source.get("message") + "";
			String log_type = source.get("log_type") + "";
			// Lines without a wid are counted under the string "null".
			String wid = source.get("wid") + "";

			// INFO lines are skipped entirely, even when their text mentions an exception. ERROR
			// lines add to the error count. Lines of any other type are checked only for exception
			// text.
			if ("INFO".equals(log_type)) {
				continue;
			} else if ("ERROR".equals(log_type)) {
				Integer errorNumber = errorNumberMap.get(wid);
				if (ObjectUtils.isEmpty(errorNumber)) {
					errorNumber = 0;
				}
				errorNumberMap.put(wid, errorNumber + 1);
			}
			// An ERROR line that contains "Exception" is counted once in each map.
			if (message.contains("Exception")) {
				Integer expectionNumber = expectionNumberMap.get(wid);
				if (ObjectUtils.isEmpty(expectionNumber)) {
					expectionNumber = 0;
				}
				expectionNumberMap.put(wid, expectionNumber + 1);
			}
		}
		List<Map<String, Integer>> numMapList = new ArrayList<>();

		numMapList.add(errorNumberMap);
		// The error map goes first and the exception map second; getErrorResponse reads them by
		// position 0 and 1.
		numMapList.add(expectionNumberMap);
		return numMapList;
	}

	/**
	 * 打印Search查询结果
	 *
	 * @param response
	 */
	private MonitorHttpList printSearchResponse(SearchResponse response) {

		// A shard failure or a null hits object yields a MonitorHttpList with nothing set, not
		// null.
		ShardSearchFailure[] shardFailures = response.getShardFailures();

		if (null != shardFailures && shardFailures.length > 0) {

			return new MonitorHttpList();
		}
		SearchHits hits = response.getHits();
		if (hits == null) {
			logger.info("-------------ES中没有查询到相关信息-----------------------");
			return new MonitorHttpList();
		}

		long total = hits.getTotalHits().value;

		Iterator<SearchHit> iterator = hits.iterator();

		List<MonitorHttp> monitorHttpList = new ArrayList<>();

		List<String> widList = new ArrayList<>();
		while (iterator.hasNext()) {
			SearchHit hit = iterator.next();
			Map<String, Object> source = hit.getSourceAsMap();

			MonitorHttp monitorHttp = new MonitorHttp();

			String message = source.get("message") + "";
			// The app name rule matches the dubbo one: the third "]" piece without its first
			// character. A message with too few pieces throws, and the caller's catch then returns
			// null.
			if (StringUtils.isNotBlank(message) && !"null".equals(message)) {
				String[] split = message.split("]");
				String app_name = split[2].trim().substring(1);
				monitorHttp.setAppName(app_name);
			} else {
				monitorHttp.setAppName(source.get("app_name") + "");
			}

			// Missing fields become the text "null" through string concatenation, not a Java null.
			monitorHttp.setTraceId(source.get("TID") + "");
			monitorHttp.setWid(source.get("wid") + "");
			// widList follows hit order and includes "null" for hits without a wid.
			widList.add(source.get("wid") + "");
			// responseTime is parsed as a double and truncated; a missing value throws
			// NumberFormatException.
			monitorHttp.setResponseTime(new Double(Double.parseDouble(source.get("responseTime") + "")).longValue());
			monitorHttp.setRequestTs(source.get("requestTs") + "");
			monitorHttp.setRequestUri(source.get("requestUri") + "");
			monitorHttp.setIp(source.get("ip") + "");
			monitorHttp.setRequestIp(source.get("requestIp") + "");
			
			Map<String,String> agent = (Map<String,String>)source.get("agent");
			if(ObjectUtils.isNotEmpty(agent)) {
				String hostname = agent.get("hostname");
				monitorHttp.setHostname(hostname);
			}
			
			monitorHttpList.add(monitorHttp);
		}
		// 构建分页结构

		MonitorHttpList resultList = new MonitorHttpList();
		// total is the match count reported by the search, not the page size, so callers can work
		// out the number of pages.
		resultList.setTotal(total);
		resultList.setMonitorHttpList(monitorHttpList);
		resultList.setWidList(widList);

		return resultList;
	}

	/**
	 * 封装两个的sortId
	 * @param searchResponse
	 */
	private void getSortIdMap(SearchResponse searchResponse,Map<String, String> map) {
		// Fills map with sortId to sonId pairs parsed from "[sortId:X] [sonId:Y] [tenantKey" text,
		// so "[sortId:7] [sonId:8] [tenantKey:t]" adds 7 to 8. Later hits overwrite earlier pairs
		// with the same sortId.
		ShardSearchFailure[] shardFailures = searchResponse.getShardFailures();
		if (null != shardFailures && shardFailures.length > 0) {
			return ;
		}
		SearchHits hits = searchResponse.getHits();
		if (hits == null) {
			return ;
		}
		Iterator<SearchHit> iterator = hits.iterator();

		while (iterator.hasNext()) {
			SearchHit hit = iterator.next();
			Map<String, Object> source = hit.getSourceAsMap();
			String message = source.get("message") + "";
			int sortIdIndex = message.indexOf("[sortId:");
			int sonIdIndex = message.indexOf("] [sonId:");
			int sonIdEndIndex = message.indexOf("] [tenantKey");
			String sortId = "";
			String sonId = "";
			// A marker at position 0 is ignored because the checks require indices above 0.
			if (sortIdIndex > 0 && sonIdIndex > 0) {
				sortId = message.substring(sortIdIndex+8, sonIdIndex) + "";
			}
			if (sonIdIndex > 0 && sonIdEndIndex > 0) {
				sonId = message.substring(sonIdIndex + 9, sonIdEndIndex) + "";
			}
			// A pair is stored only when both ids are non-blank, so half-parsed lines add nothing.
			if (StringUtils.isNotBlank(sortId) && StringUtils.isNotBlank(sonId)) {
				map.put(sortId, sonId);
			}
		}
	}
	/**
	 * 请求链接sortId,sonId
	 */
	private List<String> getHttpSortId(SearchResponse httpSearchResponse,String requestTs) {
		List<String> list = new ArrayList<>();
		ShardSearchFailure[] shardFailures = httpSearchResponse.getShardFailures();
		if (null != shardFailures && shardFailures.length > 0) {
			return list;
		}
		SearchHits hits = httpSearchResponse.getHits();
		if (hits == null) {
			return list;
		}
		Iterator<SearchHit> iterator = hits.iterator();
		// These placeholder words are returned if no hit carries the markers. Parsed ids carry
		// over between hits, so a hit without markers reuses the previous hit's ids.
		String sortId = "sortId";
		String sonId = "sonId";
		while (iterator.hasNext()) {
			SearchHit hit = iterator.next();
			Map<String, Object> source = hit.getSourceAsMap();
			String message = source.get("message") + "";
			int sortIdIndex = message.indexOf("[sortId:");
			int sonIdIndex = message.indexOf("] [sonId:");
			int sonIdEndIndex = message.indexOf("] [tenantKey");
			if (sortIdIndex > 0 && sonIdIndex > 0) {
				sortId = message.substring(sortIdIndex+8, sonIdIndex) + "";
			}
			if (sonIdIndex > 0 && sonIdEndIndex > 0) {
				sonId = message.substring(sonIdIndex + 9, sonIdEndIndex) + "";
			}
			String requestTsStr = source.get("requestTs") + "";
			// The first hit whose requestTs equals the given one returns its pair. Without a
			// match the last pair found is added after the loop, so the size is 2.
			if (requestTs.equals(requestTsStr)) {
				list.add(sortId);
				list.add(sonId);
				return list;
			}
		}
		list.add(sortId);
		list.add(sonId);
		return list;
	}

	/**
	 * 封装日志查询结果
	 * 
	 * @param response
	 */
	private MonitorTomcatLogList getLogListResponse(SearchResponse response, List<String> list,
			Map<String, String> map) {

		ShardSearchFailure[] shardFailures = response.getShardFailures();

		if (null != shardFailures && shardFailures.length > 0) {

			return new MonitorTomcatLogList();
		}
		SearchHits hits = response.getHits();
		if (hits == null) {
			return new MonitorTomcatLogList();
		}
		String httpSortId = "";
		String httpSonId = "";
		// getHttpSortId gives two entries unless the http search had shard failures or no hits
		// object. Then both ids stay empty and the chain starts from an arbitrary group.
		if (list.size() == 2) {
			httpSortId = list.get(0);
			httpSonId = list.get(1);
		}
		Iterator<SearchHit> iterator = hits.iterator();

		List<MonitorTomcatLogInfo> infoList = new ArrayList<>();
		List<MonitorTomcatLogInfo> errorList = new ArrayList<>();
		List<MonitorTomcatLogInfo> exceptionList = new ArrayList<>();
		Map<String, List<MonitorTomcatLogInfo>> sortMap = new HashMap<>();
		// Seeds the chain start. This overwrites any parsed pair with the same sortId, and with no
		// HTTP ids it maps "" to "".
		map.put(httpSortId, httpSonId);
		// Numbers the hits from 1 in search order; the header entries added later take the next
		// numbers.
		int id = 0;
		while (iterator.hasNext()) {
			id++;
			SearchHit hit = iterator.next();
			Map<String, Object> source = hit.getSourceAsMap();

			MonitorTomcatLogInfo monitorTomcatLog = new MonitorTomcatLogInfo();
			monitorTomcatLog.setAppName(source.get("app_name") + "");
			monitorTomcatLog.setWid(source.get("wid") + "");
			monitorTomcatLog.setIp(source.get("ip") + "");
			String message = source.get("message") + "";
			int startIndex = message.indexOf("[");
			int endIndex = message.indexOf("]");
			// The request time is the text inside the first brackets, so "[T1] rest" gives "T1". A
			// message without brackets throws, and queryLogInfo then returns an empty list.
			String requestTime = message.substring(startIndex+1, endIndex);
			monitorTomcatLog.setRequestTime(requestTime);
			int sortIdStartIndex = message.indexOf("[sortId:");
			int sortIdEndIndex = message.indexOf("] [sonId:");
			String sortId = "";
			// Lines without sortId markers keep an empty sortId and go to the ungrouped list
			// below.
			if (sortIdStartIndex == -1 || sortIdEndIndex == -1) {
				
			} else {
				sortId = message.substring(sortIdStartIndex+8, sortIdEndIndex);
				monitorTomcatLog.setSortId(sortId);
				int sonIdStartIndex = message.indexOf("] [tenantKey:");
				// The sonId runs up to "] [tenantKey:", which has to follow; otherwise substring
				// throws.
				String sonId = message.substring(sortIdEndIndex+9, sonIdStartIndex);
				monitorTomcatLog.setSonId(sonId);
			}
			monitorTomcatLog.setContent(message);
			monitorTomcatLog.setId(id);

			String log_type = source.get("log_type") + "";

			if ("INFO".equals(log_type)) {
				monitorTomcatLog.setType("INFO");
			}
			// The checks run in order, so the type ends up ERROR over EXCEPTION over INFO. One
			// line can land in both the exception and error lists. Other types with no exception
			// text keep no type.
			if (message.contains("Exception")) {
				monitorTomcatLog.setType("EXCEPTION");
				exceptionList.add(monitorTomcatLog);
			}
			if ("ERROR".equals(log_type)) {
				monitorTomcatLog.setType("ERROR");
				errorList.add(monitorTomcatLog);
			}

			// Every line lands either in the ungrouped list or in its sortId group, whatever its
			// type.
			if (StringUtils.isNotBlank(sortId)) {
				// Creates the group list on first sight of a sortId and puts it back under that
				// key.
				List<MonitorTomcatLogInfo> logInfoList = Optional.ofNullable(sortMap.get(sortId))
						.orElse(new ArrayList<>());
				logInfoList.add(monitorTomcatLog);
				sortMap.put(sortId, logInfoList);
			} else {
				infoList.add(monitorTomcatLog);
			}

		}

		if (!CollectionUtils.isEmpty(infoList)) {
			// Sorts by the bracketed time as text, which orders correctly only when all times
			// share one fixed-width format.
			infoList = infoList.stream().sorted(Comparator.comparing(MonitorTomcatLogInfo::getRequestTime)).collect(Collectors.toList());

			// Adds a header entry before the ungrouped lines. Its content is the app name of the
			// earliest line, and it takes the next id.
			MonitorTomcatLogInfo monitorTomcatLogInfo = infoList.get(0);
			MonitorTomcatLogInfo logInfo = new MonitorTomcatLogInfo();
			logInfo.setAppName(monitorTomcatLogInfo.getAppName());
			logInfo.setIp(monitorTomcatLogInfo.getIp());
			logInfo.setContent(monitorTomcatLogInfo.getAppName());
			id++;
			logInfo.setId(id);
			infoList.add(0, logInfo);
		}
		// Appends the grouped lines after the ungrouped ones by following the chain from the HTTP
		// sortId. id is passed by value, so numbering inside the chain continues from here.
		getInfoList(httpSortId, infoList, sortMap, map, id);
		// The error and exception lists are sorted by the same text time as the ungrouped lines.
		errorList = errorList.stream().sorted(Comparator.comparing(MonitorTomcatLogInfo::getRequestTime)).collect(Collectors.toList());
		exceptionList = exceptionList.stream().sorted(Comparator.comparing(MonitorTomcatLogInfo::getRequestTime)).collect(Collectors.toList());
		MonitorTomcatLogList resultList = new MonitorTomcatLogList();
		resultList.setInfoList(infoList);
		resultList.setErrorList(errorList);
		resultList.setExceptionList(exceptionList);
		return resultList;
	}

	/**
	 * 请求链接日志顺序采集
	 * @param httpSortId
	 * @param infoList
	 * @param sortMap
	 * @param map
	 * @param id
	 */
	private void getInfoList(String httpSortId, List<MonitorTomcatLogInfo> infoList,
			Map<String, List<MonitorTomcatLogInfo>> sortMap, Map<String, String> map, int id) {
		// Looks up the current sortId's group and removes it, so each group is appended at most
		// once.
		List<MonitorTomcatLogInfo> logInfoList = sortMap.get(httpSortId);
		// The walk ends once every group has been consumed.
		if (!sortMap.isEmpty()) {
			sortMap.remove(httpSortId);
			if (!CollectionUtils.isEmpty(logInfoList)) {
				// Each group is sorted by its text time before it is appended.
				logInfoList = logInfoList.stream().sorted(Comparator.comparing(MonitorTomcatLogInfo::getRequestTime)).collect(Collectors.toList());
				MonitorTomcatLogInfo monitorTomcatLogInfo = logInfoList.get(0);
				MonitorTomcatLogInfo tomcatLogInfo = null;
				if (!CollectionUtils.isEmpty(infoList)) {
					 tomcatLogInfo = infoList.get(infoList.size()-1);
				}
				// A header is inserted only when the group's first app differs from the last
				// appended entry, or when nothing has been appended yet. After an "A" line, a
				// group starting with "B" gets a "B" header.
				if (tomcatLogInfo == null || !tomcatLogInfo.getAppName().equals(monitorTomcatLogInfo.getAppName())) {
					MonitorTomcatLogInfo logInfo = new MonitorTomcatLogInfo();
					logInfo.setAppName(monitorTomcatLogInfo.getAppName());
					logInfo.setIp(monitorTomcatLogInfo.getIp());
					logInfo.setContent(monitorTomcatLogInfo.getAppName());
					id++;
					logInfo.setId(id);
					logInfoList.add(0, logInfo);
				}
				infoList.addAll(logInfoList);
			}
			// The next sortId is the current one's sonId. When there is no link, the walk jumps to
			// any remaining group, in HashMap key order, so unlinked groups have no fixed order.
			String sonId = map.get(httpSortId);
			if (StringUtils.isBlank(sonId) && !sortMap.isEmpty()) {
				Set<String> strings = sortMap.keySet();
				sonId = strings.iterator().next();
			}
			if (StringUtils.isNotBlank(sonId)) {
				// Recursion depth grows by one for each group visited.
				getInfoList(sonId, infoList, sortMap, map, id);
			}
			
		}
		
	}





	
	/**
	 * 微服务name
	 */
	private static Map<String, String> appNameMap = new HashMap<>();
	static {
		// Maps provider names parsed from dubbo messages to display names; providers without an
		// entry are left as parsed.
		appNameMap.put("weaver-file", "eteams-file");
		appNameMap.put("weaver-datarule", "datarule-web");
		appNameMap.put("weaver-formreport", "formreport-web");
		appNameMap.put("weaver-my", "mc-office");
		appNameMap.put("weaver-tenant", "tenant");
		appNameMap.put("weaver-passport", "passport");
		appNameMap.put("weaver-attend", "attend-web");
		appNameMap.put("weaver-prints", "prints-web");
		appNameMap.put("weaver-excelformula", "weaver-excel-formula");
	}

	/**
	 * 设置provider名称
	 * 
	 * @param monitorDubbo
	 */
	private void checkMonitorDubbo(MonitorDubbo monitorDubbo) {
		final String provider = monitorDubbo.getProvider();
		// A null or unknown provider finds no entry and stays unchanged.
		String name = appNameMap.get(provider);
		if (StringUtils.isNotEmpty(name)) {
			monitorDubbo.setProvider(name);
		}
	}

	/**
	 * 封装SQL数据
	 * 
	 * @param response
	 * @return
	 */
	private Map<String, Object> printSearchSqlResponse(SearchResponse response) {
		// Returns null on shard failure, missing aggregations or a null hits object, so callers
		// have to handle null as well as an empty list.
		ShardSearchFailure[] shardFailures = response.getShardFailures();
		if (null != shardFailures && shardFailures.length > 0) {

			return null;
		}
		Aggregations aggregations = response.getAggregations();
		if (aggregations == null) {
			return null;
		}
		SearchHits hits = response.getHits();
		if (hits == null) {
			return null;
		}
		Map<String, Object> resultMap = new HashMap<>();
		// 证明获取到了数据

		// 根据指标聚合结构取sum指标 总耗时
		Aggregation agg = aggregations.get("sum_sqlTime");

		ParsedSum parsedSum = (ParsedSum) agg;

		// The double sum is truncated to an int, so 1234.9 becomes 1234.
		int totalTime = (int) parsedSum.getValue();
		// 循环获取每个文档的值
		resultMap.put("totalTime", totalTime);
		Iterator<SearchHit> iterator = hits.iterator();
		List<MonitorBase> monitorBaseList = new ArrayList<>();
		// A bad hit ends the loop; entries parsed before it are still returned.
		try {

			while (iterator.hasNext()) {
				SearchHit hit = iterator.next();
				Map<String, Object> source = hit.getSourceAsMap();
				MonitorSql monitorSql = new MonitorSql();
				monitorSql.setType("sql");
				String message = source.get("message") + "";
				if (StringUtils.isNotBlank(message) && !"null".equals(message)) {
					String[] split = message.split("]");
					String app_name = split[2].trim().substring(1);
					monitorSql.setAppName(app_name);
				} else {
					monitorSql.setAppName(source.get("app_name") + "");
				}
				String str = source.get("lunach_time") + "";
				// The same 13-digit epoch-millisecond rule as for dubbo launch times applies to
				// this field.
				if (str.length() == 13) {
					long timeLong = Long.parseLong(str);
					str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date(timeLong));
					monitorSql.setLaunchTimeLong(timeLong);
				}

				monitorSql.setLaunchTime(str);

				// sqlTime has to be a whole number; a decimal or missing value throws and ends the
				// loop.
				monitorSql.setElapse(Long.parseLong(source.get("sqlTime") + ""));
				String sqlContext = source.get("sqlContext") + "";
				// Missing SQL text and missing parameters are both replaced by the same notice
				// text.
				if ("null".equals(sqlContext)) {
					sqlContext = "SQL执行较快，不显示";
				}
				monitorSql.setSqlText(sqlContext);
				monitorSql.setSqlId(source.get("sqlId") + "");

				String sqlParam = source.get("sqlParam") + "";
				if ("null".equals(sqlParam)) {
					sqlParam = "SQL执行较快，不显示";
				}
				monitorSql.setSqlParam(sqlParam);
				monitorSql.setIp(source.get("ip") + "");
				String connectionTime = source.get("connectionTime") + "";
				// Missing timings default to "0", and a missing count defaults to "1".
				if ("null".equals(connectionTime)) {
					connectionTime = "0";
				}
				monitorSql.setConnectionTime(connectionTime);
				String handleResultTime = source.get("handleResultTime") + "";
				if ("null".equals(handleResultTime)) {
					handleResultTime = "0";
				}
				monitorSql.setHandleResultTime(handleResultTime);

				String sqlCount = source.get("sqlCount") + "";
				if ("null".equals(sqlCount)) {
					sqlCount = "1";
				}
				
				Map<String,String> agent = (Map<String,String>)source.get("agent");
				if(ObjectUtils.isNotEmpty(agent)) {
					String hostname = agent.get("hostname");
					monitorSql.setHostname(hostname);
				}
				
				// A non-numeric sqlCount throws here, after hostname is set but before the entry
				// is added.
				monitorSql.setSqlCount(Integer.parseInt(sqlCount));
				monitorBaseList.add(monitorSql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		resultMap.put("monitorBaseList", monitorBaseList);
		return resultMap;
	}

	/**
	 * 封装Redis数据
	 * 
	 * @param response
	 * @return
	 */
	private Map<String, Object> printSearchRedisResponse(SearchResponse response) {

		// Needs only hits, not aggregations; it returns null on shard failure or a null hits
		// object.
		ShardSearchFailure[] shardFailures = response.getShardFailures();

		if (null != shardFailures && shardFailures.length > 0) {

			return null;
		}

		SearchHits hits = response.getHits();

		if (hits == null) {
			return null;
		}

		Iterator<SearchHit> iterator = hits.iterator();

		List<MonitorBase> monitorBaseList = new ArrayList<>();
		// As with SQL, a bad hit ends the loop and keeps the entries parsed before it.
		try {
			while (iterator.hasNext()) {
				SearchHit hit = iterator.next();
				Map<String, Object> source = hit.getSourceAsMap();

				MonitorRedis monitorRedis = new MonitorRedis();
				monitorRedis.setType("redis");

				String message = source.get("message") + "";
				if (StringUtils.isNotBlank(message) && !"null".equals(message)) {
					String[] split = message.split("]");
					String app_name = split[2].trim().substring(1);
					monitorRedis.setAppName(app_name);
				} else {
					monitorRedis.setAppName(source.get("app_name") + "");
				}

				String str = source.get("launchTime") + "";
				if (str.length() == 13) {
					long timeLong = Long.parseLong(str);
					str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date(timeLong));
					monitorRedis.setLaunchTimeLong(timeLong);
				}

				monitorRedis.setLaunchTime(str);
				// time, timeGet and timeRelease all have to parse as numbers; each is truncated to
				// a long.
				monitorRedis.setElapse(new Double(Double.parseDouble(source.get("time") + "")).longValue());
				monitorRedis.setElapseGet(new Double(Double.parseDouble(source.get("timeGet") + "")).longValue());
				monitorRedis
						.setElapseRelease(new Double(Double.parseDouble(source.get("timeRelease") + "")).longValue());
				// The key is the text between "[key:" and "],[launchTime", so
				// "[key:user:1],[launchTime:" gives "user:1". A marker at position 0 or a missing
				// marker falls back to the key field.
				int keyIndex = message.indexOf("[key:");
				if (keyIndex > 0) {
					String keyMessageStr = message.substring(keyIndex);
					keyMessageStr = keyMessageStr.substring(5, keyMessageStr.indexOf("],[launchTime"));
					monitorRedis.setContext(keyMessageStr);
				} else {
					monitorRedis.setContext(source.get("key") + "");
				}
				monitorRedis.setIp(source.get("ip") + "");
				
				Map<String,String> agent = (Map<String,String>)source.get("agent");
				if(ObjectUtils.isNotEmpty(agent)) {
					String hostname = agent.get("hostname");
					monitorRedis.setHostname(hostname);
				}
				monitorBaseList.add(monitorRedis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Map<String, Object> resultMap = new HashMap<>();

		resultMap.put("monitorBaseList", monitorBaseList);
		return resultMap;
	}

	/**
	 * 查询业务日志
	 */
	@Override
	public MonitorTomcatLogList queryLogInfo(String wid, String requestTs) {

		// A missing wid or requestTs returns an empty result without querying.
		if (StringUtils.isEmpty(wid) || StringUtils.isEmpty(requestTs)) {
			return new MonitorTomcatLogList();
		}
		BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
		// One query builder serves all three requests: tomcat, HTTP and dubbo.
		boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("wid.keyword", wid));

		// Each request reads at most 10000 lines for the wid, oldest first.
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder).trackTotalHits(true)
				.sort("@timestamp", SortOrder.ASC).size(10000).timeout(new TimeValue(30, TimeUnit.SECONDS));
		Date datetime1 = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date datetime = sdf.parse(requestTs);
			Calendar calendar_source = Calendar.getInstance();
			calendar_source.setTime(datetime);
			// Index names use the day eight hours before requestTs, so a requestTs at 05:00 reads
			// the previous day's indices. requestTs must parse as yyyy-MM-dd HH:mm:ss, or an
			// empty result is returned.
			calendar_source.add(Calendar.HOUR_OF_DAY, -8);
			datetime1 = calendar_source.getTime();
		} catch (Exception e) {
			logger.error(e);
			return new MonitorTomcatLogList();
		}

		String targetIndex = "filebeat-tomcat-" + new SimpleDateFormat("yyyy.MM.dd").format(datetime1);

		SearchRequest searchRequest = new SearchRequest(targetIndex);
		searchRequest.source(searchSourceBuilder);

		// The HTTP and dubbo indices use the same shifted day as the tomcat index.
		String httpIndex = "filebeat-sys-http-" + new SimpleDateFormat("yyyy.MM.dd").format(datetime1);

		SearchRequest httpSearchRequest = new SearchRequest(httpIndex);
		httpSearchRequest.source(searchSourceBuilder);

		String dubboIndex = "filebeat-sys-dubbo-" + new SimpleDateFormat("yyyy.MM.dd").format(datetime1);

		SearchRequest dubboSearchRequest = new SearchRequest(dubboIndex);
		dubboSearchRequest.source(searchSourceBuilder);
		// 需要关闭的客户端
		RestHighLevelClient esClient = null;
		try {
			// 获取链接
			esClient = ElasticSearchPoolUtil.getClient();

			// The three searches run one after another on the same borrowed client.
			SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

			
			SearchResponse httpSearchResponse = esClient.search(httpSearchRequest, RequestOptions.DEFAULT);
			SearchResponse dubboSearchResponse = esClient.search(dubboSearchRequest, RequestOptions.DEFAULT);
			
			Map<String, String> map = new HashMap<String, String>();
			
			// HTTP pairs are loaded first, so dubbo pairs overwrite them when a sortId appears in
			// both.
			getSortIdMap(httpSearchResponse, map);
			
			getSortIdMap(dubboSearchResponse, map);

			// Picks the sortId and sonId of the HTTP record matching requestTs as the start of the
			// chain.
			List<String> list = getHttpSortId(httpSearchResponse, requestTs);
			// 获取查询list并封装结果分页
			MonitorTomcatLogList monitorDubboList = getLogListResponse(searchResponse, list, map);
			// Empty lists get a single notice entry, so on success each list holds at least one
			// entry.
			if (CollectionUtils.isEmpty(monitorDubboList.getInfoList())) {
				List<MonitorTomcatLogInfo> infoList = new ArrayList<>();
				MonitorTomcatLogInfo monitorTomcatLogInfo = new MonitorTomcatLogInfo();
				monitorTomcatLogInfo.setContent("没有业务日志");
				infoList.add(monitorTomcatLogInfo);
				monitorDubboList.setInfoList(infoList);
			}
			if (CollectionUtils.isEmpty(monitorDubboList.getErrorList())) {
				List<MonitorTomcatLogInfo> errorList = new ArrayList<>();
				MonitorTomcatLogInfo monitorTomcatLogInfo = new MonitorTomcatLogInfo();
				monitorTomcatLogInfo.setContent("没有error类型日志");
				errorList.add(monitorTomcatLogInfo);
				monitorDubboList.setErrorList(errorList);
			}
			if (CollectionUtils.isEmpty(monitorDubboList.getExceptionList())) {
				List<MonitorTomcatLogInfo> exceptionList = new ArrayList<>();
				MonitorTomcatLogInfo monitorTomcatLogInfo = new MonitorTomcatLogInfo();
				monitorTomcatLogInfo.setContent("没有exception类型日志");
				exceptionList.add(monitorTomcatLogInfo);
				monitorDubboList.setExceptionList(exceptionList);
			}
			return monitorDubboList;
		} catch (Exception e) {
			logger.error(e);
			// Any search or parsing failure returns an empty result, not null, unlike search.
			return new MonitorTomcatLogList();
		} finally {
			// 归还链接
			ElasticSearchPoolUtil.returnClient(esClient);
		}
	}

}
