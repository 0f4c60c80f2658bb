/*
 * Keeps a rolling history of each front-end module's packetversion.json and moves static js/css
 * files that none of the kept snapshots list into a deletion folder, which is purged by age.
 * doUpgrade picks one module or every subdirectory of workDir and hands each to doUpgradeByModule,
 * which skips modules not using hashed multi-version file names. The steps then run in a fixed
 * order: snapshot the manifest, move surplus snapshots out, collect paths from the kept snapshots,
 * move unlisted files out, and delete old files from the deletion folder. Files are moved rather
 * than deleted, and each move resets the file's modified time so the retention clock starts at the
 * move.
 */
package weaver.monitor.rule.base.frontend.biz;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.DelegateFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;

import weaver.monitor.rule.base.frontend.constant.Constant;
import weaver.monitor.rule.base.frontend.entity.E10FrontFile;
import weaver.monitor.rule.base.frontend.entity.E10FrontPacketVersion;
import weaver.monitor.rule.base.frontend.util.FrontLogUtil;
import weaver.monitor.rule.base.frontend.util.StringUtil;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.StringUtils;

/**
 * 文件版本管理业务类：<br/>
 * 
 * 	<1> 每次升级复制1份packetversion.json文件到版本管理目录；<br/>
 *  <2> 默认保留最近10次升级的packetversion.json文件；<br/>
 *  <3> packetversion.json中对应的文件保留，其它移到删除文件目录（不直接删除）；<br/>
 *  <4> 删除文件目录中最后修改时间早于保留天数（默认30天）的文件删除掉<br/>
 *  
 * @ClassName: E10FrontFileVManageBiz
 *
 */
public class E10FrontFileVManageBiz {

	/**
	 * 管理的目录
	 */
	private final String workDir;
	
	/**
	 * 管理的文件版本数量（保留），默认保留10个
	 */
	private int fileVersionCount = 10;
	
	/**
	 * 历史文件（过期文件，已替换文件）保存天数，默认30天
	 */
	private int historyFileRetentionDay = 30;
	
	
	/**
	 * workDir is stored as an absolute path because later steps strip or replace it inside
	 * absolute file paths; zero or negative counts keep the defaults of 10 versions and 30 days.
	 */
	public E10FrontFileVManageBiz(String workDir, int fileVersionCount, int historyFileRetentionDay) {
		File workDirFile = new File(workDir);
		if (workDirFile.exists()) {
			this.workDir = workDirFile.getAbsolutePath();
		} else {
			throw new IllegalArgumentException("【" + workDir + "】对应路径不存在");
		}
		if (fileVersionCount > 0) {
			this.fileVersionCount = fileVersionCount;
		}
		if (historyFileRetentionDay > 0) {
			this.historyFileRetentionDay = historyFileRetentionDay;
		}
	}
	
	
	public void doUpgrade(String moduleName) {

		FrontLogUtil.info("【E10FrontFileVManageBiz】文件版本管理升级开始, workDir【" + workDir 
				+ "】, moduleName【" + moduleName + "】, fileVersionCount【" + fileVersionCount 
				+ "】, historyFileRetentionDay【" + historyFileRetentionDay +"】");
		
	    // 计算出需要管理的目录列表
	    File parentFile = new File(workDir);
	    
	    // An empty module name means every direct subdirectory of workDir is treated as a module.
	    if (StringUtils.isEmpty(moduleName)) {
	    	File[] moduleFiles = parentFile.listFiles(File::isDirectory);
	    	if (moduleFiles != null) {
	    		for (File file : moduleFiles) {
	    			String moduleKey = file.getName();
	    			doUpgradeByModule(moduleKey);
	    		}
	    	}
	    } else {
	    	doUpgradeByModule(moduleName);
	    }
	    
	    FrontLogUtil.info("【E10FrontFileVManageBiz】文件版本管理升级完成");
	}
	

	private void doUpgradeByModule(String moduleKey) {
		
		// This folder is skipped and never managed as a module.
		if (".frontUpgrade".equals(moduleKey)) {
			return;
		}
		String modulePath = workDir + File.separator + moduleKey;
		FrontLogUtil.info("【E10FrontFileVManageBiz】开始处理模块【" + moduleKey + "】, 目录【" + modulePath + "】");
		// 查询packetversion文件数量
		List<E10FrontPacketVersion> packetVersions = listPacketFiles(moduleKey);
		// No snapshot folder or no readable snapshot means the feature has never run for this
		// module, so it must first be shown to use hashed file names.
		if (packetVersions == null || packetVersions.size() == 0) { // 说明是第1次使用该特性
			File moduleDir = new File(modulePath);
			JSONObject moduleLibFileVersion = ModuleLibVersionBiz.getModuleLibFileVersion(moduleDir);
			if (moduleLibFileVersion == null) {
				FrontLogUtil.info("【E10FrontFileVManageBiz】moduleLibFileVersion为空，该模块【" + moduleKey + "】无需升级");
				return;
			}
			for (String libFilePath : moduleLibFileVersion.keySet()) {
				// Group 1 is eight letters or digits between "_" and ".", e.g. "main_ab12cd34.js"
				// gives "ab12cd34"; one key without such a hash is enough to leave the whole
				// module unmanaged.
				String match = StringUtil.getMatch(libFilePath, "_([a-zA-Z0-9]{8})\\.", 1);
				if (match == null) {
					FrontLogUtil.info("【E10FrontFileVManageBiz】当前模块【" + moduleKey + "】未启用多版本升级，无需做文件版本管理");
					return;
				}
			}
		}
		
		// 1.每次升级保存本次版本信息
		savePacketVersionAndDeleteOldVersionFiles(moduleKey);
	}
	

	private void savePacketVersionAndDeleteOldVersionFiles(String moduleKey) {
		
		// The live manifest sits in the module root; without it nothing is snapshotted or cleaned.
		File packetVersionFile = new File(workDir + File.separator + moduleKey + File.separator + "packetversion.json");
		if (!packetVersionFile.exists()) {
			FrontLogUtil.info("【E10FrontFileVManageBiz】文件【" + packetVersionFile.getAbsolutePath() + "】不存在");
			return;
		}
		
		// 每次升级保存本次版本信息。如果文件内容和最近一次的一样，则不落盘
		if (!copyPacketVersionFile(moduleKey)) {
			return;
		}
		List<E10FrontPacketVersion> packetVersions = listPacketFiles(moduleKey);
		// The list is newest first and already holds the new snapshot. With the default of 10,
		// nine snapshots stop here, while ten go on with an empty surplus list so unlisted files
		// are still cleaned.
		if (packetVersions.size() < fileVersionCount) {
			return;
		}
		
		// 2.删除多余版本管理packetversion_yyyyMMddHHmmss.json; 删除disk文件
		deletePacketVersionDiskFiles(packetVersions.subList(fileVersionCount, packetVersions.size()));
		
    	// A set removes paths shared by several kept snapshots; the union of the kept snapshots'
    	// keys is the set of files to keep.
    	Set<String> packetPathList = new LinkedHashSet<>();
		List<E10FrontPacketVersion> remainPacketFiles = packetVersions.subList(0, fileVersionCount);
		for (E10FrontPacketVersion pv : remainPacketFiles) {
			try {
				// A snapshot that fails to parse contributes no paths, so files listed only in it
				// are treated as unlisted.
				Map<String, Object> map = JSONObject.parseObject(pv.getPacketVersion(), Map.class);
				packetPathList.addAll(map.keySet());
			} catch (Exception e) {
				FrontLogUtil.error("【E10FrontFileVManageBiz】packetVersion转换为map出现异常", e);
			}
		}
		
		// 3.剩下的packetversion文件，找到内容中对应的文件保留，其它清理掉
		List<E10FrontFile> e10FrontFiles = listFrontFiles(moduleKey);
		List<E10FrontFile> deleteFiles = new ArrayList<>();
		List<String> specialSuffixList = Arrays.asList(".map", ".LICENSE.txt");
		for (E10FrontFile frontFile : e10FrontFiles) {
			
			// Turns an absolute path into one relative to workDir, e.g.
			// workDir/m/static/js/a_ab12cd34.js.map becomes m/static/js/a_ab12cd34.js after the
			// suffix strip below.
			String filePath = frontFile.getFilePath().replace(workDir + File.separator, "");
			// Source maps and license files have no manifest entry of their own, so they follow
			// the file they belong to; only the first matching suffix is removed.
			for (String specialSuffix : specialSuffixList) {
				if (filePath.endsWith(specialSuffix)) {
					filePath = filePath.substring(0, filePath.length() - specialSuffix.length());
					break;
				}
			}
			// The key is built in the manifest's form, "/build/" plus the relative path with
			// forward slashes, so the same comparison works on any OS separator.
			String packetPath = "/build/" + filePath.replace(File.separator, "/");
			if (!packetPathList.contains(packetPath)) {
				deleteFiles.add(frontFile);
			}
		}
		deleteFrontDiskFiles(deleteFiles);
		
		// 4.清理历史数据
		clearModuleHistoryData(moduleKey);
	}
	
	
	private boolean copyPacketVersionFile(String moduleKey) {

		File packetVersionFile = new File(workDir + File.separator + moduleKey + File.separator + "packetversion.json");
		List<E10FrontPacketVersion> packetVersions = listPacketFiles(moduleKey);
		if (packetVersions != null && packetVersions.size() > 0) {
			E10FrontPacketVersion latestUpgradePacketVersion = packetVersions.get(0);
			File latestUpgradeFile = new File(latestUpgradePacketVersion.getFilePath());
			// 对比文件是否一样
			try {
				// Contents are compared as UTF-8 text; if reading fails the error is logged and a
				// new snapshot is still made.
				String latestUpgradeFileContent = FileUtils.readFileToString(latestUpgradeFile, "UTF-8");
				String packetVersionFileContent = FileUtils.readFileToString(packetVersionFile, "UTF-8");
				if (latestUpgradeFileContent.equals(packetVersionFileContent)) {
					FrontLogUtil.info("【E10FrontFileVManageBiz】本次升级文件【" + packetVersionFile.getAbsolutePath() 
					+ "】和上一次升级文件【" + latestUpgradeFile.getAbsolutePath() + "】内容一致，本次升级无需版本管理！");
					return false;
				}
			} catch (Exception e) {
				FrontLogUtil.error("【E10FrontFileVManageBiz】文件对比失败", e);
			}
		}
		String targetVersionPath = workDir + File.separator + Constant.packetVersionFiles + File.separator + moduleKey + File.separator;
		// The name carries a timestamp to the second, so two copies in the same second share a
		// name.
		String targetVersionName = "packetversion_" + DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss") + ".json";
		File targetFile = new File(targetVersionPath + File.separator + targetVersionName);
		try {
			FileUtils.copyFile(packetVersionFile, targetFile);
			// The copy gets the current time so listPacketFiles, which sorts by modified time,
			// puts it first.
			targetFile.setLastModified(System.currentTimeMillis());
			FrontLogUtil.info("【E10FrontFileVManageBiz】复制文件【" + packetVersionFile.getAbsolutePath() 
				+ "】到【" + targetFile.getAbsolutePath() + "】");
			return true;
		} catch (Exception e) {
			String msg = "【E10FrontFileVManageBiz】复制文件【" + packetVersionFile.getAbsolutePath() 
			+ "】到【" + targetFile.getAbsolutePath() + "】时出现异常";
			FrontLogUtil.error(msg, e);
			// A failed copy aborts this module's run instead of cleaning against an outdated
			// snapshot list.
			throw new RuntimeException(msg, e);
		}
	}
	
	
	private List<E10FrontFile> listFrontFiles(String module) {
		// Only files whose absolute path contains a static/js or static/css segment are
		// candidates; the directory filter makes the listing recursive.
		String jsPath = File.separator + "static" + File.separator + "js" + File.separator;
		String cssPath = File.separator + "static" + File.separator + "css" + File.separator;
		DelegateFileFilter delegateFileFilter = new DelegateFileFilter(file -> file.isFile() 
				&& (file.getAbsolutePath().contains(jsPath) || file.getAbsolutePath().contains(cssPath)));
		Collection<File> listFiles = FileUtils.listFiles(new File(workDir + File.separator + module), 
				delegateFileFilter, DirectoryFileFilter.INSTANCE);
		return listFiles.stream().map(f -> buildFrontFileBean(f, module)).collect(Collectors.toList());
	}
	
	
	private List<E10FrontPacketVersion> listPacketFiles(String moduleKey) {
		
		String moduleFolder = workDir + File.separator + Constant.packetVersionFiles + File.separator + moduleKey;
		File moduleFolderFile = new File(moduleFolder);
		// Returns null rather than an empty list when the module has no snapshot folder yet;
		// callers check for both.
		if (!moduleFolderFile.exists()) {
			return null;
		}
		
		DelegateFileFilter delegateFileFilter = new DelegateFileFilter(file -> file.isFile() 
				&& file.getName().endsWith(".json"));
		Collection<File> listFiles = FileUtils.listFiles(moduleFolderFile, 
				delegateFileFilter, DirectoryFileFilter.INSTANCE);
		// Unreadable or empty files become null and are dropped; the rest are sorted newest first,
		// so index 0 is the latest snapshot.
		return listFiles.stream().map(f -> buildPacketVersionBean(f, moduleKey))
				.filter(Objects::nonNull).sorted(Comparator.comparing(E10FrontPacketVersion::getLastModified).reversed())
				.collect(Collectors.toList());
	}

	
	/**
	 * 删除文件，从业务目录移动至删除文件命名规范目录下
	 * 
	 * @param deleteFiles
	 */
	private void deleteFrontDiskFiles(List<E10FrontFile> deleteFiles) {
		String deleteWorkDir = workDir + File.separator + Constant.deleteFileFolder;

		for (E10FrontFile deleteFile : deleteFiles) {
			String filePath = deleteFile.getFilePath();
			// Replacing workDir mirrors the file's relative path under the deletion folder, e.g.
			// workDir/m/static/js/a.js moves to workDir/<deletion folder>/m/static/js/a.js.
			deleteFile(filePath, filePath.replace(workDir, deleteWorkDir));
		}
	}

	
	/**
	 * 删除文件，从packetversion文件管理目录移动至删除文件命名规范目录下
	 * 
	 * @param deleteFiles
	 */
	private void deletePacketVersionDiskFiles(List<E10FrontPacketVersion> deleteFiles) {
		String deleteWorkDir = workDir + File.separator + Constant.deleteFileFolder;

		for (E10FrontPacketVersion deleteFile : deleteFiles) {
			String filePath = deleteFile.getFilePath();
			// The snapshot folder prefix is swapped for the deletion folder, so surplus snapshots
			// land under the same module subfolder that clearModuleHistoryData purges.
			String targetPath = filePath.replace(workDir + File.separator + Constant.packetVersionFiles, deleteWorkDir);
			deleteFile(filePath, targetPath);
		}
	}
	
	
	/**
	 * 删除文件，从业务目录移动至删除文件命名规范目录下
	 * 
	 * @param deleteSourcePath
	 * @param deleteTargetPath
	 */
	private void deleteFile(String deleteSourcePath, String deleteTargetPath) {
		try {
			File sourceFile = new File(deleteSourcePath);
			// Touching the source before moving restarts its age, so a moved file is kept for the
			// full retention period even if it was last built long ago.
			sourceFile.setLastModified(System.currentTimeMillis());
			File targetFile = new File(deleteTargetPath);
			// An existing target is renamed with a timestamp and ".bak" so the earlier moved copy
			// is kept; if the rename fails the move below may fail and is only logged.
			if (targetFile.exists()) { // 目标文件已存在，修改老文件名
				String bakTargetFilePath = targetFile.getAbsolutePath() + "_"
						+ DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss") + ".bak";
				if (targetFile.renameTo(new File(bakTargetFilePath))) {
			           FrontLogUtil.info("【E10FrontFileVManageBiz】目标文件已存在，目标文件名由【" + deleteTargetPath + "】改为【" + bakTargetFilePath + "】");
			     }
			}
			FileUtils.moveFile(sourceFile, targetFile);
			FrontLogUtil.info("【E10FrontFileVManageBiz】移动文件【" + deleteSourcePath + "】到【" + deleteTargetPath + "】");
		} catch (IOException e) {
			// An IOException is logged and the loop in the caller continues with the next file.
			e.printStackTrace();
			FrontLogUtil.error("【E10FrontFileVManageBiz】移动文件报错: ", e);
		}
	}
	
	
	private void clearModuleHistoryData(String moduleKey) {
		// Files in the deletion folder whose modified time is at or before this cutoff are
		// removed.
		Date fileRententionDate = weaver.monitor.rule.base.frontend.util.DateUtil.getBeforeDate(historyFileRetentionDay);
		FrontLogUtil.info("【E10FrontFileVManageBiz】fileRententionDate: " 
				+ DateUtil.formateDate(fileRententionDate.getTime(), "yyyy-MM-dd HH:mm:ss"));
		File deleteModuleDir = new File(workDir + File.separator + Constant.deleteFileFolder + File.separator + moduleKey);
		if (deleteModuleDir.exists()) {
			try {
				// AgeFileFilter with acceptOlder true accepts files not newer than the cutoff;
				// directories are only walked, never deleted.
				Collection<File> deleteFiles = FileUtils.listFiles(deleteModuleDir,
						new AgeFileFilter(fileRententionDate, true) , DirectoryFileFilter.INSTANCE);
				for (File file : deleteFiles) {
					long lastModified = file.lastModified();
					// A failed delete is silently left for a later run.
					if (file.delete()) {
						FrontLogUtil.info("【E10FrontFileVManageBiz】已删除历史文件，路径【" + file.getAbsolutePath() + "】【" 
					       + DateUtil.formateDate(lastModified, "yyyy-MM-dd HH:mm:ss") + "】");
					}
				} 
			} catch (Exception e) {
				FrontLogUtil.error("【E10FrontFileVManageBiz】clearHistoryData出现异常", e);
			}
		}
	}
	
	
	private E10FrontPacketVersion buildPacketVersionBean(File packetVersionFile, String module) {
		if (!packetVersionFile.exists()) {
			FrontLogUtil.info("【E10FrontFileVManageBiz】模块【" + packetVersionFile.getAbsolutePath() + "】文件不存在");
			return null;
		}
		try {
			String fileToString = FileUtils.readFileToString(packetVersionFile, "UTF-8");
			// An empty file yields null, which listPacketFiles filters out, so it never counts as
			// a version.
			if (fileToString != null && fileToString.length() > 0) {
				E10FrontPacketVersion packetVersion = new E10FrontPacketVersion();
				packetVersion.setPacketVersion(fileToString);
				// The file's modified time is the sort key that decides which snapshots are newest
				// and kept.
				packetVersion.setLastModified(new Timestamp(packetVersionFile.lastModified()));
				packetVersion.setModule(module);
				packetVersion.setFilePath(packetVersionFile.getAbsolutePath());
				return packetVersion;
			}
		} catch (Exception e) {
			FrontLogUtil.error("【E10FrontFileVManageBiz】文件读取异常", e);
		}
		return null;
	}
	

	private E10FrontFile buildFrontFileBean(File file, String module) {
		E10FrontFile e10FrontFile = new E10FrontFile();
		e10FrontFile.setFilePath(file.getAbsolutePath());
		e10FrontFile.setLastModified(new Timestamp(file.lastModified()));
		e10FrontFile.setModule(module);
		return e10FrontFile;
	}
	
}
