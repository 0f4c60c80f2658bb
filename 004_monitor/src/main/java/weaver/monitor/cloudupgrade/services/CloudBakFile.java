/*
 * Backs up a service's deployed files before an upgrade is applied. bakUpdateFiles is the entry
 * point. Services whose name contains "weaver-im" get a zip of their whole install directory
 * through bakWeaverIm. Every other service first tries bakWebapps, a full backup chosen by service
 * name, and only when that returns false runs a differential backup. The differential backup maps
 * each file of the unzipped patch onto the deployment with getFiles, adds SQL data files and the
 * files named in the package's deleted-file list, copies the existing ones into a backup temp
 * directory, records the missing ones as new, and zips the result.
 */
package weaver.monitor.cloudupgrade.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.ZipUtils;

public class CloudBakFile {

	/**
	 * Accumulates absolute deployment paths across recursive getFiles calls and the later
	 * additions in bakUpdateFiles; being a set, a path added from several sources is kept once.
	 */
	private Set<String> fileList = new HashSet<>();

	// 递归方式获取自身文件夹下所有文件路径
	public Set<String> getFiles(String updatepath, String roopath, String patchpath) {
		// Every file path is rebased: the roopath prefix is cut off and patchpath is prepended.
		// Because roopath is passed unchanged into recursion, the cut is always relative to the
		// top root. For example, root /u/svc, file /u/svc/webapps/ROOT/a.jsp and patchpath
		// /opt/svc/ give /opt/svc/ + /webapps/ROOT/a.jsp. The returned set is the shared field, so
		// it also holds entries from earlier calls.
		File sourcefile = new File(updatepath);
		// A missing directory adds nothing and the set is returned unchanged.
		if (sourcefile.exists()) {
			File[] file = sourcefile.listFiles();
			for (int i = 0; i < file.length; i++) {
				if (file[i].isFile()) {
					try {
						File sourceFile = file[i];
						System.out.println(sourceFile.getAbsolutePath().substring(roopath.length()));
						fileList.add(patchpath + sourceFile.getAbsolutePath().substring(roopath.length()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (file[i].isDirectory()) {
					String newSourceDir = file[i].getAbsolutePath();
					getFiles(newSourceDir, roopath, patchpath);
				}
			}
		}
		return fileList;
	}

	/**
	 * 在提前备份文件时候进行weapps全量备份
	 */
	public boolean bakWebapps(String serverId, String serverName) {
		// The 14-digit timestamp has second resolution, so two backups of the same target in the
		// same second produce the same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			// An empty server list makes get(0) throw; the catch below turns that into false.
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.UPGRADE)
					.getServerInfosByID(serverId).get(0);
			// 判断是否为前端升级
			if (serverName.contains("e10-front")) {
				CloudUpgradeLogger.info("---前端升级备份开始");
				// 获取解压包中的文件
				String sourcePath = CloudConstant.getUnzipTempPath(serverId);
				File[] sourceDirs = new File(sourcePath).listFiles();
				String build_path = "/opt/weapp/build";
				// Each top-level entry of the unzipped package names a folder under the build
				// path. Only entries that already exist there as directories are zipped, and
				// change-info or version entries are skipped. The method returns true even when no
				// folder qualified; only an empty or unlistable package returns false.
				if (null != sourceDirs && sourceDirs.length > 0) {
					for (File fi : sourceDirs) {
						String fileName = fi.getName();
						String targetAbsPath = build_path + File.separator + fileName;
						File install_Dir = new File(targetAbsPath);
						CloudUpgradeLogger.info(
								"前端升级,升级包中文件夹名称为：" + fileName + "///判断是否需要备份");
						if (null != fileName && !fileName.contains("change-info") && !fileName.contains("version")
								&& install_Dir.exists() && install_Dir.isDirectory()) {
							String bakFileName = "build_" + fileName + "_" + sdf.format(new Date());
							CloudUpgradeLogger.info("全量备份的文件名:" + bakFileName);
							// 将webapps文件备份到备份路径中
							File bakDir = new File(CloudConstant.historyPackagePath);
							if (!bakDir.exists()) {
								bakDir.mkdirs();
							}
							// historyPackagePath is joined to the file name without a separator,
							// so it is expected to end with one.
							ZipUtils.packDir(install_Dir,
									new File(CloudConstant.historyPackagePath + bakFileName + ".zip"));
							CloudUpgradeLogger.info("---全量备份webapps成功，备份路径为:" + CloudConstant.historyPackagePath
									+ bakFileName + ".zip");
						}
					}
				} else {
					return false;
				}
				return true;
			} else if (serverName.contains("gateway")) {
				CloudUpgradeLogger.info("----gateway升级，直接备份gateway.jar即可，开始备份");
				String installPath = serverInfo.getInstallPath();
				File[] files = new File(installPath).listFiles(new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						// Accepts any entry whose name contains "gateway" or ".jar".
						if (pathname.getName().contains("gateway") || pathname.getName().contains(".jar"))
							return true;
						else
							return false;
					}
				});
				if (null != files && files.length > 0) {
					String historyPath = CloudConstant.historyPackagePath;
					File historyDir = new File(historyPath);
					if (!historyDir.exists() || !historyDir.isDirectory()) {
						historyDir.mkdirs();
					}
					// Gateway copies go to historyPackagePath/<serverName>/, each prefixed with
					// the timestamp, so earlier copies are kept.
					String serverGatWay = historyPath + File.separator + serverName;
					File serverGatWayDir = new File(serverGatWay);
					if (!serverGatWayDir.exists() || !serverGatWayDir.isDirectory()) {
						serverGatWayDir.mkdirs();
					}

					for (File fileJar : files) {
						String destFile = serverGatWay + File.separator + sdf.format(new Date()) + "_"
								+ fileJar.getName();
						CloudUpgradeLogger.info("--开始备份jar:" + destFile);
						FileUtils.copyFile(fileJar, new File(destFile));
						CloudUpgradeLogger.info("备份jar成功" + destFile);
					}
					return true;
				} else
					return false;
			} else if (serverName.equals("weaver-im")) {
				// When called from bakUpdateFiles this branch is not reached, because names
				// containing "weaver-im" are routed to bakWeaverIm first.
				String installPath_webapps = serverInfo.getInstallPath();
				CloudUpgradeLogger.info("-weaver-im---服务的部署路径:" + installPath_webapps);
				File serverWebAppsFile = new File(installPath_webapps);
				if (null != serverWebAppsFile && serverWebAppsFile.isDirectory()) {

					if (serverWebAppsFile.isDirectory()) {
						// 将部署目录全量备份到备份路径中
						String bakFileName = serverInfo.getServerName() + "_" + sdf.format(new Date());
						CloudUpgradeLogger.info("全量备份的文件名:" + bakFileName);
						File bakDir = new File(CloudConstant.historyPackagePath);
						if (!bakDir.exists()) {
							bakDir.mkdirs();
						}
						ZipUtils.packDir(serverWebAppsFile,
								new File(CloudConstant.historyPackagePath + bakFileName + ".zip"));
						CloudUpgradeLogger.info("---全量备份webapps成功，备份路径为:"
								+ CloudConstant.historyPackagePath + bakFileName + ".zip");
						return true;
					} else {
						return false;
					}
				} else {
					CloudUpgradeLogger.info("weaver-im路径信息异常，不进行全量备份" + installPath_webapps);
					return false;
				}
			} else {
				// The default case zips install/webapps as <ServerInfo server
				// name>_<timestamp>.zip; a service without a webapps directory returns false,
				// which triggers the differential backup in bakUpdateFiles.
				String installPath_webapps = serverInfo.getInstallPath() + File.separator + "webapps";
				CloudUpgradeLogger.info("-bakWebapps---服务的部署路径:" + installPath_webapps);
				File serverWebAppsFile = new File(installPath_webapps);
				if (null != serverWebAppsFile && serverWebAppsFile.isDirectory()) {
					if (serverWebAppsFile.isDirectory()) {
						// 将webapps文件全量备份到备份路径中
						String bakFileName = serverInfo.getServerName() + "_" + sdf.format(new Date());
						CloudUpgradeLogger.info("全量备份的文件名:" + bakFileName);
						File bakDir = new File(CloudConstant.historyPackagePath);
						if (!bakDir.exists()) {
							bakDir.mkdirs();
						}
						ZipUtils.packDir(serverWebAppsFile,
								new File(CloudConstant.historyPackagePath + bakFileName + ".zip"));
						CloudUpgradeLogger.info("---全量备份webapps成功，备份路径为:"
								+ CloudConstant.historyPackagePath + bakFileName + ".zip");
						return true;
					} else {
						return false;
					}
				} else {
					CloudUpgradeLogger.info("该服务部署路径下未找到webapps文件信息，不进行weapps全量备份");
					return false;
				}
			}

		} catch (Exception e) {
			// Any exception, including the lookup failure above, ends with the log line and false.
			e.printStackTrace();
		}
		CloudUpgradeLogger.info("--全量备份webapps到这个目录下" + CloudConstant.historyPackagePath);
		return false;

	}

	/**
	 * 在提前备份文件时候进行IM部署全量备份
	 */
	public boolean bakWeaverIm(String serverId) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.UPGRADE)
					.getServerInfosByID(serverId).get(0);
			String installPath = serverInfo.getInstallPath();
			CloudUpgradeLogger.info("----IM部署路径:" + installPath);
			File weaver_in_File = new File(installPath);
			// The empty branch means only a missing or non-directory install path is handled, by
			// returning false.
			if (weaver_in_File.exists() && weaver_in_File.isDirectory()) {

			} else {
				CloudUpgradeLogger.info("---服务路径不是一个文件夹" + installPath);
				return false;
			}
			CloudUpgradeLogger.info("---备份weaver-im开始做成压缩包");

			/// 做成zip包
			String fileName = "weaver_im_bak_" + sdf.format(new Date());
			CloudUpgradeLogger.info("对" + installPath + "打成zip包");
			if (null != weaver_in_File && weaver_in_File.isDirectory()) {
				// 将IM部署目录全量备份到备份路径中
				File bakDir = new File(CloudConstant.historyPackagePath);
				if (!bakDir.exists()) {
					bakDir.mkdirs();
				}
				// The whole IM install directory is zipped as weaver_im_bak_<timestamp>.zip.
				ZipUtils.packDir(weaver_in_File, new File(CloudConstant.historyPackagePath + fileName + ".zip"));
				CloudUpgradeLogger.info("weaver-iin-----备份文件打包成功，打包路径为:--"
						+ CloudConstant.historyPackagePath + fileName + ".zip");
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			CloudUpgradeLogger.info("--备份IM服务抛出异常:" + e.toString());
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Returns true when a full backup succeeds or the differential backup finishes; needbakcupdata
	 * adds the deployed SQL data files to the backup.
	 */
	public boolean bakUpdateFiles(CloudNodeUpgradeFileStatus nodeStatus, String patchpath, boolean needbakcupdata) {
		String serverId = nodeStatus.getServerId();
		String serverName = nodeStatus.getServerName();
		// 在提前备份文件时候进行weapps全量备份
		CloudUpgradeLogger.info("---开始升级文件备份---/////patchpath:" + patchpath);
		if (null != serverName && serverName.contains("weaver-im")) {
			// 全量备份IM
			boolean flag = bakWeaverIm(serverId);
			return flag;
		}
		boolean totalBakWebapps = bakWebapps(serverId, serverName);
		if (totalBakWebapps) {
			CloudUpgradeLogger.info("全量备份weapps成功");
			return true;
		}

		CloudUpgradeLogger.info("---全量备份失败---请核查bakWebapps()方法");

		try {

			// 保证路径以分隔符结尾
			if (!patchpath.endsWith(File.separator))
				patchpath = patchpath + File.separator;

			// No separator is inserted before serverName, so the unzip temp path is expected to
			// end with one.
			String rootPath = CloudConstant.getUnzipTempPath(serverId) + serverName;
			CloudUpgradeLogger.info("==根据补丁包进行差异备份ecology文件 开始 ...");
			CloudUpgradeLogger.info("getFiles()rootPath:" + rootPath + "///patchpath:" + patchpath
					+ "//nodeStatus.getServerId" + nodeStatus.getServerId());
			Set<String> fileList = getFiles(rootPath, rootPath, patchpath);
			CloudUpgradeLogger.info(
					"fileList.size" + fileList.size() + "//node.getServerId:" + nodeStatus.getServerId());
			// 获取data目录下包含的sql文件
			if (needbakcupdata) {
				// In the deployed data directory, plain files directly inside are added as they
				// are. Subdirectories are walked two levels deep, and only files whose name
				// contains ".sql" are added there.
				String sqlpath = patchpath + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
						+ File.separator + "classes" + File.separator + "data";
				CloudUpgradeLogger.info("--data文件夹路径:" + sqlpath);
				File file = new File(sqlpath + File.separatorChar);
				if (file.exists()) {
					File[] files = file.listFiles();
					for (File f : files) {
						if (f.isDirectory()) {
							File[] sqlFileYear = f.listFiles();
							// 年
							for (File sql : sqlFileYear) {
								File[] sqlFile = sql.listFiles();
								if (null == sqlFile)
									continue;
								// 月
								for (File fileSql : sqlFile) {
									if(fileSql.isFile() && fileSql.getName().contains(".sql"))
									fileList.add(fileSql.getPath());
								}
							}

						} else {
							fileList.add(f.getPath());
						}
					}
				}
			}
			CloudUpgradeLogger.info(
					"fileList.size" + fileList.size() + "//node.getServerId:" + nodeStatus.getServerId());
			// Lookup order for the deleted-file list: a file in change-info whose name contains
			// "del"; otherwise deletedFileList.txt inside the first entry listed by change-info if
			// that entry is a directory; otherwise change-info/deletedFileList.txt directly.
			// Listing order depends on the file system.
			String deleteFileListTxt_path = getDeleteFilePath(serverId, serverName);
			CloudUpgradeLogger.info(
					"//node.getServerId:" + nodeStatus.getServerId() + "//deleteFileListTxt_path:" + deleteFileListTxt_path);
			if (null == deleteFileListTxt_path || deleteFileListTxt_path.length() < 1
					|| !(new File(deleteFileListTxt_path).exists())) {
				deleteFileListTxt_path = CloudConstant.getUnzipTempPath(serverId) + serverName + File.separator + "change-info";
				File handleFile = new File(deleteFileListTxt_path);
				if (handleFile.exists() && handleFile.isDirectory()) {
					File[] files = handleFile.listFiles();
					if (null != files && files.length > 0 && files[0].isDirectory()) {
						deleteFileListTxt_path = files[0].getAbsolutePath() + File.separator + "deletedFileList.txt";
					} else {
						deleteFileListTxt_path = rootPath + File.separator + "change-info" + File.separator + "deletedFileList.txt";
					}
				}

			}
			CloudUpgradeLogger.info(
					"//node.getServerId:" + nodeStatus.getServerId() + "//deleteFileListTxt_path:" + deleteFileListTxt_path);
			try {
				List<String> deleteFileList = getDeleteFileList(deleteFileListTxt_path);
				CloudUpgradeLogger.info(
						"//node.getServerId:" + nodeStatus.getServerId() + "//deleteFileList.size::" + deleteFileList.size());
				if (null != deleteFileList && deleteFileList.size() > 0) {
					for (String endPath : deleteFileList) {
						// List entries are paths relative to webapps/ROOT, so "/WEB-INF/x.jsp"
						// becomes patchpath + "webapps/ROOT/WEB-INF/x.jsp". Only files that exist
						// in the deployment are added to the backup.
						String absFilePath = patchpath + "webapps" + File.separator + "ROOT" + endPath;
						if (new File(absFilePath).exists()) {
							CloudUpgradeLogger.info("对本次需要删除的文件加入备份列表:" + absFilePath);
							fileList.add(absFilePath);
						} else {
							CloudUpgradeLogger.info("升级包中需要删除的文件不存在absFilePath:" + absFilePath);
						}
					}
				} else {
					CloudUpgradeLogger.info("覆盖升级包文件" + deleteFileListTxt_path + "中未指定待删除文件");
				}
			} catch (Exception e) {
				// A failure reading the list is only logged; the backup continues without those
				// files.
				CloudUpgradeLogger.info("------升级包中deletedFileList.txt文件列表获取失败:");
			}
			// 将备份文件复制到备份临时目录下
			File bakUpgradeDir = new File(CloudConstant.getBakupTempPath(serverId) + serverName);
			if (bakUpgradeDir.exists()) {
				CloudUpgradeLogger.info("---备份文件夹已存在，删除这个备份的文件夹");
				deleteLastBakDir(bakUpgradeDir);
			}
			bakUpgradeDir.mkdirs();
			CloudUpgradeLogger.info("-创建文件夹成功:" + bakUpgradeDir.getAbsolutePath());
			// upgradeAddList.txt collects patch files that have no deployed copy yet; it is
			// appended to, one path per line in UTF-8.
			File upgradeAddFileRecord = new File(
					CloudConstant.getBakupTempPath(serverId) + serverName + File.separator + "upgradeAddList.txt");
			if (!upgradeAddFileRecord.exists()) {
				UpFileUtil.createNewFile(upgradeAddFileRecord);
			}
			CloudUpgradeLogger.info("=====开始备份文件:" + patchpath);
			CloudUpgradeLogger.info("开始备份文件fileList.size" + fileList.size() + "//node.getServerId:" + nodeStatus.getServerId());
			for (String f : fileList) {
				File sourcefile = new File(f);
				// The target mirrors each file's path relative to patchpath under the backup temp
				// directory for this service.
				File targetFile = new File(CloudConstant.getBakupTempPath(serverId) + serverName + File.separatorChar
						+ f.substring(patchpath.length()));
				CloudUpgradeLogger.info("sourcefile:" + sourcefile.getAbsolutePath() + "//targetFile:"
						+ targetFile.getAbsolutePath());
				if (sourcefile.exists()) {
					if (!targetFile.getParentFile().exists()) {
						targetFile.getParentFile().mkdirs();
					}
					// A failed copy is printed and rethrown, so the method returns false.
					try {
						FileUtils.copyFile(sourcefile, targetFile);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				} else {
					// 部署路径中不存在的文件记为本次升级新增
					FileUtils.writeStringToFile(upgradeAddFileRecord, sourcefile.getAbsolutePath() + "\n", "utf-8",
							true);
				}
			}
			File targetPackDir = new File(CloudConstant.getBakupTempPath(serverId) + serverName);
			CloudUpgradeLogger.info(
					"--开始对备份的文件打成压缩包targetPackDir：" + targetPackDir.getAbsolutePath());
			// 压缩包格式：服务名_时间

			if (null != targetPackDir && targetPackDir.isDirectory()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// The zip is written beside the backup directory as <serverName>_<timestamp>.zip,
				// not inside it.
				ZipUtils.packDir(targetPackDir,
						new File(CloudConstant.getBakupTempPath(serverId) + serverName + "_" + sdf.format(new Date())
								+ ".zip"));
				CloudUpgradeLogger.info("-----备份文件打包成功，打包路径为:--" + CloudConstant.getBakupTempPath(serverId) + serverName
						+ "_" + sdf.format(new Date()));
			}
			// Emptying the shared set lets the next call start fresh; an exception thrown earlier
			// leaves it filled.
			fileList.clear();
		} catch (Exception e) {
			CloudUpgradeLogger.info("---文件备份出现异常：" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Returns the absolute path of the first file whose name contains "del" in the listing order,
	 * or an empty string when none is found or change-info is missing.
	 */
	public String getDeleteFilePath(String serverId, String serverName) throws Exception {
		// 在change-info目录下查找名称含del的变更清单文件
		String sourcePath = CloudConstant.getUnzipTempPath(serverId) + serverName + File.separator + "change-info";
		File changeinfoDir = new File(sourcePath);
		if (changeinfoDir.exists() && changeinfoDir.isDirectory()) {
			File[] files = changeinfoDir.listFiles();
			for (File fi : files) {
				if (fi.isFile() && fi.getName().contains("del")) {
					return fi.getAbsolutePath();
				}
			}
		}
		return "";
	}

	/**
	 * 删除上一次备份的相关文件
	 *
	 * @param file
	 */
	public static void deleteLastBakDir(File file) {
		// Deletes depth-first, children before their parent, because File.delete removes only
		// empty directories. A directory that cannot be listed is handled like a file. Failed
		// deletions are ignored.
		if (!file.exists()) { // 判断是否待删除目录是否存在
			return;
		}
		if (file.isFile() || file.list() == null) {
			file.delete();
		} else {
			File[] files = file.listFiles();
			for (File child : files) {
				deleteLastBakDir(child);
			}
			file.delete();
		}

	}

	/**
	 * Reads one path per non-blank trimmed line and drops everything from ":[" on, so
	 * "/a/b.jsp:[x]" becomes "/a/b.jsp" before formatLinuxPath. A missing file gives an empty list
	 * and a read error gives the lines read so far; the result is never null.
	 */
	public List<String> getDeleteFileList(String deleteFileListTxt_path) {
		List<String> list = new ArrayList<>();
		File f = new File(deleteFileListTxt_path);
		if (f.exists()) {
			try (FileReader fileinput = new FileReader(f);
					BufferedReader reader = new BufferedReader(fileinput)) {
				String tempString;
				while ((tempString = reader.readLine()) != null) {
					tempString = tempString.trim();
					if (!"".equals(tempString)) {
						if (tempString.contains(":["))
							tempString = tempString.substring(0, tempString.indexOf(":["));
						list.add(UpFileUtil.formatLinuxPath(tempString));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
