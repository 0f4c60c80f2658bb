/*
 * Housekeeping for upgrade package folders on disk. One static method moves matching backup
 * subfolders into another folder, and two others delete subfolders or plain files last modified
 * more than ten days ago. All three work only on the direct children of the given directory. They
 * report through CloudUpgradeLogger and return a boolean rather than throwing. The methods share
 * no state and can be called in any order.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.services;

import java.io.File;
import java.io.IOException;

import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudUpgradeLogger;

public class CloudDelHisPackage {

	/***
	 * 将源文件夹下名称以prefix结尾的子文件夹拷贝到目标文件夹下,拷贝后删除源文件夹
	 * 
	 * @param sourceDirPath
	 * @param targetDirPath
	 * @param prefix
	 * @return
	 */
	public static boolean moveAssignDirToTarget(String sourceDirPath,
			String targetDirPath, String prefix) {
		File sourceDir = new File(sourceDirPath);
		// Both paths must name existing directories; otherwise nothing is touched and false is
		// returned.
		if (null == sourceDir || !sourceDir.isDirectory()) {
			CloudUpgradeLogger
					.info("---sourceDirPath不是一个文件夹,退出移动sourceDirPath:" + sourceDirPath);
			return false;
		}
		File targetDir = new File(targetDirPath);
		if (null == targetDir || !targetDir.isDirectory()) {
			CloudUpgradeLogger
					.info("---targetDirPathh不是一个文件夹,退出移动:" + targetDirPath);
			return false;
		}
		File[] bakDirs = sourceDir.listFiles();
		if (null != bakDirs && bakDirs.length > 0) {
			CloudUpgradeLogger
					.info("---开始迭代sourceDirPath:" + sourceDirPath + "下附和规则的文件夹进行移动");
			for (File bakDir : bakDirs) {
				// Only subdirectories whose name ends with prefix are moved; plain files and other
				// folders stay where they are.
				if (bakDir.isDirectory() && bakDir.getName().endsWith(prefix)) {
					CloudUpgradeLogger.info("--该文件夹需要被移动到指定路径下bakDir:"
							+ bakDir.getAbsolutePath());
					try {
						// The copy goes to a folder of the same name under targetDir. The source
						// is deleted only after copyDirectory returns without an IOException, so a
						// failed copy leaves the original in place and the loop moves on to the
						// next folder.
						FileUtils.copyDirectory(bakDir, new File(
								targetDir.getAbsoluteFile() + File.separator
										+ bakDir.getName()));

						CloudUpgradeLogger.info("--拷贝文件结束后,删除源文件");
						FileUtils.deleteDirectory(bakDir);
					} catch (IOException e) {
						e.printStackTrace();
						CloudUpgradeLogger.info("--移动文件夹出错");
					}
				}
			}
		}
		// True is returned once both directories were valid, whether or not each individual move
		// succeeded.
		return true;

	}

	/***
	 * 清理指定路径下,最后修改时间超过十天的文件夹
	 * 
	 * @param assignPath
	 * @param prefix
	 * @return
	 */
	public static boolean clearAssignDir(String assignPath, String prefix) {
		boolean result = true;
		// Cutoff in epoch milliseconds: 10*24*3600 = 864000 fits in an int, and multiplying by
		// 1000L widens it to long, giving 864,000,000 ms (ten days) before now.
		Long tenDaysTime = System.currentTimeMillis() - 10 * 24 * 3600
				* 1000L;
		File assignDir = new File(assignPath);

		try {
			if (null != assignDir && assignDir.isDirectory()) {
				CloudUpgradeLogger.info("--开始清理:" + assignPath
						+ "下超过十天的文件夹信息");
				File[] taskDirs = assignDir.listFiles();
				if (null != taskDirs && taskDirs.length > 0) {
					for (File dir : taskDirs) {
						if (!dir.isDirectory()) {
							continue;
						}
						// A folder counts as old when its lastModified is earlier than the cutoff;
						// folders touched within the last ten days are kept.
						if (tenDaysTime > dir.lastModified()) {
							// 文件夹后缀不为空,按照规则进行
							if (null != prefix && prefix.length() > 2) {
								// With a prefix longer than two characters, only old folders whose
								// name contains it anywhere are deleted; a null or shorter prefix
								// deletes every old folder.
								if (dir.getName().contains(prefix)) {
									FileUtils
											.deleteDirectory(dir);
									CloudUpgradeLogger
											.info("--开始清理:"
													+ assignPath
													+ "下超过十天的文件夹信息:"
													+ dir.getAbsolutePath());
								}
							} else {
								FileUtils
										.deleteDirectory(dir);
								CloudUpgradeLogger
										.info("--开始清理:"
												+ assignPath
												+ "下超过十天的文件夹信息:"
												+ dir.getAbsolutePath());
							}
						}

					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole scan, so folders after the failing one are not
			// examined, and the method reports false.
			e.printStackTrace();
			CloudUpgradeLogger.info("--删除文件夹信息异常:" + e.toString());
			result = false;
		}
		return result;

	}

	/**
	 * 清理指定文件夹下
	 * e-monitor/cloudversionupgrade/download下文件,保留十天内;
	 * 
	 * @return
	 */
	public static boolean cleabAssignFile(String assignFile, String prefix) {
		// 保留十天内的文件,时间以毫秒为单位
		boolean result = true;
		Long tenDaysTime = System.currentTimeMillis() - 10 * 24 * 3600
				* 1000L;
		try {
			File downloadDir = new File(assignFile);
			// 文件夹关不能是文件,文件夹不能为空,并且规则匹配
			if (null != downloadDir && downloadDir.isDirectory()) {
				CloudUpgradeLogger
						.info("开始清理 e-monitor/cloudversionupgrade/download下文件,保留十天内");
				File[] downloadFiles = downloadDir.listFiles();
				if (null != downloadFiles && downloadFiles.length > 0) {
					for (File file : downloadFiles) {
						// Only plain files are considered; subfolders of the directory are left
						// alone.
						if (file.isFile()) {
							// The age test runs first, so prefix is read only for old files. A
							// null prefix then makes endsWith throw, and the catch below turns
							// that into a false result.
							if (tenDaysTime > file.lastModified()
									&&file.getName().endsWith(prefix)) {
								CloudUpgradeLogger.info("--删除十天前的文件"
										+ file.getName());
								// The boolean from delete is not used, so the method's result
								// reflects only exceptions.
								file.delete();
							}
						}
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			CloudUpgradeLogger.info("----cleabAssignFile删除文件出错:" + e.toString());
			result = false;
		}
		return result;

	}

}
