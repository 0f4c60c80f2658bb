/*
 * Stores uploaded update packages under the robot root's package folder and reports the highest
 * version among the file names in conf/version. An upload is accepted only when its name matches
 * the update-package pattern and resolves inside the package folder.
 */
package weaver.monitor.robot.core.service.impl;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import cn.hutool.core.comparator.VersionComparator;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.service.RobotService;

@Service
public class RobotServiceImpl implements RobotService {

	/**
	 * Read once, when the service instance is built; getVersion shadows it with a different root
	 * held in a local variable.
	 */
	String robotRootPath = HelperRobot.getInstance().getRobotRootPath();

	@Override
	public String updatePackage(HttpServletRequest request) {

		//接收上传文件
		MultipartFile file=(MultipartFile)request.getAttribute("file");
		String fileName = file.getOriginalFilename();
		String packagePath = null;
		// An empty upload is rejected before any path or folder is touched.
		if(file.isEmpty()){
			return "上传失败,文件为空";
		}
		packagePath = robotRootPath + "/package/";       //升级包目录
		if(fileName.contains("e-monitor-robot-update") && fileName.endsWith(".zip")){
			// A name like e-monitor-robot-update-1.zip passes the name test, but so would one
			// carrying ../ segments; the canonical check below rejects any target that lands
			// outside the package folder.
			File dest = new File(packagePath + fileName);
			if(!isInsideDir(new File(packagePath), dest)){
				return "上传文件名有误必须为：e-monitor-robot-updateXXX.zip";
			}
			if(!dest.getParentFile().exists()){
				dest.getParentFile().mkdirs();
			}
			try {
				file.transferTo(dest);
				return "上传成功";
			} catch (Exception e) {
				return "上传失败";
			}
		}else{
			return "上传文件名有误必须为：e-monitor-robot-updateXXX.zip";
		}
	}

	@Override
	public String getVersion() {
		// Versions are read from the resin home's conf/version folder, not from the robot root in
		// the field.
		String robotRootPath = HelperRobot.getInstance().getRobotResinHome();
		String maxFileName = "";
		String dirPath = robotRootPath + "/conf/version";
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		if (files == null) {
			return maxFileName;
		}
		for (File file : files) {
			if (file.isFile()) {
				String fileName = file.getName();
				// Folders are skipped; maxFileName starts empty and becomes each file name that
				// hutool's VersionComparator ranks higher, so a missing or empty folder yields an
				// empty string.
				if(compareVersion(fileName, maxFileName)>0){
					maxFileName = fileName;
				}
			}
		}
		return maxFileName;
	}

	private static boolean isInsideDir(File dir, File target) {
		try {
			// The trailing separator stops a sibling folder such as package2 from passing as
			// inside package; any IOException counts as outside.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	private static int compareVersion(String version1, String version2) {
		return VersionComparator.INSTANCE.compare(version1, version2);
	}
}
