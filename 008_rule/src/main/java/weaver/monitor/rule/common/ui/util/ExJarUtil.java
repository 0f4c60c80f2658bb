/*
 * Sends the jars named in a list file to a directory on a target machine. Names are read one per
 * line, API jar entries are filtered out and a single API jar name is appended so it goes last.
 * For the master monitor, jars are copied locally from the ECOLOGY_JARINFO_JAR directory, skipping
 * ones already present with the same size. For other machines, each jar is posted on its own to
 * the machine's IP, with up to five retries one second apart. Progress goes to the websocket page
 * and the send_jar log.
 */
package weaver.monitor.rule.common.ui.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * @Description: 专门用于发送扩展包的工具类
 */
public class ExJarUtil {
	private static final Logger logger = Logger.getLogger(ExJarUtil.class);

	private ExJarUtil() {
	}

	/**
	 * Returns true when the list file is missing or empty, since there is nothing to send.
	 */
	public static boolean buildExByJar(String destMachineId, String destPath, String fullListPath) {
		boolean success = true;
		String response = "";
		try {
			File listFile = new File(fullListPath);
			if (!listFile.exists()) {
				return true;
			}
			List<String> contentList = FileUtil.getLineContend(listFile, "utf-8");
			if (contentList == null || contentList.isEmpty()) {
				logger.warn(fullListPath + "is null or empty!");
				return true;
			}

			// 先把emonitor的api包过滤掉
			contentList = contentList.stream().filter(s -> {
				if (s.startsWith("e-monitor-api") || s.startsWith("weaver-emonitor-api")) {
					return false;
				}
				return true;
			}).collect(Collectors.toList());

			// 把emonitor-api的包放到list的最后面发送
			contentList.add("weaver-emonitor-api-2.2.14.RELEASE.jar");

			boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(destMachineId);
			if (isMaster) {//主节点直接拷贝过去
				int len = contentList.size();
				for (int i = 0; i < len; i++) {
					String jarName = contentList.get(i);
					// On the XC platform, tomcat-embed jars are never sent.
					if (PlatformConfigHelper.isXC() && jarName.startsWith("tomcat-embed")) {
						continue;
					}
					String sourceJarPath = InstallConstant.ECOLOGY_JARINFO_JAR + File.separator + jarName;
					File jarFile = new File(sourceJarPath);
					// A missing source jar marks failure but the remaining jars are still copied.
					if (!jarFile.exists()) {
						LogUtil.writeLog("send_jar", "", sourceJarPath + "不存在");
						success = false;
						continue;
					}
					String destJarPath = destPath + File.separator + jarName;
					File destFile = new File(destJarPath);
					//如果目标目录存在一个相同的JAR包，且二者文件大小也一致
					//则直接跳过本JAR包的复制
					if(destFile.exists()&&destFile.length()==jarFile.length()){
						logger.info("该JAR包：{}已存在且大小和现有JAR包一致，不再重复复制！",destJarPath);
						SendWsProcessor.getInstance().sendWebsocketHavePage(destMachineId, "该JAR包：" + destJarPath + "已存在且大小和现有JAR包一致，不再重复复制！");
						continue;
					}
					if (!destFile.getParentFile().exists()) {
						destFile.getParentFile().mkdirs();
					}
					boolean copied = FileUtil.copyFileUsingFileChannels(sourceJarPath, destJarPath);
					// Once any copy fails, success stays false, yet every later jar is still
					// attempted.
					success = success && copied;

					LogUtil.writeLog("send_jar", "", "【主节点】发送jar包" + sourceJarPath + "到" + destPath + ",结果：" + copied);
					SendWsProcessor.getInstance()
							.sendWebsocketHavePage(destMachineId, "正在复制jar包：" + jarName + ",目标目录：" + destPath + ",结果：" + copied);
				}

				return success;
			}

			String ip = MachineInfoManager.getInstance().getMachineInfoById(destMachineId).getIp();
			boolean sendJar = true;
			int len = contentList.size();
			for (int i = 0; i < len; i++) {
				// A fresh list per jar means each request carries exactly one file.
				List<String> files = new ArrayList<>();
				String jarName = contentList.get(i);
				if (PlatformConfigHelper.isXC() && jarName.startsWith("tomcat-embed")) {
					continue;
				}
				String sourceJarPath = InstallConstant.ECOLOGY_JARINFO_JAR + File.separator + jarName;
				File tempFile = new File(sourceJarPath);
				if (!tempFile.exists()) {
					System.out.println("");
				}
				files.add(sourceJarPath);

				//页面提醒
				SendWsProcessor.getInstance()
						.sendWebsocketHavePage(destMachineId, "正在复制jar包：" + jarName + ",目标目录：" + destPath);
				response = HttpClient.postUpdateSecurity(ip, false, destPath, files);
				// 解析发送的结果
				boolean b = parseRs(response);

				LogUtil.writeLog("send_jar", "", "【" + ip + "】发送jar包" + sourceJarPath + "到" + destPath + ",结果：" + response);
				if (!b) {
					LogUtil.writeLog("send_jar", "", "发送jar包" + sourceJarPath + "失败，开始重试");
					boolean retrySuccess = false;
					// j runs 1 to 5 with a 1 s sleep before each, so a jar gets at most six
					// attempts, with about five seconds of waiting.
					for (int j = 1; j < 6; j++) {// 重试5次
						Thread.sleep(1000);
						LogUtil.writeLog("send_jar", "", "第" + j + "次重试，发送jar包" + sourceJarPath);
						response = HttpClient.postUpdateSecurity(ip, false, destPath, files);
						LogUtil.writeLog("send_jar", "", "第" + j + "次重试结果：" + sourceJarPath);
						boolean sendResult = parseRs(response);
						if (sendResult) {// 如果重试的过程中成功了，那么就不再重试了
							retrySuccess = true;
							break;
						}
					}
					if (!retrySuccess) {
						// This marks the whole send as failed, but the loop continues with the
						// next jar.
						sendJar = false;
					}
				}
			}
			return sendJar;
		} catch (Exception e) {
			// Any exception, including an interrupted retry sleep, stops the remaining jars and
			// returns false.
			success = false;
			logger.error("Unexpected error occur at buildExByJar of ExJarUtil, cause: ", e);
			return success;
		}
	}

	/**
	 * True only when the response parses as JSON with integer status 1. A null response,
	 * unparsable text or a missing status (its null unboxing throws) all yield false.
	 */
	private static boolean parseRs(String resp) {
		try {
			if (resp == null) {
				return false;
			}

			JSONObject obj = JSON.parseObject(resp);
			if (obj.getInteger("status") == 1) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
