/*
 * Restarts monitored services on a schedule, picking one of two paths in process() from
 * ContainerUtil.isNewContainerDeploy(). On the container path, each enabled restart config whose
 * cron matches the current time gets its deployment restarted, pods are stopped or started toward
 * the configured node count, and each config's last run time is stored. On the traditional path,
 * restart rows for today's weekday are read from the database, and every server due within the
 * current minute is stopped and started on the Spring "taskExecutor". A shared one-element array
 * lets the weaver-intunifyauth-backserver task wait for the E10 task when both are due in the same
 * run.
 */
package weaver.monitor.rule.common.scheduleWebStatusCheck;

import cn.hutool.cron.pattern.CronPattern;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.serviceOp.ContainerRestartInfo;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.container.ContainerEnvService;
import weaver.monitor.rule.common.ui.services.container.ContainerServerOpService;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.container.OperationDeploymentVO;
import weaver.monitor.vo.container.ServerDeployVO;

/**
 * Scheduled rule whose process() is the entry point for each run.
 */
public class TimingRestartRule extends CronScheduleRuleTemplate {
	
	private static final Logger logger = Logger.getLogger(TimingRestartRule.class);
	private static final ServerOperationRule operationRule = ServerOperationRule.getInstance();
	private static final BaseDbService baseDbService = BaseDbService.getInstance();
	private static final String RESTART_EVENT_KEY = "TimingRestar";
	private OperatorService operatorService = OperatorService.getInstance();
	private ContainerServerOpService containerServerOpService = ContainerServerOpService.getInstance();
	/**
	 * Three-second limits on connecting, on leasing a pooled connection and on socket reads,
	 * applied to each web status request.
	 */
	private static final RequestConfig DEFAULT_CONFIG = RequestConfig.custom()
			.setConnectTimeout(3000)
			.setConnectionRequestTimeout(3000)
			.setSocketTimeout(3000)
			.build();
	private  static Map<String, Long> lastRestartTimeMap = new HashMap<String, Long>();

	@Override
	public void process() {
		logger.info("定时重启检查开始！");
		if (ContainerUtil.isNewContainerDeploy()){
			// k8s生态部署
			k8sDeployRestart();
		}else {
			// 传统容器部署
			normalDepolyRestart();
		}
	}

	private void k8sDeployRestart() {
		// Only configs whose cron matches the current moment are kept; the second argument true
		// makes the seconds field of the pattern count too.
		List<ContainerRestartInfo> containerRestartInfos = containerServerOpService.getAllEnableRestartConfig().stream()
				.filter(containerRestartInfo -> {
					String cron = containerRestartInfo.getCron();
					CronPattern pattern = new CronPattern(cron);
					return pattern.match(System.currentTimeMillis(), true);
				}).collect(Collectors.toList());
		logger.info("定时重启：" + containerRestartInfos.stream().map(ContainerRestartInfo::getServerName).collect(Collectors.toList()));
		List<ServerDeployVO> serverDeployVOS = ContainerEnvService.getInstance().getContainerDeploymentList();
		// Groups each config by the action its pod count needs: "null" when no deployment has that
		// server name, "stop" when the configured node count is below the running pods, "start"
		// when above, "no" when equal.
		Map<String, List<OperationDeploymentVO>> ops = containerRestartInfos.stream().collect(Collectors.groupingBy(containerRestartInfo -> {
					List<ServerDeployVO> serverDeployVOList = serverDeployVOS.stream().filter(serverDeployVO -> serverDeployVO.getServerName().equals(containerRestartInfo.getServerName())).collect(Collectors.toList());
					if (serverDeployVOList.isEmpty()){
						return "null";
					}
					// Only the first deployment with a matching server name is compared, here and
					// in the mapping below.
					if (containerRestartInfo.getNodeNum() < serverDeployVOList.get(0).getPodNum()){
						return "stop";
					}else if (containerRestartInfo.getNodeNum() > serverDeployVOList.get(0).getPodNum()){
						return "start";
					}else {
						return "no";
					}
				},
				Collectors.mapping(containerRestartInfo -> {
					List<ServerDeployVO> serverDeployVOList = serverDeployVOS.stream().filter(serverDeployVO -> serverDeployVO.getServerName().equals(containerRestartInfo.getServerName())).collect(Collectors.toList());
					if (serverDeployVOList.isEmpty()){
						return null;
					}
					OperationDeploymentVO operationDeploymentVO = new OperationDeploymentVO();
					operationDeploymentVO.setServerName(containerRestartInfo.getServerName());
					operationDeploymentVO.setServerName(containerRestartInfo.getServerName());
					if (containerRestartInfo.getNodeNum() < serverDeployVOList.get(0).getPodNum()){
						// For "stop" the value is the number of pods to remove: nodeNum 2 against
						// podNum 3 gives 1. Math.toIntExact throws if podNum does not fit in an
						// int.
						operationDeploymentVO.setNodeNum(Math.abs(containerRestartInfo.getNodeNum() - Math.toIntExact(serverDeployVOList.get(0).getPodNum())));
					}else {
						// For "start" and "no" the configured count itself is kept, e.g. nodeNum 4
						// against podNum 3 stays 4.
						operationDeploymentVO.setNodeNum(containerRestartInfo.getNodeNum());
					}
					return operationDeploymentVO;
				}, Collectors.toList()))
		);

		// Every grouped deployment is restarted, whatever its group. The null entries come only
		// from the "null" group and are skipped.
		for (String op : ops.keySet()) {
			List<OperationDeploymentVO> operationDeploymentVOS = ops.get(op);
			for (OperationDeploymentVO operationDeploymentVO : operationDeploymentVOS) {
				// 无对应部署的服务
				if (operationDeploymentVO == null) {
					continue;
				}
				logger.info("定时重启：restart deployment {}", operationDeploymentVO.getServerName());
				ContainerEnvService.restart(operationDeploymentVO.getServerName());
			}
		}

		// Stop and start are applied in batch after the restarts, each list going to the container
		// service in a single call.
		if (ops.get("stop") != null){
			ContainerEnvService.getInstance().batchStopDeployments("ContainerDeployment_", ops.get("stop"));
			ops.get("stop").forEach(op -> {
				logger.info("定时重启：关{}服务{}个节点", op.getServerName(), op.getNodeNum());
			});
		}
		if (ops.get("start") != null){
			ContainerEnvService.getInstance().batchStartDeployments("ContainerDeployment_", ops.get("start"));
			ops.get("start").forEach(op -> {
				logger.info("定时重启：启{}服务{}个节点", op.getServerName(), op.getNodeNum());
			});
		}

		// Every cron-matched config gets its last time updated, including those with no deployment
		// or whose actions failed.
		for (ContainerRestartInfo containerRestartInfo : containerRestartInfos) {
			containerServerOpService.updateLastTime(containerRestartInfo);
		}
	}

	private void normalDepolyRestart() {
		Map<String, Integer> restartServerIdAndRsId = new HashMap<String, Integer>();
		String restartTime = "";
		// The weekday label must match the value stored in the restart table, or the query returns
		// no rows for today.
		String dateStr = getWeekOfDate(new Date());
		List<Map<String, Object>> list = baseDbService.queryRestartInfoByDate(dateStr);
		logger.info("定时重启：" + list.toString());
		if (list != null && list.size() > 0) {
			for (Map<String, Object> map : list) {
				int id = Integer.parseInt(map.get("id") + "");
				String times = map.get("times") + "";
				String date = map.get("date") + "";
				String isrepate = map.get("isrepate") + "";
				// "times" must be "HH:mm". A value without ':' makes timestr[1] throw, and
				// non-numeric parts make getDateByHM throw.
				String[] timestr = times.split(":");
				long reartTime = getDateByHM(timestr[0], timestr[1]);
				long nowTime = System.currentTimeMillis();
				// Keyed by server id, so if two rows for one server are due in the same minute,
				// the later row's id wins.
				String serverId = map.get("serverId") + "";

				// Disables an enabled, non-repeating row once date + times, read as "MM月dd日HH:mm",
				// lies strictly before now; a row set for the current minute is not yet past and
				// can still fire below.
				if ("1".equals(map.get("state") + "") && "0".equals(isrepate) && compare_date(new Date(), date + times)) {
					// 重启执行时间已过，且设置为非重复，则改为已禁用
					baseDbService.restarttUpdate(null, id, 0);
					continue;
				}

				// Due when now falls in [scheduled, scheduled + 60 s): a "02:30" row fires from
				// 02:30:00.000 through 02:30:59.999 today.
				if (nowTime >= reartTime && nowTime < reartTime + 60000) {
					// 当前时间距离设置时间小于一分钟
					restartServerIdAndRsId.put(serverId, id);
				}
			}
		}
		if (!restartServerIdAndRsId.isEmpty()) {
			// 重启服务器
			Executor taskExecutor = SpringContextUtil.getBean("taskExecutor", Executor.class);
			// Each due id must resolve to at least one ServerInfo; an empty result makes get(0)
			// throw, and then no server in this run is restarted.
			List<ServerInfo> serverInfos = restartServerIdAndRsId.keySet().stream().map(serverId -> ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0)).collect(Collectors.toList());
			logger.info("定时重启：" + serverInfos.stream().map(ServerInfo::getIpPortServerName).collect(Collectors.toList()));
			// 共享一个变量e10是否启动成功
			String[] e10StartState = {"未启动"};
			// weaver-intunifyauth-backserver和E10重启的顺序要求
			boolean orderStart = serverInfos.stream().anyMatch(serverInfo -> serverInfo.getServerName().equals("weaver-intunifyauth-backserver")) && serverInfos.stream().anyMatch(serverInfo -> serverInfo.getServerName().equals("E10"));
			for (ServerInfo serverInfo : serverInfos) {
				// Each restart runs asynchronously on taskExecutor, and the returned futures are
				// not kept, so this method never waits for them or sees their failures.
				CompletableFuture.runAsync(() -> {
					if (serverInfo.getServerName().equals("weaver-intunifyauth-backserver") && orderStart){
						boolean timeout = true;
						// Checks the shared flag after each one-minute sleep, up to 60 times, so
						// the backserver waits at most about an hour for E10.
						for (int i = 0; i < 60; i++) {
							try {
								Thread.sleep(60 * 1000);
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
							if (e10StartState[0].equals("完成")){
								timeout = false;
								restartServer(serverInfo, restartServerIdAndRsId.get(serverInfo.getId()));
								break;
							}
						}
						if (timeout){
							logger.error("weaver-intunifyauth-backserver 定时重启失败，等待E10服务启动超时");
						}
					}else {
						restartServer(serverInfo, restartServerIdAndRsId.get(serverInfo.getId()));
						if (serverInfo.getServerName().equals("E10")){
							// Set once restartServer returns for E10, whatever its boolean result.
							e10StartState[0] = "完成";
						}
					}
				}, taskExecutor);
			}
			try {
				// Returns ten seconds after submitting the tasks; restarts still running carry on
				// in the executor.
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		logger.info("定时重启检查完成！");
	}

	/**
	 * Stop, then start, then poll; returns true only when the start is confirmed. The finally
	 * block records the restart time for rsId on every exit path, including a failed stop or an
	 * exception.
	 */
	private static boolean restartServer(ServerInfo serverInfo, Integer rsId) {
		Map<String, Object> rq=new HashMap<>();
		rq.put("id",serverInfo.getId());
		try {
			logger.info("---开始停止服务:"+serverInfo.getIpPortServerName());
			boolean result = ServerAction.getInstance().stopServer(rq);
			if (!result) {
				return false;
			} else {
				logger.info("---停服成功:"+serverInfo.getIpPortServerName()+"///开始启动服务");
				boolean startServerRes = ServerAction.getInstance().startServer(rq);
				logger.info("调用启动服务结束,启动结果为:"+startServerRes+"//等待5分钟，如果服务启动不成功，再次启动");
				if (!startServerRes) {
					// Up to 10 status checks with a 20-second sleep after each miss, so at most
					// 200 seconds of waiting; a server status of 6 ends polling as a successful
					// start.
					for (int i = 0; i < 10; i++) {
						if (startServerRes) {
							break;
						} else {
							ServerInfo checkStatusInfo = ServerAction.getInstance().getStatus(serverInfo);
							if (checkStatusInfo.getServerstatus() == 6) {
								startServerRes = true;
							} else {
								Thread.sleep(20000);
							}
						}
					}
				}
				if (!startServerRes) {
					logger.info("--4分钟后还未启动成功，再次启动，不再等待");
					// One last start attempt, then a single status check with no further wait
					// decides the result.
					ServerAction.getInstance().startServer(rq);
					ServerInfo checkStatusInfo = ServerAction.getInstance().getStatus(serverInfo);
					if (checkStatusInfo.getServerstatus() == 6) {
						return true;
					} else {
						return false;
					}
				} else {
					logger.info("服务启动成功:"+serverInfo.getIpPortServerName());
					return true;
				}
			}
		} catch (Exception e) {
			System.out.println("定时重启异常！");
			e.printStackTrace();
			return false;
		} finally {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			baseDbService.UpdateResetartTime(rsId, df.format(new Date()));
		}
	}

	/**
	 * Returns true only when now, formatted to month, day, hour and minute, is strictly after the
	 * given string; a string containing a comma, or one that fails to parse, gives false. Both
	 * sides parse with the same default year, so only month/day/time are compared.
	 */
	private boolean compare_date(Date nowTime, String date) {
		DateFormat df = new SimpleDateFormat("MM月dd日HH:mm");
		String curDate = df.format(nowTime);
		if (date.indexOf(",") == -1) {
			try {
				Date dt1 = df.parse(curDate);
				Date dt2 = df.parse(date);
				return dt1.getTime() <= dt2.getTime() ? false : true;
			} catch (Exception exception) {
				exception.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds today's date at the given hour and minute, with seconds and milliseconds zeroed, in
	 * the default time zone.
	 */
	private long getDateByHM(String HOURSTR, String MINUTESTR) {
		int HOUR = Integer.parseInt(HOURSTR);
		int MINUTE = Integer.parseInt(MINUTESTR);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, HOUR);
		cal.set(Calendar.MINUTE, MINUTE);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime().getTime();
	}

	private static String getWeekOfDate(Date dt) {
		String[] weekDays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the array: Monday gives
		// 2 − 1 = 1, "周一".
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;
		return weekDays[w];
	}

	/**
	 * 检查web状态，如果不是正常范围，则尝试若次
	 *
	 * @param checkDelay   间隔检查时间
	 * @param retryCount 尝试若次
	 * @return 正常范围返回true
	 */
	private boolean checkWebAppStatus(long checkDelay, int retryCount) {
		// Probes up to retryCount times and also sleeps after the last failed probe: retryCount 3
		// with checkDelay 5000 takes up to 15 seconds before returning false. An interrupt is
		// printed and the loop continues.
		for (int i = 0; i < retryCount; i++) {
			StatusLine sl = getWebAppStatus();
			if (sl != null && sl.getStatusCode() == 200) {
				return true;
			}

			try {
				Thread.sleep(checkDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	private StatusLine getWebAppStatus() {
		// The current time in the "d" parameter gives every probe a distinct URL.
		String webUrl = MonitorConfig.getProperty("ecologyUrl") + "/join/ln.jsp?code=YJSH&d=" + System.currentTimeMillis();
		CloseableHttpClient httpclient = createHttpClient(webUrl);
		StatusLine sl = null;
		try {
			// Create a method instance.
			HttpGet httpGet = new HttpGet(webUrl);
			httpGet.setConfig(DEFAULT_CONFIG);
			// Any failure, including a timeout from DEFAULT_CONFIG, is logged and leaves sl null;
			// the client is closed in every case.
			CloseableHttpResponse response = httpclient.execute(httpGet);
			try {
				sl = response.getStatusLine();
				logger.info("getWebAppStatus, httpget: {}, status: {}", webUrl, sl);
				HttpEntity entity = response.getEntity();
				// The body is consumed before the response is closed; only the status line is
				// returned.
				EntityUtils.consume(entity);
			} finally {
				response.close();
			}
		} catch (Exception e) {
			logger.error("获取ecology状态异常, url:{}, errorMsg: {}", webUrl, e.getMessage());
		} finally {
			IOUtils.closeQuietly(httpclient);
		}

		return sl;
	}

	private CloseableHttpClient createHttpClient(String url) {
		try {
			if (url.startsWith("https")) {
				TrustStrategy trustStrategy = new TrustStrategy() {
					public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
						return true;
					}
				};
				SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStrategy).build();
				SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);

				CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
				return client;
			}
		} catch (Exception e) {
			logger.error("createHttpClient error", e);
		}
		// Non-https URLs, and any exception while building the https client, get the default
		// client.
		return HttpClients.createDefault();
	}

}
