/*
 * Routes dashboard POST requests to service and query singletons by matching the operation name,
 * then wraps each result for the client. Each branch reads its parameters from the request body
 * map. Some branches bind the whole map onto a value object through a JSON round trip, then call
 * DashBoardService, TimeTopService, SystemInfoService, WeiXinService or DashboardDataQuerier. Many
 * chart branches first hand their parameters to CardDataSocketRule.putCache under the request's
 * targetPage. They then derive a judgment time window that defaults to the last few minutes of the
 * query range when judgmentsTime gives no end. Branches that read the current user from the Spring
 * Security context need an authenticated request.
 */
package weaver.monitor.rule.common.ui.control.dashboard;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.elk.collect.DashboardDataQuerier;
import weaver.monitor.rule.common.entity.AsprofTask;
import weaver.monitor.rule.common.entity.EmeInfo;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.dashBoardCards.CardDataSocketRule;
import weaver.monitor.rule.common.ui.services.SystemInfoService;
import weaver.monitor.rule.common.ui.services.TimeTopService;
import weaver.monitor.rule.common.ui.services.WeiXinService;
import weaver.monitor.rule.common.ui.services.dashboard.DashBoardService;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.vo.input.AsyncIptVO;
import weaver.monitor.vo.input.CptTopIptVO;
import weaver.monitor.vo.input.DBTimeTopIptVO;
import weaver.monitor.vo.input.MemInfoIptVO;
import weaver.monitor.vo.input.RedisTopIptVO;
import weaver.monitor.vo.output.dashboard.ModelVO;

/**
 * All work happens in doPost. The fields hold only service references that every request shares,
 * so each request's data travels through the method parameters and locals.
 */
public class DashBoardControl extends BaseControl {
	private static final Logger LOGGER = Logger.getLogger(DashBoardControl.class);

	/**
	 * Three of the services are obtained through getInstance. TimeTopService is built with new, so
	 * each controller instance gets its own.
	 */
	private WeiXinService weiXinService = WeiXinService.getInstance();
    private DashBoardService dashBoardService = DashBoardService.getInstance();
    private SystemInfoService systemInfoService = SystemInfoService.getInstance();
    private TimeTopService timeTopService = new TimeTopService();
    

	/**
	 * Compares operation against each literal in turn with equals called on the literal, so a null
	 * operation matches nothing and reaches the final null return. The first matching branch
	 * returns, so the order of branches only matters if two literals were equal.
	 */
	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
        if("getActiveDashBoardLayout.json".equals(operation)){
            // The user name comes from the current thread's Spring Security context. If no
            // authentication is set, getName is called on null and throws, so this operation needs
            // a signed-in caller.
            Authentication authentication= SecurityContextHolder.getContext().getAuthentication();
            String userName = authentication.getName();
            return HttpResponse.createInstance(dashBoardService.getActiveDashBoardLayout(userName));
        }else if("getDashBoardLayoutById.json".equals(operation)){
            // model_id is cast to String, so a number or list under that key throws
            // ClassCastException before the service is reached.
            return HttpResponse.createInstance(dashBoardService.getDashBoardLayoutById((String) requestBody.get("model_id")));
        }else if("getDashBoardCards.json".equals(operation)){
            return HttpResponse.createInstance(dashBoardService.getDashBoardCards());
        }else if("getDashBoardModels.json".equals(operation)){
            Authentication authentication= SecurityContextHolder.getContext().getAuthentication();
            String userName = authentication.getName();
            // currentPage and pageSize must be present JSON integers. A missing key unboxes null
            // and throws NullPointerException, and a value fastjson parsed as Long or decimal
            // fails the Integer cast. searchInput may be absent and is then passed on as null.
            int currentPage = (Integer)requestBody.get("currentPage");
            int pageSize = (Integer)requestBody.get("pageSize");
            String searchInput = (String)requestBody.get("searchInput");
            return HttpResponse.createInstance(dashBoardService.getDashBoardModels(currentPage,pageSize, searchInput, userName));
        }else if("deleteDashBoardModels.json".equals(operation)){
            // The cast to List<String> is unchecked, so the element types of model_ids are not
            // verified in this method.
            return HttpResponse.createInstance(dashBoardService.deleteDashBoardModels((List<String>) requestBody.get("model_ids")));
        }else if("activateDashBoardModels.json".equals(operation)){
            Authentication authentication= SecurityContextHolder.getContext().getAuthentication();
            String userName = authentication.getName();
            // Activation is tied to the authenticated user's name together with the requested
            // model_id.
            return HttpResponse.createInstance(dashBoardService.activateDashBoardModels(userName, (String)requestBody.get("model_id")));
        } else if("saveDashBoardLayout.json".equals(operation)){
            // Serializing the body map with fastjson and parsing it back binds keys onto
            // same-named ModelVO fields. Keys with no matching field are ignored, so a misspelled
            // key silently leaves its field at the default.
            ModelVO modelVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), ModelVO.class);
            return HttpResponse.createInstance(dashBoardService.saveDashBoardLayout(modelVO));
        }else if("getDBTimeTop.json".equals(operation)){
        	// Each of the three top queries below binds the body onto its own input class with the
        	// same JSON round trip, then passes the object straight to TimeTopService.
        	DBTimeTopIptVO dbTimeTopIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), DBTimeTopIptVO.class);
        	return HttpResponse.createInstance(timeTopService.getDBTimeTop(dbTimeTopIptVO));
        }else if("getCpuTop.json".equals(operation)){
        	CptTopIptVO cptTopIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), CptTopIptVO.class);
        	return HttpResponse.createInstance(timeTopService.getCpuTop(cptTopIptVO));
        }else if("getRedisTop.json".equals(operation)){
        	RedisTopIptVO redisTopIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), RedisTopIptVO.class);
        	return HttpResponse.createInstance(timeTopService.getRedisTop(redisTopIptVO));
        }else if("getMemInfoTop.json".equals(operation)){
        	// Failures in binding or querying are caught and their stack traces printed. Because
        	// the empty list is assigned before either step, a failed request still answers with
        	// an empty list rather than null.
        	List<EmeInfo> rs = null;
        	try{
        		rs = new ArrayList<EmeInfo>();
        		MemInfoIptVO memInfo = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MemInfoIptVO.class);
        		rs = timeTopService.getMemInfoTop(memInfo);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	return HttpResponse.createInstance(rs);
        }else if("getEntityDiskTop.json".equals(operation)){
        	// Follows the same pattern as the memory query, and also binds onto MemInfoIptVO. The
        	// disk query therefore reads the same input fields as the memory query.
        	List<EntityDisk> rs = null;
        	try{
        		rs = new ArrayList<EntityDisk>();
        		MemInfoIptVO memInfo = JSONObject.parseObject(JSONObject.toJSONString(requestBody), MemInfoIptVO.class);
        		rs = timeTopService.getEntityDiskTop(memInfo);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	return HttpResponse.createInstance(rs);
        }else if("getThresholdData.json".equals(operation)){
            // Returns the map exposed by WeiXinService without reading the request body.
            return HttpResponse.createInstance(weiXinService.getWeiXinInfoMap());
        }else if("getMonitorStatus.json".equals(operation)){
        	return HttpResponse.createInstance(dashBoardService.getMonitorStatus());
        }else if("getMonitorInfo.json".equals(operation)){
        	// The whole body map is forwarded unchanged, so the service decides which keys it
        	// needs. The same holds for getServerInfoByIds.json below.
        	return HttpResponse.createInstance(dashBoardService.getMonitorInfo(requestBody));
        }else if("getMachineInfoList.json".equals(operation)){
        	return HttpResponse.createInstance(dashBoardService.getMonitorList());
        }else if("getServerStatus.json".equals(operation)){
        	return HttpResponse.createInstance(dashBoardService.getServerStatus());
        }else if("getServerInfoByIds.json".equals(operation)){
        	return HttpResponse.createInstance(dashBoardService.getServerInfoByIds(requestBody));
        }else if("getHomePage.json".equals(operation)){
    		return HttpResponse.createInstance(dashBoardService.getHomePage());
    	}else if("getHomeView.json".equals(operation)){
    		// Always answers with the same fixed warning text and queries no service.
    		return HttpResponse.createInstance("严重警告:检查到E10核心服务状态异常,可能导致整个E10系统无法使用!请尽快处理!(可在服务启停中进入查看应用状态,也可联系总部技术王五或赵六处理)");
    	}else if("getHomeE10Version.json".equals(operation)){
    		return HttpResponse.createInstance(dashBoardService.getE10Version());
    	}else if("getAsprofTask.json".equals(operation)){
    		// The asprof operations below follow one shape. Reads take no input or an AsyncIptVO
    		// bound from the body, while create and update bind the body onto AsprofTask with the
    		// JSON round trip.
    		return HttpResponse.createInstance(dashBoardService.getAsprofTask());
    	}else if("getAsprofLog.json".equals(operation)){
    		AsyncIptVO asyncIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), AsyncIptVO.class);
    		return HttpResponse.createInstance(dashBoardService.getAsprofLog(asyncIptVO));
    	}else if("analyseAsprofLog.json".equals(operation)){
    		AsyncIptVO asyncIptVO = JSONObject.parseObject(JSONObject.toJSONString(requestBody), AsyncIptVO.class);
    		return HttpResponse.createInstance(dashBoardService.analyseAsprofLog(asyncIptVO));
    	}else if("createAsprofTask.json".equals(operation)){
    		AsprofTask asprofTask = JSONObject.parseObject(JSONObject.toJSONString(requestBody), AsprofTask.class);
    		return HttpResponse.createInstance(dashBoardService.createAsprofTask(asprofTask));
    	}else if("updateAsprofTask.json".equals(operation)){
    		AsprofTask asprofTask = JSONObject.parseObject(JSONObject.toJSONString(requestBody), AsprofTask.class);
    		return HttpResponse.createInstance(dashBoardService.updateAsprofTask(asprofTask));
    	}else if("getGrafanaDashboardUrl.json".equals(operation)){
    		return HttpResponse.createInstance(dashBoardService.getGrafanaDashboardUrl());
    	}else if("getSysInfo.json".equals(operation)){
    		return HttpResponse.createInstance(dashBoardService.getSysInfo());
    	}else if("alarmView.json".equals(operation)){
    		return HttpResponse.createInstance(dashBoardService.alarmView());
    	}else if("getSystemInfo.json".equals(operation)){
    		// Uses the ui.services SystemInfoService singleton held in the field.
    		return HttpResponse.createInstance(systemInfoService.getSystemInfo());
    	}else if("testSystemInfo.json".equals(operation)){
    		// Builds a fresh instance of the SystemInfoService from the system package on every
    		// call. This is a different class from the singleton used by getSystemInfo.json.
    		return HttpResponse.createInstance(new weaver.monitor.rule.common.system.SystemInfoService().getSystemInfo());
    	}else if("getOptionLog.json".equals(operation)){
    		// Starts as an empty list, so a failure in casting, caching or querying still returns
    		// an empty list after the stack trace is printed.
    		List<Map<String, Object>> rs = new ArrayList<Map<String, Object>>();
    		try{
    			String targetPage = (String) requestBody.get("targetPage");
    			Integer count = (Integer) requestBody.get("count");
    			// The count is cached under targetPage before the query runs, so it is recorded
    			// even if the query then throws.
    			CardDataSocketRule.putCache(targetPage, "optionLogCount", count);
    			rs = dashBoardService.getOptionLog(count);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		return HttpResponse.createInstance(rs);
    	}else if("getWarnStatistics.json".equals(operation)){
    		Object rs = null;
    		try{
    			rs = new Object();
    			// Reading through Number accepts the value whether fastjson produced an Integer or
    			// a Long, so 3600 arriving as Integer becomes 3600L. A missing time key makes
    			// longValue throw.
    			Long time = ((Number)requestBody.get("time")).longValue();
    			String targetPage = (String) requestBody.get("targetPage");
    			CardDataSocketRule.putCache(targetPage, "warnStatisticsTime", time);
    			rs = dashBoardService.getWarnStatistics(time);
    		}catch(Exception e){
    			throw new RuntimeException(e);
    		}
    		return HttpResponse.createInstance(rs);
    	}else if("getWarnList.json".equals(operation)){
    		return HttpResponse.createInstance(dashBoardService.getWarningList());
    	} else if ("httpAverageResponseTimeTop.json".equals(operation)) { // HTTP接口平均响应时间Top
			// DateUtil.getFormatDate turns the time entry into a map read by the keys startTime
			// and endTime, giving the query range. judgmentsTime is parsed the same way into the
			// window that decides which entries rank in the top N.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");

			String interval = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			// The full body, interval and topNum are cached under keys prefixed httpAvgRT for this
			// page, before the query runs.
			CardDataSocketRule.putCache(targetPage, "httpAvgRTRQ", requestBody);
			CardDataSocketRule.putCache(targetPage, "httpAvgRTInterval", interval);
			CardDataSocketRule.putCache(targetPage, "httpAvgRTTopNum", topNum);
			Date judgmentsStartTime = formatDataForJudgments.get("startTime");
			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// When no judgment end is given, the judgment start becomes ten minutes before the
			// query end, replacing any judgment start that was supplied. For example, a query end
			// of 12:30 gives a judgment start of 12:20. A null query end makes setTime throw.
			if (judgmentsEndTime == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(formatData.get("endTime"));
				calendar.add(Calendar.MINUTE, -10);
				Date avgStartTime = calendar.getTime();
				judgmentsStartTime = avgStartTime;
			}
			// This second check then closes the default window at the query end, so the example
			// yields 12:20 to 12:30. When a judgment end is supplied, both judgment values are
			// used exactly as parsed.
			if (judgmentsEndTime == null) {
				judgmentsEndTime = formatData.get("endTime");
			}

			// topNum must be present, since intValue is called on it. Both the query range and the
			// judgment window are passed on.
			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().httpAverageResponseTimeTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum.intValue(), interval,
					judgmentsStartTime, judgmentsEndTime));
		} else if ("httpAvgRTTopHistogram.json".equals(operation)) { // HTTP接口平均响应时间TOPN的第一个柱状图
			// Caches nothing for this page. Only the query range and topNum come from the body.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			// 配置查询信息
			String api = "filebeat-sys-http-";
			String queryString = null;
			String timeField = "responseTime";
			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().searchAvgResponseTimeTopN(
					formatData.get("startTime"), formatData.get("endTime"), topNum.intValue(), api, queryString, timeField));
		} else if ("dubboProviderAverageResponseTimeTop.json".equals(operation)) { // Dubbo Provider平均响应时间Top
			// Reads the same inputs as the HTTP average branch, but caches them under keys
			// prefixed dubboProviderAvgRT.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");

			String interval = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			CardDataSocketRule.putCache(targetPage, "dubboProviderAvgRTRQ", requestBody);
			CardDataSocketRule.putCache(targetPage, "dubboProviderAvgRTInterval", interval);
			CardDataSocketRule.putCache(targetPage, "dubboProviderAvgRTTopNum", topNum);
			// Writes Provider to the dubboChart key, which the consumer branch also writes with
			// Consumer. For a given page, the cached value is whichever of the two ran last.
			CardDataSocketRule.putCache(targetPage, "dubboChart", "Provider");
			Date judgmentsStartTime = formatDataForJudgments.get("startTime");

			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// Uses the same ten-minute default judgment window as the HTTP average branch.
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

			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().dubboProviderAverageResponseTimeTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum.intValue(), interval,
					judgmentsStartTime, judgmentsEndTime));
		} else if ("dubboAvgRTTopHistogram.json".equals(operation)) { // Dubbo接口平均响应时间TOPN的第一个柱状图
			// Uses a dubbo api prefix and the time field named time rather than responseTime.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			// 配置查询信息
			String api = "filebeat-sys-dubbo-";
			String queryString = null;
			String timeField = "time";

			String serverId = (String) requestBody.get("serverId");// 查询维度
			String type = (String) requestBody.get("type");
			// A filter is built only when serverId is not blank and the first server found for it
			// is non-null. For example, server name app1 with type dubbo gives (app-name:app1) AND
			// log_class:sys.dubbo.log. Otherwise queryString stays null.
			if (StringUtils.isNotBlank(serverId)) {
				ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
				List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByID(serverId);
				if (serverInfos.size() > 0 && serverInfos.get(0) != null) {
					queryString = "(app-name:" + serverInfos.get(0).getServerName() + ") AND log_class:sys." + type
							+ ".log";
				}
			}

			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().searchAvgResponseTimeTopN(
					formatData.get("startTime"), formatData.get("endTime"), topNum.intValue(), api, queryString, timeField));
		} else if ("dubboAverageResponseTimeTop.json".equals(operation)) { // Dubbo接口平均响应时间Top
			// Unlike the provider and consumer variants, this branch caches nothing and also
			// forwards the type taken from the body.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");

			String interval = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			Date judgmentsStartTime = formatDataForJudgments.get("startTime");
			String type = (String) requestBody.get("type");
			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// Defaults to a ten-minute judgment window ending at the query end, so an end of 12:30
			// gives 12:20 to 12:30.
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

			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().dubboAverageResponseTimeTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum.intValue(), interval,
					judgmentsStartTime, judgmentsEndTime, type));
		} else if ("dubboConsumerAverageResponseTimeTop.json".equals(operation)) { // Dubbo Consumer平均响应时间Top
			// Mirrors the provider branch, with dubboConsumerAvgRT keys and Consumer written to
			// dubboChart.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");

			String interval = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			CardDataSocketRule.putCache(targetPage, "dubboConsumerAvgRTRQ", requestBody);
			CardDataSocketRule.putCache(targetPage, "dubboConsumerAvgRTInterval", interval);
			CardDataSocketRule.putCache(targetPage, "dubboConsumerAvgRTTopNum", topNum);
			CardDataSocketRule.putCache(targetPage, "dubboChart", "Consumer");
			Date judgmentsStartTime = formatDataForJudgments.get("startTime");
			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// Same ten-minute default window as the provider branch.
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

			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().dubboConsumerAverageResponseTimeTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum.intValue(), interval,
					judgmentsStartTime, judgmentsEndTime));
		} else if ("dubboAvgRtTop1Detail.json".equals(operation)) { // _sys.dubbo.log类型AvgRTTop1的Detail信息
			// The detail branch caches nothing. The type key selects which dubbo log type is
			// passed on.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");
			String intervals = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			List<String> codeAggregationIntervals = (ArrayList<String>) requestBody.get("codeAggregationInterval"); // 区间个数及具体区间
			String type = (String) requestBody.get("type"); // 指定dubbo的日志类型

			// interval arrives as a numeric string and is parsed to Double, so "60" becomes 60.0.
			// A missing or non-numeric value throws before any query runs.
			Double interval = Double.parseDouble(intervals);
			Date judgmentsStartTime = formatDataForJudgments.get("startTime");
			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// The default judgment window here is three minutes: a query end of 12:30 gives 12:27
			// to 12:30.
			if (judgmentsEndTime == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(formatData.get("endTime"));
				calendar.add(Calendar.MINUTE, -3); // 最近3分钟
				Date avgStartTime = calendar.getTime();
				judgmentsStartTime = avgStartTime;
			}
			if (judgmentsEndTime == null) {
				judgmentsEndTime = formatData.get("endTime");
			}
			// Parses each bucket bound in list order, so ["100","500","1000"] becomes [100.0,
			// 500.0, 1000.0]. A missing list or a non-numeric entry throws.
			List<Double> codeAggregationInterval = new ArrayList<>();
			codeAggregationIntervals.forEach(cai -> codeAggregationInterval.add(Double.parseDouble(cai)));
			// Wraps the result with the inherited successed helper rather than
			// HttpResponse.createInstance. topNum is passed as an Integer rather than unboxed
			// here.
			return successed(DashboardDataQuerier.getInstance().dubboAvgRtTop1Detail(formatData.get("startTime"), formatData.get("endTime"), topNum, interval,
					judgmentsStartTime, judgmentsEndTime, codeAggregationInterval, type));
		}else if("httpApiTopHistogram.json".equals(operation)) { // HTTP虚拟资源Top图一
			// This histogram takes only the query range and topNum and has no judgment window.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			// httpApiTopRQ and httpApiTopTopNum are also written by httpApiTop.json and
			// httpApiTop1Detail.json, so the most recent of the three requests for a page sets
			// them.
			CardDataSocketRule.putCache(targetPage, "httpApiTopRQ", requestBody);
			CardDataSocketRule.putCache(targetPage, "httpApiTopTopNum", topNum);
			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().httpAccessCountTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum));
		} else if ("httpApiTop.json".equals(operation)) { // HTTP虚拟资源Top图二
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");

			String interval = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			// Besides the shared httpApiTop keys, this branch stores the interval under
			// httpApiInterval.
			CardDataSocketRule.putCache(targetPage, "httpApiTopRQ", requestBody);
			CardDataSocketRule.putCache(targetPage, "httpApiInterval", interval);
			CardDataSocketRule.putCache(targetPage, "httpApiTopTopNum", topNum);

			Date judgmentsStartTime = formatDataForJudgments.get("startTime");
			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// Three-minute default judgment window, as in the detail branches.
			if (judgmentsEndTime == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(formatData.get("endTime"));
				calendar.add(Calendar.MINUTE, -3); // 最近3分钟
				Date avgStartTime = calendar.getTime();
				judgmentsStartTime = avgStartTime;
			}
			if (judgmentsEndTime == null) {
				judgmentsEndTime = formatData.get("endTime");
			}
			// Calls the six-argument httpAccessCountTop overload with interval and the judgment
			// window, while the histogram branch uses the three-argument form.
			return successed(DashboardDataQuerier.getInstance().httpAccessCountTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum, interval, judgmentsStartTime,
					judgmentsEndTime));
		} else if ("httpApiTop1Detail.json".equals(operation)) { // HTTP虚拟资源Top1_Detail的信息
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");
			String interval = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");

			// Writes the same three keys as httpApiTop.json, so the detail request replaces
			// whatever that branch cached for the page.
			CardDataSocketRule.putCache(targetPage, "httpApiTopRQ", requestBody);
			CardDataSocketRule.putCache(targetPage, "httpApiInterval", interval);
			CardDataSocketRule.putCache(targetPage, "httpApiTopTopNum", topNum);

			Date judgmentsStartTime = formatDataForJudgments.get("startTime");
			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// Three-minute default window ending at the query end.
			if (judgmentsEndTime == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(formatData.get("endTime"));
				calendar.add(Calendar.MINUTE, -3); // 最近三分钟
				Date avgStartTime = calendar.getTime();
				judgmentsStartTime = avgStartTime;
			}
			if (judgmentsEndTime == null) {
				judgmentsEndTime = formatData.get("endTime");
			}
			// Reads its parameters like httpApiTop.json but calls the Top1 detail query, answering
			// through successed.
			return successed(DashboardDataQuerier.getInstance().httpAccessCountTop1Detail(
					formatData.get("startTime"), formatData.get("endTime"), topNum, interval, judgmentsStartTime,
					judgmentsEndTime));
		} else if ("httpAvgRtTop1Detail.json".equals(operation)) { // httpAvgRT _sys.http.log类型AvgRTTop1的Detail信息
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");
			String intervals = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			List<String> codeAggregationIntervals = (ArrayList<String>) requestBody.get("codeAggregationInterval"); // 区间个数及具体区间

			// Parses interval as in the dubbo detail branch. No type is read, and the call passes
			// one argument fewer than the dubbo variant.
			Double interval = Double.parseDouble(intervals);
			Date judgmentsStartTime = formatDataForJudgments.get("startTime");
			// 查询topN判定依据的时间区间
			Date judgmentsEndTime = formatDataForJudgments.get("endTime");
			// Three-minute default window; a query end of 12:30 gives 12:27 to 12:30.
			if (judgmentsEndTime == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(formatData.get("endTime"));
				calendar.add(Calendar.MINUTE, -3); // 最近3分钟
				Date avgStartTime = calendar.getTime();
				judgmentsStartTime = avgStartTime;
			}
			if (judgmentsEndTime == null) {
				judgmentsEndTime = formatData.get("endTime");
			}
			// Converts the string bounds to doubles in order. A missing list or non-numeric entry
			// throws before the query.
			List<Double> codeAggregationInterval = new ArrayList<>();
			codeAggregationIntervals.forEach(cai -> codeAggregationInterval.add(Double.parseDouble(cai)));
			return successed(DashboardDataQuerier.getInstance().httpAvgRtTop1Detail(formatData.get("startTime"), formatData.get("endTime"), topNum, interval,
					judgmentsStartTime, judgmentsEndTime, codeAggregationInterval));
		}else if("dubboApiTopHistogram.json".equals(operation)) { // dubbo虚拟资源Top图一
			// This branch and the two QPI histograms below read only the query range and topNum.
			// They cache nothing and have no judgment window.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Integer topNum = (Integer) requestBody.get("topNum");
			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().dubboAccessCountTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum));
		} else if ("httpQpiTopHistogram.json".equals(operation)) { // HTTP接口QPI最多访问量TOPN的第一个柱状图
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Integer topNum = (Integer) requestBody.get("topNum");
			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().httpQueriesCountTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum));
		} else if ("dubboQpiTopHistogram.json".equals(operation)) { // Dubbo接口QPI最多访问量TOPN的第一个柱状图
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Integer topNum = (Integer) requestBody.get("topNum");
			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().dubboQueriesCountTTop(
					formatData.get("startTime"), formatData.get("endTime"), topNum));
		} else if ("dubboApiTop.json".equals(operation)) { // Dubbo虚拟资源Top图二
			// Reads no judgmentsTime. It caches under dubboApi keys and then calls dubboQpiTop,
			// the same query that dubboQpiTop.json runs without caching.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			
			String interval = (String) requestBody.get("interval");
			Integer topNum = (Integer) requestBody.get("topNum");
			String targetPage = (String) requestBody.get("targetPage");
			CardDataSocketRule.putCache(targetPage, "dubboApiRQ", requestBody);
			CardDataSocketRule.putCache(targetPage, "dubboApiInterval", interval);
			CardDataSocketRule.putCache(targetPage, "dubboApiTopNum", topNum);
			return HttpResponse.createInstance(DashboardDataQuerier.getInstance().dubboQpiTop(formatData.get("startTime"), formatData.get("endTime"), topNum,
					interval));
		} else if ("httpQpiTop.json".equals(operation)) { // HTTP接口QPI最多访问量TOPN的第二个表格
			// Caches the body, interval and topNum under httpQpi keys before deriving the judgment
			// window.
			Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
			Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");
            String interval = (String) requestBody.get("interval");
            Integer topNum = (Integer) requestBody.get("topNum");
            String targetPage = (String) requestBody.get("targetPage");
            CardDataSocketRule.putCache(targetPage, "httpQpiRQ", requestBody);
            CardDataSocketRule.putCache(targetPage, "httpQpiInterval", interval);
            CardDataSocketRule.putCache(targetPage, "httpQpiTopNum", topNum);
            Date judgmentsStartTime = formatDataForJudgments.get("startTime");
    		//查询topN判定依据的时间区间
    		Date judgmentsEndTime = formatDataForJudgments.get("endTime");
    		// Three-minute default window ending at the query end.
    		if (judgmentsEndTime == null) {
    			Calendar calendar = Calendar.getInstance();
    			calendar.setTime(formatData.get("endTime"));
                calendar.add(Calendar.MINUTE, -3);//最近3分钟
    			Date avgStartTime = calendar.getTime();
    			judgmentsStartTime = avgStartTime;
    		}
    		if (judgmentsEndTime == null) {
    			judgmentsEndTime = formatData.get("endTime");
    		}
			return HttpResponse
					.createInstance(DashboardDataQuerier.getInstance().httpQpiTop(formatData.get("startTime"), formatData.get("endTime"), topNum, interval,judgmentsStartTime,judgmentsEndTime));
		} else if ("dubboQpiTop.json".equals(operation)) { // Dubbo接口QPI最多访问量TOPN的第二个表格
            // Runs the same dubboQpiTop call as dubboApiTop.json, but caches nothing for the page.
            Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
            String interval = (String) requestBody.get("interval");
            Integer topNum = (Integer) requestBody.get("topNum");
            return HttpResponse.createInstance(DashboardDataQuerier.getInstance().dubboQpiTop(
                    formatData.get("startTime"), formatData.get("endTime"), topNum, interval));
        } else if("sqlTimeTop.json".equals(operation)) {//SQL执行平均时间Top
            // Caches the body, interval and topNum under sqlTime keys for this page.
            Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
            Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");
            
            String interval = (String)requestBody.get("interval");
            Integer topNum = (Integer)requestBody.get("topNum");
            String targetPage = (String) requestBody.get("targetPage");
            CardDataSocketRule.putCache(targetPage, "sqlTimeRQ", requestBody);
            CardDataSocketRule.putCache(targetPage, "sqlTimeInterval", interval);
            CardDataSocketRule.putCache(targetPage, "sqlTimeTopNum", topNum);

            Date judgmentsStartTime = formatDataForJudgments.get("startTime");
            //查询topN判定依据的时间区间
            Date judgmentsEndTime = formatDataForJudgments.get("endTime");
            // The SQL branch defaults to a ten-minute judgment window, so an end of 12:30 gives
            // 12:20 to 12:30.
            if (judgmentsEndTime == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(formatData.get("endTime"));
                calendar.add(Calendar.MINUTE, -10);//最近10分钟
                Date avgStartTime = calendar.getTime();
                judgmentsStartTime = avgStartTime;
            }
            if (judgmentsEndTime == null) {
                judgmentsEndTime = formatData.get("endTime");
            }

            // 配置查询信息
            String api = "filebeat-sys-sql-";
           

            // 筛选符合时间的serverName名称
			String queryString = DashboardDataQuerier.getInstance().searchAvgResponseTimeTopNServer(judgmentsStartTime,
					judgmentsEndTime, 3, api, null, "sqlTime");
          

            // queryString was produced by searchAvgResponseTimeTopNServer over the judgment
            // window, with the fixed count 3 and the field sqlTime. That string then filters this
            // range query. In this call interval comes before topNum, the reverse of most other
            // calls in this method.
            return HttpResponse.createInstance(DashboardDataQuerier.getInstance().averageSqlTimeTop(formatData.get("startTime"), formatData.get("endTime"), interval, topNum, api, queryString, "sqlTime"));
        }else if("sqlTimeTop1Detail.json".equals(operation)){ //  SQL平均响应时间 _sys.sql.log类型AvgRTTop1的Detail信息
            // SQL Top1 detail caches nothing and has no type argument; otherwise it parses its
            // inputs like the HTTP detail branch.
            Map<String, Date> formatData = DateUtil.getFormatDate(requestBody, "time");
            Map<String, Date> formatDataForJudgments = DateUtil.getFormatDate(requestBody, "judgmentsTime");
            String intervals = (String)requestBody.get("interval");
            Integer topNum = (Integer)requestBody.get("topNum");
            String targetPage = (String)requestBody.get("targetPage");
            List<String> codeAggregationIntervals = (ArrayList<String>)requestBody.get("codeAggregationInterval"); // 区间个数及具体区间
            // A missing or non-numeric interval string throws here, before any query runs.
            Double interval = Double.parseDouble(intervals);
            Date judgmentsStartTime = formatDataForJudgments.get("startTime");
            //查询topN判定依据的时间区间
            Date judgmentsEndTime = formatDataForJudgments.get("endTime");
            // Three-minute default window, so an end of 12:30 gives 12:27 to 12:30.
            if (judgmentsEndTime == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(formatData.get("endTime"));
                calendar.add(Calendar.MINUTE, -3);//最近3分钟
                Date avgStartTime = calendar.getTime();
                judgmentsStartTime = avgStartTime;
            }
            if (judgmentsEndTime == null) {
                judgmentsEndTime = formatData.get("endTime");
            }
            // Converts each bucket bound string to Double in list order before the detail query.
            List<Double> codeAggregationInterval = new ArrayList<>();
            codeAggregationIntervals.forEach(cai -> codeAggregationInterval.add(Double.parseDouble(cai)));
            return successed(DashboardDataQuerier.getInstance().sqlAvgRtTop1Detail(formatData.get("startTime"), formatData.get("endTime"), topNum, interval,
                    judgmentsStartTime,judgmentsEndTime, codeAggregationInterval));
        }else if("dashBoardCards_machineInfoCards.json".equals(operation)){ //机器Load指标Cards
            // num and topNum are only cast, so either may be null when cached and passed to
            // getServerLoad. Both are stored under loadAvg keys for the page.
            String targetPage = (String)requestBody.get("targetPage");
            Integer num = (Integer)requestBody.get("num");
            Integer topNum = (Integer)requestBody.get("topNum");
            CardDataSocketRule.putCache(targetPage, "loadAvgNum", num);
            CardDataSocketRule.putCache(targetPage, "loadAvgTopNum", topNum);
            return HttpResponse.createInstance(DashBoardService.getInstance().getServerLoad(num, topNum));
        }else if("dashboard.json".equals(operation)) { // dashboard
        	String targetPage = (String)requestBody.get("targetPage");
            Integer num =  (Integer)requestBody.get("num");
            Integer topNum = (Integer)requestBody.get("topNum");
            CardDataSocketRule.putCache(targetPage, "loadAvgNum", num);
            CardDataSocketRule.putCache(targetPage, "loadAvgTopNum", topNum);
            return HttpResponse.createInstance(DashBoardService.getInstance().getServerLoad(num, topNum));
        }
		// An operation that matches no branch returns null rather than a response object.
		return null;
	}
	

}
