/*
 * Supports a patch-upgrade flow: it checks an uploaded package against a check code and the
 * package map of an upgrade process, indexes package files in a directory by an MD5-derived key,
 * and sorts packages by number. It also extracts a zip while a side thread pushes progress over a
 * WebSocket. After extraction, checkUnzipCount compares file counts under one zip subdirectory
 * with the target directory and, on mismatch, uses compareDiff4DirAndZip to list files found on
 * only one side. Results come back as JSONObjects from successed/failed, holding a status of 1 or
 * 0 and a message.
 */
package weaver.monitor.robot.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.domain.UpPackageFile;
import weaver.monitor.robot.infracore.websocket.WSMsgBody;
import weaver.monitor.robot.infracore.websocket.WebSocketUtil;
import weaver.monitor.robot.util.MD5Coder;
import weaver.monitor.robot.util.SecurityHelper;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;
import weaver.monitor.robot.util.Zip4jUtil;

/**
 * 补丁助手类
 */
public class UpHelper {
	UpFileUtil upFileUtil = new UpFileUtil();
	MD5Coder md5Coder = new MD5Coder();
	/**
	 * Obtained once per helper; verifyPackage looks up the upgrade process by server id through
	 * it.
	 */
	UpProcessManager upProcessManager = UpProcessManager.getInstance();
	private static Logger logger = LogManager.getLogger(UpHelper.class);

	/**
	 * 校验补丁包的校验码并生成结果
	 */
	public JSONObject checkCode(String packagePath, String checkcode) {
		// Status is stored here as the string "0" or "1", while successed/failed store the
		// integers 1 and 0.
		JSONObject obj = new JSONObject();
		File uploadfile = new File(packagePath);
		File zipFile = null;
		try {
			// 如果上传成功,则获取该补丁文件
			if (uploadfile.exists()) {
				zipFile = uploadfile;
			} else {
				obj.put("status", "0");
				obj.put("message", "上传的文件包存在问题,请重新升级!");
				return obj;
			}
			// check zip file
			String md5 = MD5Coder.fileMD5(zipFile);
			// The expected code is the file's MD5 encrypted with a key made of a fixed prefix plus
			// the file length in bytes, so a change in either content or size changes the code.
			String filecode = SecurityHelper.encrypt("wEAVER@check#2019" + zipFile.length(), md5);
			if (checkcode != null && checkcode.endsWith("WEAVERCODE")) {
				// replace removes every occurrence of the marker, not only the trailing one.
				checkcode = checkcode.replace("WEAVERCODE", "");
			}
			// A null checkcode always fails, because equals(null) is false.
			if (filecode != null && filecode.equals(checkcode)) {
				obj.put("status", "1");
				obj.put("message", "补丁包校验码校验通过...");
			} else {
				obj.put("status", "0");
				obj.put("message", "补丁包校验码校验失败，请确认后重新校验");
			}
			return obj;
		} catch (Exception e) {
			// Any exception becomes a failure whose message carries the exception's toString.
			e.printStackTrace();
			obj.put("status", "0");
			obj.put("message", "校验过程中出现异常,异常信息:" + e);
			return obj;
		}
	}

	/**
	 * Files that do not end in ".zip" or ".wes" are deleted from disk as a side effect. A missing
	 * or empty directory yields an empty map.
	 */
	public Map<String, UpPackageFile> getPackagesWithDir(String dirPath) {
		File UpgradePackaes = new File(dirPath);
		Map<String, UpPackageFile> packagesMap = new HashMap<String, UpPackageFile>();
		if (UpgradePackaes.exists() && UpgradePackaes.listFiles().length > 0) {
			/**
			 * 逐一获取升级包的MD5按照<补丁包MD5:补丁包对象>将升级包加入到Map中
			 */
			File[] files = UpgradePackaes.listFiles();
			String pgCode;
			for (int i = 0; i < files.length; i++) {
				/**
				 * 校验上传的文件格式是否为zip或wes
				 */
				if (!files[i].getName().endsWith(".zip") && !files[i].getName().endsWith(".wes")) {
					// The extension test is case-sensitive here, so "A.ZIP" is deleted, whereas
					// verifyPackage lowercases before testing.
					files[i].delete();
					continue;
				}
				// The key is the MD5 of the file's MD5 string, so byte-identical files share one
				// key and the later file in listing order replaces the earlier one.
				pgCode = this.md5Coder.getMD5ofStr(MD5Coder.fileMD5(files[i]));

				/**
				 * 生成升级包对象，并设置好升级包文件路径，升级包的MD5值，以MD5值为键加入Map
				 */
				UpPackageFile upgradePackage = new UpPackageFile();
				upgradePackage.setPgFileName(files[i].getName());
				upgradePackage.setPgCode(pgCode);
				upgradePackage.setPackageFullPath(files[i].getAbsolutePath());
				packagesMap.put(pgCode, upgradePackage);

			}
		}
		return packagesMap;
	}

	/**
	 * Sorts in place by numeric packageNo. A number that does not parse counts as the largest
	 * value, so such entries are ordered together.
	 */
	public static void packageComparator(List<UpPackageFile> packageList, boolean orderDesc) {
		// Example: packageNo values "3", "10", "x" sort ascending as 3, 10, x and descending as x,
		// 10, 3.
		Collections.sort(packageList, new Comparator<UpPackageFile>() {
			@Override
			public int compare(UpPackageFile o1, UpPackageFile o2) {
				try {
					int n1 = toNo(o1);
					int n2 = toNo(o2);
					// Integer.compare keeps the sign correct where n1 - n2 could overflow, e.g.
					// MAX_VALUE against a negative number.
					int diff = Integer.compare(n1, n2);
					if (diff > 0) {
						return orderDesc ? -1 : 1;
					} else if (diff == 0) {
						return 0;
					} else {
						return orderDesc ? 1 : -1;
					}
				} catch (Exception e) {
					return 0;
				}
			}

			private int toNo(UpPackageFile p) {
				try {
					return Integer.parseInt(p.getPackageNo());
				} catch (Exception e) {
					// A null packageNo also lands here, since parseInt(null) throws
					// NumberFormatException.
					return Integer.MAX_VALUE;
				}
			}
		});
	}

	/**
	 * 验证补丁包的正确性
	 */
	public JSONObject verifyPackage(String serverId) {
		// Returns at the first package that fails. Success needs every package to have a .zip/.wes
		// path and an existing decrypted file, so an empty package map also succeeds.
		UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
		if (upProcess == null) {
			return failed("获取升级进程失败!");
		}
		Set<Map.Entry<String, UpPackageFile>> upgradePackages = upProcess.getUpgradePackageMap().entrySet();
		for (Map.Entry<String, UpPackageFile> up : upgradePackages) {
			UpPackageFile Uppackage = up.getValue();
			String packagePath = Uppackage.getPackageFullPath();
			/**
			 * 校验上传的文件格式是否为zip或wes
			 */
			if (!packagePath.toLowerCase().endsWith(".zip") && !packagePath.toLowerCase().endsWith(".wes")) {
				return failed("升级包格式不正确,请检查升级包路径" + packagePath + "是否正确!");
			}

			/**
			 * 校验补丁文件是否存在
			 */
			String decryptPath = Uppackage.getDecryptPgFullPath();

			// Existence is tested on the decrypted path, while the message reports the original
			// package path.
			if (!new File(decryptPath).exists()) {
				return failed("升级包不存在,请检查升级包路径" + packagePath + "是否正确，可能传输后文件名乱码无法获取或者传输补丁包失败，请检查！");
			}

		}

		return successed("补丁包校验成功");
	}

	/**
	 * 根据将要操作的SQL文件名判断sql文件名是否正确，获得sql的label number. 注意sql文件名命名规则： 升级包号upgrade+labelNo+"_up.sql"
	 */
	public static String getLabelNo(String sqlfilename) {
		// Example: "upgrade123_up.sql" gives "123"; "xupgrade7_up.sql" gives "7" because find may
		// start mid-string. A name that passes the checks but has no digits before "_up" gives "".
		String labelNo = "";
		String reg = "upgrade(\\d+)_up.sql";
		Pattern pattern = Pattern.compile(reg);
		// The endsWith check requires a literal "_up.sql", because the unescaped dot in the regex
		// would match any character.
		if (sqlfilename.indexOf("upgrade") >= 0 && sqlfilename.endsWith("_up.sql")) {
			Matcher matcher;
			try {
				matcher = pattern.matcher(sqlfilename.trim());
			} catch (Exception e) {
				e.printStackTrace();
				return labelNo;
			}
			if (matcher.find()) {
				labelNo = matcher.group(1);
			}
		}
		return labelNo;
	}

	/**
	 * Extraction runs in the zip library's own thread, while a second thread polls the progress
	 * monitor and sends the percentage to targetPage. join then waits until that reporter exits.
	 */
	public void unZipFileWithProgress(final ZipFile zipFile, final String targetPath, final String password, boolean isDeleteZip, final WebSocketUtil webSocket, final WSMsgBody wsMsgBody, final String targetPage, final String currentUpgradeProcess) throws ZipException, InterruptedException {
		if (!zipFile.isValidZipFile()) {
			throw new ZipException("exception!");
		}

		File destDir = new File(targetPath);
		if (!destDir.exists()) {
			// mkdir creates only the last path element, so the parent of targetPath must already
			// exist.
			destDir.mkdir();
		}
		if (zipFile.isEncrypted()) {
			// The password is applied only when the archive reports encryption.
			zipFile.setPassword(password.toCharArray());
		}

		final ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int precentDone = 0;
					String filename = "";
					while (true) {
						if (progressMonitor.isCancelAllTasks()) {
							return;
						}
						// The 50 ms sleep before each read limits how often messages are sent.
						Thread.sleep(50);
						precentDone = progressMonitor.getPercentDone();
						filename = progressMonitor.getFileName();
						if (filename == null) {
							filename = "";
						}
						// The target path is removed from the reported file name so that only the
						// part inside the target shows.
						webSocket.send(wsMsgBody.change(currentUpgradeProcess + ",解压进度：" + precentDone + "%", "正在解压文件：" + filename.replace(targetPath, "") + ",解压进度：" + precentDone + "%"), targetPage, 50);
						// The message carrying 100% is sent before the loop stops.
						if (precentDone >= 100) {
							break;
						}
					}
				} catch (Exception sse) {
					sse.printStackTrace();
				}
			}
		});
		thread.start();

		// With run-in-thread set, extractAll returns at once and extraction continues in the
		// background.
		zipFile.setRunInThread(true);
		try {
			zipFile.extractAll(targetPath);
		} catch (Exception e1) {
			// 解压失败时让进度推送线程退出
			progressMonitor.setCancelAllTasks(true);
			// Setting the cancel flag first lets the reporter stop at its next check instead of
			// waiting for 100%.
			throw e1;
		}
		try {
			// The reporter ends on 100%, on the cancel flag, or on any exception from sleep or
			// send.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static synchronized JSONObject successed(String message) {
		return successed(message, null);
	}
	
	/**
	 * taskId (null turned into a string by null2String) and step are added only when upProcess is
	 * given.
	 */
	public static synchronized JSONObject successed(String message,UpProcess upProcess) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 1);
		resObj.put("message", message);
		if (upProcess != null) {
			resObj.put("taskId", Util.null2String(upProcess.getTaskId()));
			resObj.put("step", upProcess.getStatus());
		}
		return resObj;
	}

	public static synchronized JSONObject failed(String message) {
		return failed(message, null);
	}
	
	/**
	 * Same shape as successed, but status is 0.
	 */
	public static synchronized JSONObject failed(String message,UpProcess upProcess) {
		JSONObject resObj = new JSONObject();
		resObj.put("status", 0);
		resObj.put("message", message);
		if (upProcess != null) {
			resObj.put("taskId", Util.null2String(upProcess.getTaskId()));
			resObj.put("step", upProcess.getStatus());
		}
		return resObj;
	}
	

	/**
	 * 检测升级路径文件的数量
	 *
	 * @param zipFile
	 * @param fromDir
	 * @param targetDir
	 * @param closeUnzipCountCheck 为"1"时数量不一致也直接通过
	 */
	public static JSONObject checkUnzipCount(ZipFile zipFile, String fromDir, String targetDir, String closeUnzipCountCheck) {
		// fileCount stays 0 when targetDir is missing or not a directory.
		int fileCount = 0;
		// 检查升级路径中文件的数量
		int zipCount = 0;
		try {
			//检查目标目录下的文件
			File f = new File(targetDir);
			if (f.exists()) {
				if (f.isDirectory()) {
					fileCount = UpFileUtil.countFiles(f);
				}
			}
			//检查升级包下的文件
			String zipFilePath = zipFile.getFile().getAbsolutePath();
			Set<String> set = Zip4jUtil.getFilesNameUnderDirectory(zipFilePath, fromDir, true);
			// A null set from the zip listing counts as zero files.
			zipCount = set == null ? 0 : set.size();
			if (fileCount == zipCount) {
				return successed("检查通过：升级包" + fromDir + "下共计" + zipCount + "个文件，与解压后数量一致");
			} else {
				String msg = "检查不通过,升级包文件" + fromDir + "下共计" + zipCount + "个文件，目标目录" + targetDir + "下共计" + fileCount + "个文件。";
				// Null defaults to "0", so only the exact value "1" skips the mismatch.
				if ("1".equals(Util.null2String(closeUnzipCountCheck, "0"))) {
					return successed("当前已开启不检测数量，自动跳过：" + msg);
				}
				//判断不一致的文件列表
				Map<String, List<String>> diffMap = compareDiff4DirAndZip(zipFilePath, fromDir, targetDir);
				// An empty map, which compareDiff4DirAndZip returns after an IOException, falls
				// through to the generic failure at the end.
				if(diffMap.size() > 0){
					List<String> zipNewFiles = diffMap.get("zipNewFiles");
					List<String> targetNewFiles = diffMap.get("targetNewFiles");
					if(!Util.isEmpty(zipNewFiles)){
						// At most ten names are listed, then the total; with 25 files this prints
						// the first ten plus "...等25个文件".
						msg += "升级包中独有的文件：" + (zipNewFiles.size() > 10 ? zipNewFiles.subList(0, 10) + "...等" + zipNewFiles.size() + "个文件" : zipNewFiles) + "。";
					}
					if(!Util.isEmpty(targetNewFiles)){
						msg += "目标目录中独有的文件：" + (targetNewFiles.size() > 10 ? targetNewFiles.subList(0, 10) + "...等" + targetNewFiles.size() + "个文件" : targetNewFiles) + "。";
					}
					return failed(msg);
				}

			}
		}catch (Exception e) {
			// On an exception the generic failure reports whichever counts were reached so far.
			e.printStackTrace();
		}
		return failed("检查不通过：升级包文件" + fromDir + "下共计" + zipCount + "个文件，目标目录" + targetDir + "下共计" + fileCount + "个文件");
	}

	/**
	 * 比较zip包和当前目录的所有文件
	 * 返回zip包独有的文件 和 目标目录独有的文件
	 * @param zipFilePath
	 * @param zipDir
	 * @param targetDir
	 */
	public static Map<String, List<String>> compareDiff4DirAndZip(String zipFilePath, String zipDir, String targetDir) {
		Map<String, List<String>> result = new HashMap<>();
		java.util.zip.ZipFile zipFile = null;
		try {
			// Example: zipDir "/app/lib" and targetDir "/opt" become "app/lib" and "/opt/app/lib",
			// with baseDir "/opt/". Then "/opt/app/lib/a.jar" maps to "app/lib/a.jar", matching
			// the zip entry name.
			zipDir = UpFileUtil.formatLinuxPath(zipDir);
			if(zipDir.startsWith("/")){
				zipDir = zipDir.substring(1);
			}
			targetDir = UpFileUtil.formatLinuxPath(targetDir);
			if(!targetDir.contains(zipDir)){
				targetDir += ("/" + zipDir);
			}
			// When targetDir already contains zipDir, baseDir is everything before its first
			// occurrence.
			String baseDir = targetDir.substring(0, targetDir.indexOf(zipDir));
			zipFile = new java.util.zip.ZipFile(zipFilePath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			List<String> targetFiles = UpFileUtil.getAllFilePath(targetDir, null);
			List<String> convertTargetFiles = new ArrayList<>();
			for(String targetFile : targetFiles){
				// replace strips every occurrence of baseDir in the path, not only the leading
				// one.
				String convertTargetFile = targetFile.replace(baseDir, "");
				convertTargetFiles.add(convertTargetFile);
			}
			List<String> zipNewFiles = new ArrayList<>();
			while (entries.hasMoreElements()) {
				//ZipEntry (压缩项) 类用于表示 ZIP 文件条目。一个 ZipEntry 对象表示 ZIP 文件中的一个条目，即一个压缩文件或目录。
				ZipEntry entry = entries.nextElement();
				String entryName = UpFileUtil.formatLinuxPath(entry.getName());
				// Directory entries are skipped. The prefix test also admits sibling names such as
				// "app/lib2/x" for zipDir "app/lib".
				if (entryName.startsWith(zipDir) && !entry.isDirectory()) {
					if (convertTargetFiles.contains(entryName)) {
						// Matched paths are removed, so whatever remains in the list exists only
						// in the target directory.
						convertTargetFiles.remove(entryName);
					} else {
						zipNewFiles.add(entryName);
					}
				}
			}
			result.put("zipNewFiles", zipNewFiles);
			result.put("targetNewFiles", convertTargetFiles);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					// Closing in finally releases the archive on both the success and failure
					// paths.
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 解密
	 * @param data 密文
	 * @param salt 密钥
	 */
	public static String getDecoderStr(Object data, String salt) {
		// Returns "" when data or salt is blank or decryption throws; the failure is logged at
		// info level with the input.
		String result = "";
		String sourceStr = Util.null2String(data);
		if (!Util.isBlank(sourceStr) && !Util.isBlank(salt)){
			try {
				result = AESCoder.decrypt(sourceStr, salt);
			} catch (Exception e) {
				logger.info("--------解密失败：" + data);
			}
		}
		return result;
	}

	public static Map<String, Object> buildResult(JSONObject jsonObject) {
		Map<String, Object> result = new HashMap<>();
		for (String key : jsonObject.keySet()) {
			result.put(key, jsonObject.get(key));
		}
		// Runs after the copy loop, so "data" is replaced by its string form; if the key is absent
		// it maps to null.
		result.put("data", jsonObject.getString("data"));
		return result;
	}

	/**
	 * 删除前端目录下的特殊指定文件
	 * @param installPath
	 */
	public static JSONObject deleteFrontSpecialFile(String installPath) {
		// Acts only when the path exists, is a directory and contains "build" anywhere. Only
		// direct children of first-level subdirectories are removed, with no deeper recursion.
		File f = new File(installPath);
		if (f.exists() && f.isDirectory() && installPath.contains("build")) {
			File [] files = f.listFiles();
			for (File file : files) {
				try {
					String filename = file.getName();
					// Skipped entries are plain files and subdirectories whose names contain a dot
					// or "META-INF" or end in "bak" in any case.
					if (!file.isDirectory() ||
							(filename.contains(".") ||
									filename.contains("META-INF") ||
									filename.toLowerCase().endsWith("bak"))
					) {
						continue;
					}
					File[] specialFiles = file.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".zip") || name.equals("robots.txt");
						}
					});
					// listFiles returns null on an I/O error, and that subdirectory is skipped.
					if (specialFiles == null) {
						continue;
					}
					for (File specialFile : specialFiles) {
						if (specialFile.exists()) {
							logger.info("删除前端服务目录下的特殊指定文件：" + specialFile.getAbsolutePath());
							UpFileUtil.deleteFileWithForce(specialFile.getAbsolutePath(), true);
						}
					}
				} catch (Exception e1) {
					// A failure in one subdirectory is printed and the loop goes on, so success is
					// returned even when some deletions failed.
					e1.printStackTrace();
				}
			}
			return successed("删除前端服务目录下的特殊指定文件成功！");
		} else {
			return failed("获取前端服务目录：" + installPath + "失败!");
		}
	}
}
