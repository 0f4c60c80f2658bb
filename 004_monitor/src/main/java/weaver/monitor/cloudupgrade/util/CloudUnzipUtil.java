/*
 * Prepares upgrade packages on disk. cloudDecryptWes turns a .wes package into a sibling .zip
 * through the shared EncryUtil, and unzipCloudPackage unpacks that zip into a folder named after a
 * service. getZipPackUpgradeServer and filePublicSqlList then read the unpacked tree back, as
 * service names and as a flat file list. All methods are static and report problems through
 * CloudUpgradeLogger and boolean or null results rather than thrown exceptions.
 */
package weaver.monitor.cloudupgrade.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.cloudupgrade.mappertable.mapper.CloudMonitorRecordSet;
import weaver.monitor.upgrade.microup.FileManage;
import weaver.monitor.util.EncryUtil;
import weaver.monitor.util.ZipUtils;

public class CloudUnzipUtil {
	
	/**
	 * One EncryUtil instance is shared by every decryption call.
	 */
	private static EncryUtil encryUtil=new EncryUtil();
	/**
	 * Walks the tree depth first and appends every regular file to the caller's list. A path that
	 * is itself a file is added alone, an empty or unlistable directory adds nothing, and
	 * directories themselves are never added.
	 */
	public static void filePublicSqlList(String path, List<File> list) {
        CloudUpgradeLogger.info("path:"+path);
        File dirFile = new File(path);
        if(dirFile.isFile()){
            list.add(dirFile);
        }else{
            File[] files = dirFile.listFiles();
            if(null != files && files.length > 0){
                for (File fi : files) {
                    if(fi.isFile()){
                        list.add(fi);
                    } else {
                        filePublicSqlList(fi.getAbsolutePath(), list);
                    }
                }
            }
        }
    }
	
	/**
	 * 解密wes文件为同名zip包
	 * @param wesFileAbsPath
	 * @return
	 */
	public static boolean cloudDecryptWes(String wesFileAbsPath) {
		
		File wesFile=new File(wesFileAbsPath);
		if(!wesFile.exists()&&!wesFile.getName().endsWith(".wes")) {
			CloudUpgradeLogger.info("----传入的路径不是一个wes文件，检查wesFileAbsPath:"+wesFileAbsPath);
		}
		
		//解密后的zip包路径
		String decryptPath = wesFileAbsPath.replace(".wes", ".zip");
			try {
				// A leftover zip from an earlier run is deleted first so the result holds only
				// this decryption's output; a delete error goes to the catch and returns false.
				if((new File(decryptPath)).exists()) {
					FileManage.DeleteFile(decryptPath);
				}
				boolean decryptRes=encryUtil.decryptPackage(wesFileAbsPath, decryptPath);
				if(!decryptRes) {
					CloudUpgradeLogger.info("解密wes包失败:"+wesFileAbsPath);
				}
				return decryptRes;
			}catch(Exception e) {
				CloudUpgradeLogger.info("解密wes包失败:"+wesFileAbsPath);
				return false;
			}
	}
	
	public static boolean renameFile(String filePath) {
		File file=new File("D:\\云端升级开发\\cloudversionupgrade\\unziptemp\\TaskId111\\ecology\\weaver-wr-goal-service\\webapps\\ROOT\\WEB-INF\\classes\\sqlupgrade");
		file.renameTo(new File("D:\\云端升级开发\\cloudversionupgrade\\unziptemp\\TaskId111\\ecology\\weaver-wr-goal-service\\webapps\\ROOT\\WEB-INF\\classes\\data"));
		return false;
	}
	
	/**
	 * The FileFilter is used only for its side effect: it records each direct child name, files
	 * and folders alike, skipping names that contain "public" or "efront". For children web,
	 * public and efront-ui the result is {web}.
	 */
	public static Set<String> getZipPackUpgradeServer(String unzipFilePath) {
		File serviceParentDir=new File(unzipFilePath);
		Set<String> serverNameList=new HashSet<String>();
		serviceParentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
                if(pathname.getName().contains("public")||pathname.getName().contains("efront")) {
                	return false;
                }
                serverNameList.add(pathname.getName());
                return true;
			}
		});
		// An empty set, including the case of a missing directory, is reported as null, so callers
		// must check for null rather than emptiness.
		if(serverNameList.size()>0) {
			return serverNameList;
		}
		return null;
	}
	
	private static CloudMonitorRecordSet recordSet=new CloudMonitorRecordSet();
	
	public static Set<String> switchWarNmaeToServerName(Set<String> warNameSet) {
		for(String s:warNameSet) {
		}
		return null;
	}
	
	/**
	 * 将无密压缩包解压到unzipFilePath下的serverName目录
	 * @param zipFileAbsPath
	 * @param unzipFilePath
	 * @param serverName
	 * @return
	 */
	public static boolean unzipCloudPackage(String zipFileAbsPath,String unzipFilePath,String serverName) {
		File zipFile=new File(zipFileAbsPath);
		CloudUpgradeLogger.info("--unzipCloudPackage-"+zipFile.exists());
		// Only an existing file whose name ends in ".zip" is unpacked; anything else returns false
		// without touching the target folder.
		if(!zipFile.exists()||!zipFile.getName().endsWith(".zip")) {
			return false;
		}
		File unzipDir=new File(unzipFilePath);
		if(!unzipDir.exists()) {
			unzipDir.mkdirs();
		}
		CloudUpgradeLogger.info(":----111");
		//解压路径 + 服务名称  
		unzipFilePath+=File.separator+serverName;
		File serviceDir=new File(unzipFilePath);
		// An existing service directory is removed so files from an earlier unpack do not remain.
		// A delete error stops the unpack.
		if(serviceDir.exists()) {
			try {
				FileManage.DeleteFile(serviceDir.getAbsolutePath());
			} catch (IOException e) {
				return false;
			}
		}else {
			serviceDir.mkdirs();
		}
		try {
			CloudUpgradeLogger.info(":----2222");
			ZipUtils.unpack(zipFile, serviceDir);
			return true;
		}catch(Exception e) {
			CloudUpgradeLogger.info(":----3333");
			e.printStackTrace();
			return false;
		}
	}

}
