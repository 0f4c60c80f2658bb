/*
 * Builds MD5 fingerprints of deployed files for change monitoring. scannedMd5WebConf picks one of
 * two scans: for a path containing "gateway" it hashes the .jar files directly inside it, and
 * otherwise it walks path/webapps recursively, keeping files whose extension checkFileType
 * accepts. Every hit becomes a FileMonitorDetail holding the current hash, an empty previous hash
 * and the scan time, and is appended to a list the caller supplies.
 */
package weaver.monitor.robot.e10.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

import weaver.monitor.robot.core.monitor.common.TimeUtil;
import weaver.monitor.robot.e10.entity.FileMonitorDetail;

/**
 * ClassName: FileMonitorService
 * @Description: 文件监控
 */
public class FileMonitorService {
	
	/**
	 * Streams the file through DigestUtils and returns the hash as 32 lowercase hex characters.
	 * Try-with-resources closes the stream even when reading throws.
	 */
	public static String geneMd5(File file) throws IOException {
		try (FileInputStream inputStream = new FileInputStream(file)) {
			return DigestUtils.md5Hex(inputStream);
		}
	}

    public ArrayList<FileMonitorDetail> scannedMd5WebConf(String path) throws IOException {
		ArrayList<FileMonitorDetail> totalList = new ArrayList<FileMonitorDetail>();
		if(path.contains("gateway")){
			gateWayScannedFileMd5(path, totalList);
		}else{
			// webapps路径
			ArrayList<FileMonitorDetail> detailWebappsList = new ArrayList<FileMonitorDetail>();
			String webapp_md5Path = path + File.separator + "webapps";
			// When webapps does not exist, the scan is skipped and an empty list is returned.
			if((null != new File(webapp_md5Path)) && (new File(webapp_md5Path).exists())){
				scannedFilesMD5(webapp_md5Path, detailWebappsList);
			}
			totalList.addAll(detailWebappsList);
		}
		return totalList;
    }

	/**
	 * This scan is not recursive, so subdirectories of the gateway folder are ignored. An
	 * IOException from hashing any jar aborts the whole scan.
	 */
	public void gateWayScannedFileMd5(String path, List<FileMonitorDetail> listDetail) throws IOException{
		File gateWayDir = new File(path);
		if(gateWayDir.exists() && gateWayDir.isDirectory()){
			File[] listFile = gateWayDir.listFiles();
			if(null != listFile && listFile.length > 0){
				for(File file : listFile){
					if(null != file && file.isFile()){
						String fileName = file.getName();
						if(fileName.endsWith(".jar")){
							String md5Str = geneMd5(file);
							FileMonitorDetail detail = new FileMonitorDetail();
							detail.setNowFileMd5(md5Str);
							detail.setLastFileMd5("");
							detail.setNowCheckData(TimeUtil.getCurrentTimeString());
							detail.setFileName(file.getName());
							detail.setFilePath(file.getAbsolutePath());
							listDetail.add(detail);
						}
					}
				}
			}
		}
    }

	/**
	 * Accepts either a single file or a directory, and descends directories depth first, so the
	 * list holds files in the order listFiles returns them at each level. A path that does not
	 * exist adds nothing, because listFiles returns null.
	 */
	public void scannedFilesMD5(String path, List<FileMonitorDetail> listDetail) throws IOException {
		File dirNameFile = new File(path);
		if (dirNameFile.isFile()) {
			if (checkFileType(dirNameFile.getName())) {
				String md5Str = geneMd5(dirNameFile);
				FileMonitorDetail detail = new FileMonitorDetail();
				detail.setNowFileMd5(md5Str);
				detail.setLastFileMd5("");
				detail.setNowCheckData(TimeUtil.getCurrentTimeString());
				detail.setFileName(dirNameFile.getName());
				detail.setFilePath(dirNameFile.getAbsolutePath());
				listDetail.add(detail);
			}
		} else {
			File[] files = dirNameFile.listFiles();
			if(null != files && files.length > 0){
				for (File file : files) {
					if (file.isFile()) {
						if (checkFileType(file.getName())) {
							String md5Str = geneMd5(file);
							FileMonitorDetail detail = new FileMonitorDetail();
							detail.setNowFileMd5(md5Str);
							detail.setLastFileMd5("");
							detail.setNowCheckData(TimeUtil.getCurrentTimeString());
							detail.setFileName(file.getName());
							detail.setFilePath(file.getAbsolutePath());
							listDetail.add(detail);
						}
					}else {
						scannedFilesMD5(file.getAbsolutePath(), listDetail);
					}
				}
			}
		}
	}

	

	/**
	 * Matching is by suffix and is case-sensitive, so App.JS or a .json file is not accepted.
	 */
	public boolean checkFileType(String fileName) {
		if (fileName.endsWith(".class") || fileName.endsWith(".properties") || fileName.endsWith(".xml") || fileName.endsWith(".yml") || fileName.endsWith(".jar")
				|| fileName.endsWith(".jsp") || fileName.endsWith(".js")) {
			return true;
		}

		return false;
	}

}
