/*
 * Builds a JSON report of front-end micro-app versions for one server. getVersionInfo looks the
 * server up by serverId and handles only the "webapp" type. It passes that server to
 * getWebappVersionInfo, which scans the install directory and adds one entry per qualifying
 * subdirectory. Each entry gets the fields from its asset-manifest.json and the highest version
 * taken from version/version_*.properties file names, and the entries are then sorted by
 * serviceName. An error inside one subdirectory is printed and only that entry is skipped; errors
 * outside the loop produce a failed result.
 */
package weaver.monitor.robot.upgrade.microup.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.microup.VersionUtil;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class VersionCheckUtil {
	
	public UpServerInfoManager upServerInfoManager = new UpServerInfoManager();

	public UpHelper helper = new UpHelper();

	public JSONObject getVersionInfo(Map<String, Object> params) {
		String versionType = Util.null2String(params.get("versionType"));
		String serverId = Util.null2String(params.get("serverId"));
		List<? extends UpServerInfo> serverInfos = upServerInfoManager.getServerInfosByID(serverId);
		if (serverInfos.isEmpty()) {
			return helper.failed("未获取到serverId为" + serverId + "的服务器信息！");
		}
		UpServerInfo upServerInfo = serverInfos.get(0); //根据serverId获取服务器信息
		// The type match ignores case, so "WebApp" also works; any other type, including an empty
		// one, gets a failure result.
		if ("webapp".equalsIgnoreCase(versionType)) {
			return getWebappVersionInfo(upServerInfo);
		} else {
			JSONObject resObj = helper.failed("子节点暂不支持获取" + versionType + "类型的版本信息！");
			return resObj;
		}
	}
	public JSONObject getWebappVersionInfo(UpServerInfo usi) {
		JSONArray array = new JSONArray();// 这是返回的个部件的版本信息json数组
		try {
			String installPath = usi.getInstallPath();
			File f = new File(installPath);
			// The path must exist, be a directory and contain "build" anywhere in its text:
			// "/opt/web/build" passes, "/opt/web/dist" is rejected.
			if (!f.exists() || !f.isDirectory() || !installPath.contains("build")) {
				return helper.failed("获取前端服务目录：" + installPath + "失败!");
			}
			File[] files = f.listFiles();
			for (File file : files) { //微应用目录遍历
				// Each entry has its own try, so one unreadable micro-app does not drop the
				// others.
				try {
					//这里判断是否是要收集的微应用：名称不含.和META-INF、且不以bak结尾的目录
					// file 为路径信息,可能为文件 也可能为文件夹
					String filename = file.getName();
					if (file.isDirectory() && !filename.contains(".") && !filename.contains("META-INF") && !filename.toLowerCase().endsWith("bak")) {
						//如果是文件夹，且文件名中不包含“.”，且不包含META-INF文件夹,则认为是微应用目录
						JSONObject singleJson = new JSONObject(); //存储单个微应用的版本信息
						singleJson.put("serviceName", file.getName());
						singleJson.put("projectName", file.getName());
						singleJson.put("serviceType", "single");
						singleJson.put("serviceVersion", "");
						//解析编译信息文件asset-manifest.json,获取编译信息
						File assetManifestFile = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "asset-manifest.json"));
						if (assetManifestFile.exists()) {
							String jsonStr = "";
							try {
								// A read failure leaves jsonStr empty, so the manifest is skipped
								// but the entry is still added.
								jsonStr = readJsonFile(assetManifestFile);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (!Util.isBlank(jsonStr)) {
								JSONObject jsonObj = JSONObject.parseObject(jsonStr);
								JSONObject detail = jsonObj.getJSONObject("files");
								// The keys under "files" are merged at the top level of the entry,
								// beside serviceName and the other fields.
								if (detail != null) singleJson.putAll(detail.getInnerMap());// 这里直接将数据内容追加到singleJson中
							}
						}
						//解析版本信息文件version_[版本号].properties,获取最大版本号
						File versionDir = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "version" + File.separator));
						if (versionDir.exists() && versionDir.isDirectory()) {
							File[] versionList = versionDir.listFiles();
							List<String> list = new ArrayList<String>();
							// 筛选内容版本号
							for (File version : versionList) {
								// Only names shaped like version_<x>.properties count; VersionUtil
								// cuts out the version text, and blank results are dropped.
								if (version.getName().startsWith("version_") && version.getName().endsWith(".properties")) {
									String v = VersionUtil.pickUpVersionStr(version.getName());
									if (!Util.isBlank(v)) {
										list.add(v);
									}
								}
							}
							if (list.size() > 0) {
								String maxVersion = VersionUtil.getMaxVersion(list);
								singleJson.put("serviceVersion", maxVersion);
							}
						}
						array.add(singleJson);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return helper.failed("获取前端版本信息出现异常" + e.getMessage());
		}
		// The result is a success even when no micro-app qualified, with an empty versionInfo
		// array.
		JSONObject resObj = helper.successed("获取前端版本信息成功！");
		// 按微应用名称排序
		Collections.sort(array, new Comparator<Object>() {

			@Override
			public int compare(Object o1, Object o2) {
				JSONObject jsonObject1 = (JSONObject) o1;
				JSONObject jsonObject2 = (JSONObject) o2;
				String serverName1 = jsonObject1.getString("serviceName");
				String serverName2 = jsonObject2.getString("serviceName");
				// Plain String comparison is case sensitive, so "Zeta" sorts before "alpha".
				return serverName1.compareTo(serverName2);
			}
		});
		resObj.put("versionInfo", array);
		return resObj;
	}
	/**
	 * Maps the whole file read-only and decodes it with the platform default charset; the stream
	 * is closed in finally even when mapping fails, and an empty file gives an empty string.
	 */
	public static String readJsonFile(File file) throws IOException {
		FileInputStream stream = new FileInputStream(file);
		try {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}
}
