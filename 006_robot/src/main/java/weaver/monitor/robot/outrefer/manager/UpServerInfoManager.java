/*
 * Resolves a server id into UpServerInfo objects for upgrade work. getServerInfosByID looks first
 * in UpProcessManager.upServerInfoMap. Failing that, it asks ServerInfoManager and converts each
 * ServerInfo through convert2UpServerInfo, which derives install path, root folder, project name
 * and display name. convert2ServerInfo maps back to the scanned ServerInfo by server id.
 */
package weaver.monitor.robot.outrefer.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.MachineInfo;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.upgrade.microup.UpProcessManager;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class UpServerInfoManager {

	/**
	 * Ebuilder名称
	 */
	public final static String EB = "weaver-ebuilder-runtime-service";
	private ServerInfoManager serverInfoManager = ServerInfoManager.getInstance();
	private static Logger logger = LogManager.getLogger(UpServerInfoManager.class);

	public List<UpServerInfo> getServerInfosByID(String id) {
		List<UpServerInfo> usiList = new ArrayList<>();
		try {
			// A map entry wins outright; the scanned list is used only when the map has none.
			UpServerInfo upServerInfo = UpProcessManager.upServerInfoMap.get(id);
			if (upServerInfo != null){
				usiList.add(upServerInfo);
			}else {
				List<ServerInfo> list = serverInfoManager.getServerInfosByID(id);
				if(!Util.isEmpty(list)) {
					for (ServerInfo si : list) {
						usiList.add(convert2UpServerInfo(si));
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			logger.info("获取代理节点服务"+ id+"信息出现异常！");
		}
		// Reached with an empty list when the map had no entry and the scan found nothing or
		// threw. The map is checked once more, so an entry added meanwhile is still returned;
		// otherwise the list stays empty.
		if (usiList.size() == 0){
			logger.info("ServerInfoManager无法获取id为:" + id + "的ServerInfo,尝试从参数中获取！");
			UpServerInfo upServerInfo = UpProcessManager.upServerInfoMap.get(id);
			if (upServerInfo != null) {
				logger.info("ServerInfoManager无法获取id为:" + id + "的ServerInfo,从参数中获取成功，服务名为："+upServerInfo.getServerId());
				usiList.add(upServerInfo);
			}
		}
		return usiList;
	}

	public ServerInfo convert2ServerInfo(UpServerInfo upServerInfo){
		// Takes the first scanned match, so the id must resolve to at least one ServerInfo.
		return serverInfoManager.getServerInfosByID(upServerInfo.getServerId()).get(0);
	}

	private synchronized UpServerInfo convert2UpServerInfo(Object obj) {
		UpServerInfo usi = new UpServerInfo();
		String id = "";
		String serverName = "";
		MachineInfo machineInfo = null;
		String serverDir = "";
		String serverPort = "";
		String serverType = "";
		String installPath = "";
		String rootDir = "";
		String showName = "";
		String fromServerId = "";
		String projectName = "";
		// Only a ServerInfo supplies values; any other object leaves every string empty and
		// machineInfo null.
		if (obj instanceof ServerInfo) {
			ServerInfo si = (ServerInfo) obj;
			serverDir = si.getServerDir();
			serverName = si.getServerName();
			machineInfo = si.getMachineInfo();
			serverPort = si.getServerport();
			id = si.getId();
			fromServerId = si.getId();
			serverType = si.getServertype();
			installPath = si.getInstallPath();
			rootDir = si.getRootdir();
			showName = si.getShowName();
		}
		try {
			usi.setServerId(id);
			usi.setFromServerId(fromServerId);
			// On Windows an nginx server is treated as e10-front, so every e10-front branch below
			// applies to it.
			if ("nginx".equals(serverName) && SystemUtils.IS_OS_WINDOWS) {
				serverName = "e10-front";
			}
			usi.setServerName(serverName);
			BeanUtils.copyProperties(machineInfo, usi.getMachineInfo());
			usi.setServerDir(serverDir);
			usi.setServerPort(serverPort);
			usi.setServerType(serverType);

			// A blank installPath falls back to serverDir. For e10-front the build folder is
			// appended, directly on Windows and under nginx elsewhere.
			installPath = Util.isBlank(installPath) ? serverDir : installPath;
			if (!Util.isBlank(installPath) && serverName.equalsIgnoreCase("e10-front")) {
				if (SystemUtils.IS_OS_WINDOWS) {
					installPath = UpFileUtil.formatLinuxPath(installPath) + File.separator + "build" + File.separator;
				} else {
					installPath = UpFileUtil.formatLinuxPath(installPath) + File.separator + "nginx" + File.separator + "build" + File.separator;
				}
			}
			usi.setInstallPath(installPath);

			// rootDir is derived only when the scan gave none: e10-front points at the build
			// folder, weaver-im at the formatted server folder itself, and any other server at
			// webapps/ROOT inside it.
			if (Util.isBlank(rootDir)) {
				if (serverName.equalsIgnoreCase("e10-front")) {
					rootDir = Util.isBlank(serverDir) ? installPath : (UpFileUtil
							.formatLinuxPath(Util.null2String(serverDir)) + (SystemUtils.IS_OS_WINDOWS ? ""
							: File.separator + "nginx") + File.separator + "build" + File.separator);
				}else if (serverName.equalsIgnoreCase("weaver-im")) {
					rootDir = Util.isBlank(serverDir) ? installPath : serverDir;
					rootDir = UpFileUtil.formatLinuxPath(Util.null2String(rootDir));
				} else {
					rootDir = Util.isBlank(serverDir) ? installPath : serverDir;
					rootDir = UpFileUtil.formatLinuxPath(Util.null2String(rootDir)) + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
				}
			}
			usi.setRootDir(rootDir);

			// projectName starts empty and is never read from the scan, so it is always derived
			// from serverDir, or from installPath when serverDir is blank.
			if (Util.isBlank(projectName)) {
				projectName = Util.isBlank(serverDir) ? installPath : serverDir;
			}

			if (!Util.isBlank(projectName)) {
				if ("e10-front".equalsIgnoreCase(serverName)) {
					projectName = "build";
				} else {
					projectName = UpFileUtil.formatLinuxPath(projectName);
					// Keeps the last path segment, e.g. a formatted path ending in "/app/svc"
					// gives "svc"; with no '/' the whole value is kept.
					projectName = projectName.substring(projectName.lastIndexOf("/") + 1);
				}
				usi.setProjectName(projectName);
			}

			// e10-front gets a fixed display label; other servers use the scanned showName, or
			// serverName when that is blank.
			if ("e10-front".equalsIgnoreCase(serverName)){
				usi.setShowName("前端nginx服务");
			}else {
				if (Util.isBlank(showName)) {
					usi.setShowName(serverName);
				} else {
					usi.setShowName(showName);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return usi;
	}
}
