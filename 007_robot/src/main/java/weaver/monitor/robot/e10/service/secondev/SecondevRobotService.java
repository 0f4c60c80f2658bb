/*
 * Manages a monitoring robot's handling of secondary-development files on application servers. It
 * starts and stops a file watcher on a shared directory, and it moves staged jars and dubbo XML
 * files into a server's webapps/ROOT/WEB-INF before a restart, backing up what it replaces. It
 * also reports file metadata and pending-delete lists, builds lib.zip and classes.zip exports, and
 * prunes timestamped backup folders. Each call rebuilds its paths from MonitroConfig's resinHome,
 * HelperRobot's robot home and SecondevPathConst directory names, so the static logger is the only
 * state the methods share. Most public methods catch their own exceptions and report the outcome
 * through SecondevUtil.success or fail rather than throwing.
 */
package weaver.monitor.robot.e10.service.secondev;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilShell;

public class SecondevRobotService{

	/**
	 * One logger instance obtained from SecondevLogger, shared by the instance methods and the
	 * static helpers.
	 */
	private static SecondevLogger logger = SecondevLogger.getInstance();
    /**
     *
     * 启动文件监听
     */
    public JSONObject startFileMonitor(String sharePath, String serverId,String serverName,String ip) {

        try{
            // The native libraries are copied before the arguments are checked, so a copy failure
            // returns its own error even when sharePath is empty.
            boolean copyFlag = copyJNotifyDllLib();
            if(!copyFlag){
                logger.info(">>>>copyJNotifyDllLib "+copyFlag);
                return SecondevUtil.fail("拷贝类库失败");
            }
            logger.info(">>>>startFileMonitor : " + sharePath + " serverId : " + serverId + " serverName : " + serverName);
            if(StringUtils.isEmpty(sharePath)){
                return SecondevUtil.fail("startRobotFileMonitor参数异常");
            }
            // A missing share directory is created before the watch is registered, so the watcher
            // always gets an existing path unless mkdirs fails.
            File file = new File(sharePath);
            if(!file.exists()){
                file.mkdirs();
            }
			// Registration is delegated entirely to SecondevRobotFileNotifyService; any exception
			// it throws is turned into a fail result below.
			SecondevRobotFileNotifyService.addWatchMethod(sharePath,serverId,serverName,ip);
		}catch (Exception e){
			logger.info(">>>>>SecondevRobotService startFileMonitor " + e.getMessage());
			e.printStackTrace();
			return SecondevUtil.fail("startRobotFileMonitor异常");
		}
        return SecondevUtil.success("");
    }


    /**
     * Puts jnotify.dll and jnotify_64bit.dll into the robot's jdk/bin directory, taking them from
     * the robot's app/WEB-INF/lib. Each file is copied only when it is absent from jdk/bin and
     * present in lib. The method returns true whenever no exception occurs, including when a
     * source file is missing and nothing is copied. It returns false only from the catch block.
     */
    public static boolean copyJNotifyDllLib(){
        try{
            String jdkPath = HelperRobot.getInstance().getRobotResinHome() +
                    File.separator + "jdk" + File.separator +"bin";
            String JNotifyDll = HelperRobot.getInstance().getRobotResinHome() +
                    File.separator + "app" + File.separator +"WEB-INF" + File.separator + "lib"+ File.separator + "jnotify.dll";
            String JNotify64Dll = HelperRobot.getInstance().getRobotResinHome() +
                    File.separator + "app" + File.separator +"WEB-INF" + File.separator + "lib"+ File.separator + "jnotify_64bit.dll";
            String jdk_dllPath = jdkPath + File.separator + "jnotify.dll";
            String jdk_64bit_dllPath = jdkPath + File.separator + "jnotify_64bit.dll";
            if(!new File(jdk_dllPath).exists()){
                logger.info(jdk_dllPath + "文件类库不存在");
                if(new File(JNotifyDll).exists()){
                    // The copy runs as a shell cp command through UtilShell rather than a Java
                    // file copy. The target is the bin directory, so cp keeps the original file
                    // name.
                    String copyFileShell = " cp "+JNotifyDll+" "+jdkPath;
                    logger.info("开始拷贝:"+copyFileShell);
                    UtilShell.doLinuxShellByJava(copyFileShell);
                }
            }else{
                logger.info(jdk_dllPath + "文件类库已存在");
            }
            if(!new File(jdk_64bit_dllPath).exists()){
                logger.info(jdk_64bit_dllPath + "文件类库不存在");
                if(new File(JNotify64Dll).exists()){
                    String copyFileShell = " cp "+JNotify64Dll+" "+jdkPath;
                    logger.info("开始拷贝:"+copyFileShell);
                    UtilShell.doLinuxShellByJava(copyFileShell);
                }
            }else{
                logger.info(jdk_64bit_dllPath + "文件类库已存在");
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     *
     * 关闭文件监听
     */
    public JSONObject closeFileMonitor() {

        try{
            // Stopping is delegated to SecondevRobotFileNotifyService.closeJNotify; an exception
            // there becomes a fail result, otherwise an empty success is returned.
            SecondevRobotFileNotifyService.closeJNotify();
        }catch (Exception e){
            logger.info(">>>>>SecondevRobotService closeFileMonitor " + e.getMessage());
            e.printStackTrace();
            return SecondevUtil.fail("closeRobotFileMonitor异常");
        }
        return SecondevUtil.success("");
    }

    /**
     *
     * 删除二开文件
     */
    public JSONObject removeSecondevFile(List<String> list){

        try {
            // Paths that do not exist are skipped. The first exception stops the loop and returns
            // fail, and files already deleted before it stay deleted.
            for (String filePath : list){
                File file = new File(filePath);
                if(file.exists()){
                    // Hutool's FileUtil.del also removes directories recursively, so a directory
                    // path in the list is deleted with its contents.
                    FileUtil.del(file);
                }
            }
        }catch (Exception e){
            logger.info(">>>>>SecondevRobotService removeSecondevFile " + e.getMessage());
            e.printStackTrace();
            return SecondevUtil.fail("removeSecondevFile");
        }
        return SecondevUtil.success("");
    }

    /**
     * 处理以“_”开头的jar包
     */
    public JSONObject historyJarHander(String inastallPath,String serverName){
        // Unlike operateFileBeforeRestart, this path puts serverName between the install path and
        // webapps. For example, /opt/inst and srv1 give /opt/inst/srv1/webapps/ROOT/WEB-INF/lib.
        String libPath = inastallPath+ File.separator + serverName + File.separator + "webapps" +
                File.separator + "ROOT"+ File.separator +"WEB-INF"+ File.separator +"lib";
        return historyLibHander(libPath,serverName);
    }
    /**
     * Applies staged robot files to a server's live WEB-INF before a restart. Step one: each live
     * jar that a staged jar would overwrite is backed up, then every staged jar is copied into
     * lib. Step two: each jar named in delFileList is moved out of lib into the same backup
     * folder. Step three: staged *-secondev-dubbo.xml files are copied into classes. Finally, the
     * staged lib directory is emptied in every case, including on failure.
     */
    public JSONObject operateFileBeforeRestart(String inastallPath,String serverName,List<String> delFileList,String dirName,String monitorDri){
        String robotJars = MonitroConfig.init().resinHome+ File.separator + SecondevPathConst.robotBackDir + File.separator + serverName+ File.separator + "WEB-INF"+ File.separator + "lib";
        String oriXmlPaths = MonitroConfig.init().resinHome+ File.separator + SecondevPathConst.robotBackDir + File.separator + serverName+ File.separator + "WEB-INF"+ File.separator + "classes";
        // monitorDri is joined to the backup directory name with no separator in between, so it
        // must already end with one for the path to fall under it.
        String robotJar = monitorDri + SecondevPathConst.robotBackDir + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
        String oriXmlPath = monitorDri + SecondevPathConst.robotBackDir + File.separator + serverName + File.separator + "WEB-INF"+ File.separator + "classes";
        try{

            logger.info(">>>>>>operateFileBeforeRestart "+robotJar);
            logger.info(">>>>>>operateFileBeforeRestart "+robotJars);
            logger.info(">>>>>delFileList " + JSONObject.toJSONString(delFileList));
            String libPath = inastallPath+ File.separator +"webapps"+File.separator+"ROOT"+File.separator +"WEB-INF"+ File.separator +"lib";
            String xmlPath = inastallPath+ File.separator +"webapps"+File.separator+"ROOT"+File.separator +"WEB-INF"+ File.separator +"classes";
            // Backups go to resinHome/secDevDelBackDir/serverName/WEB-INF/lib/dirName. dirClean
            // later parses these folder names as yyyyMMddHHmmss timestamps.
            String jarDelBackPath = MonitroConfig.init().resinHome + File.separator +  SecondevPathConst.secDevDelBackDir + File.separator+serverName+ File.separator + "WEB-INF"+ File.separator + "lib"+File.separator+dirName;
            File robotJarDir = new File(robotJar);

            if(robotJarDir.exists()){
                // The live copy is saved before copyFilesFromDirectory overwrites it, so a
                // replaced jar can be recovered from the dirName backup.
                for (File file: robotJarDir.listFiles()){
                    File libJar = new File(libPath+File.separator+file.getName());
                    if(libJar.exists()){
                        SecondevUtil.copyFileToDirectory(libJar.getAbsolutePath(),jarDelBackPath);
                    }
                };
                SecondevUtil.copyFilesFromDirectory(robotJar,libPath);
            }

            logger.info(">>>>> libPath"+libPath+"   "+jarDelBackPath);
            for (String jarName : delFileList){
                File jarFile = new File(libPath + File.separator + jarName);
                if(!jarFile.exists()) {
                    continue;
                }
                // Canonical paths stop entries such as "../other.jar" or symlinks from moving
                // files outside lib. Those entries are logged and skipped.
                if(!isWithinDirectory(libPath, jarFile)) {
                    logger.info(">>>>>>文件不在lib目录下 " + jarName);
                    continue;
                }
                boolean moveFlag = SecondevUtil.moveFileToDirectory(jarFile.getAbsolutePath(),jarDelBackPath);
                // A failed move aborts the rest of the list and skips the XML step. The finally
                // block still empties the staged jars.
                if(!moveFlag){
                    logger.info(">>>>>>移除需要删除的文件异常 "+jarFile.getAbsolutePath());
                    return SecondevUtil.fail("移除需要删除的文件异常");
                }
            }
            //获取配置文件
            File file = new File(oriXmlPath);
            if(file.exists()) {
            	File[] files = file.listFiles();
            	for(File f:files) {
            		if(f.isFile()) {
            			// Only top-level regular files ending in -secondev-dubbo.xml are copied;
            			// subdirectories and other files in the staged classes folder are left
            			// alone.
            			if(f.getName().endsWith("-secondev-dubbo.xml")) {
            				SecondevUtil.copyFileToDirectory(f.getAbsolutePath(), xmlPath);
            			}
            		}
            	}
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.info(">>>operateFileBeforeRestart fail");
            return SecondevUtil.fail(e.getMessage());
        }finally {
            if(new File(robotJar).exists()){
                // FileUtil.clean empties the staged lib directory but keeps the directory itself,
                // so the next run starts with no leftover staged jars.
                FileUtil.clean(robotJar);
            }
        }
        return SecondevUtil.success("success");
    }

    /**
     * Collects the absolute paths of lib entries whose names start with "_". The result is always
     * a success: a missing directory yields an empty list, and an exception returns whatever was
     * gathered before it.
     */
    public JSONObject historyLibHander(String libPath,String serverName){
        List<String> list = new ArrayList<>();
        try{
            File libFile = new File(libPath);
            if(libFile.exists() && libFile.isDirectory()){
                for (File file : libFile.listFiles()){
                    if(file.getName().startsWith("_")){
                        list.add(file.getAbsolutePath());
                    }
                }
            }
        }catch (Exception e){
            logger.info("historyLibHander 处理异常");
            e.printStackTrace();
        }
        return SecondevUtil.success(list);
    }
    /**
     *
     * 获取二开目录下文件信息
     */
    public JSONObject getSecondevFileInfos(String sharePath,String ip,String serverName){
        // Keys are absolute file paths, so each file appears once in the returned map.
        Map<String,JSONObject> map = new HashMap<>();
        getFileInfos(sharePath,ip,map,serverName);
        return SecondevUtil.success(map);
    }

    public JSONObject getSecondevDelInfo(String sharePath){
        Map<String,Long> map = new HashMap<>();
        getDelFileInfo(sharePath,map);
        return SecondevUtil.success(map);
    }

    /**
     * 递归遍历文件夹获取文件路径
     */
    public void getFileInfos(String path,String ip,Map<String,JSONObject> map,String serverName){
        File file = new File(path);
        File[] files = file.listFiles();
        for(File f: files){
            if(f.isDirectory()){
                getFileInfos(f.getAbsolutePath(),ip,map,serverName);
            }else {
                String filePath = f.getAbsolutePath();
                // Hutool's md5Hex reads the whole file, so the cost grows with the total size of
                // the tree.
                String md5 = DigestUtil.md5Hex(f);
                JSONObject info = new JSONObject();
                info.put("name",f.getName());
                info.put("md5",md5);
                info.put("modifyTime",f.lastModified());
                info.put("ip",ip);
                info.put("serverName",serverName);
                map.put(filePath,info);
            }
        }
    }

    /**
     * Scans each immediate subdirectory of sharePath for WEB-INF/lib/delList.txt, a JSON object
     * that maps file names to numbers. Each name is turned into a full lib path. For example,
     * {"a.jar":5} under sharePath/srv1 adds sharePath/srv1/WEB-INF/lib/a.jar mapped to 5. Errors
     * are logged, and entries added before the error are kept.
     */
    public void getDelFileInfo(String sharePath,  Map<String,Long> map){
        try{
            File file = new File(sharePath);
            if(!file.exists()) return;
            File[] files = file.listFiles();
            for (File f : files){
                if(f.isDirectory()){
                    String libPath =f.getAbsolutePath()+ File.separator+"WEB-INF"+File.separator+"lib"+File.separator;
                    String delFilePath = f.getAbsolutePath()+ File.separator+"WEB-INF"+File.separator+"lib"+File.separator+"delList.txt";
                    // Subdirectories without a delList.txt are skipped, and a file with empty
                    // content adds nothing.
                    if(!new File(delFilePath).exists()) continue;
                    String delListContent = FileUtil.readString(delFilePath,"UTF-8");
                    if(StringUtils.isNotEmpty(delListContent)){
                        Map<String,Long> delMap = JSONObject.parseObject(delListContent,Map.class);
                        for (Map.Entry<String,Long> entry:delMap.entrySet()){
                            // libPath already ends with a separator, so the JSON key is appended
                            // directly. A key repeated in another subdirectory gets a different
                            // prefix and does not collide.
                            map.put(libPath+entry.getKey(),entry.getValue());
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.info(">>>>>>getDelFileInfo error " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     *
     * 判断是否挂载
     */
    public static String isMountPoint(String dirPath){
        if(SystemUtils.IS_OS_WINDOWS){
            File file = new File(dirPath);
            if(!file.exists()){
                logger.info(">>>>>>> dirpath not exist " + dirPath);
                return "n";
            }
            try{
                Path path = Paths.get(dirPath);
                FileStore fileStore = FileSystems.getDefault().provider().getFileStore(path);
                String typeName = fileStore.type().toString();
                logger.info(">>>>isMountPoint windows " + typeName);
                // The comparison is a case-insensitive substring test, so any type name containing
                // nfs or ntfs counts as mounted.
                return typeName.toLowerCase().contains("nfs") || typeName.toLowerCase().contains("ntfs") ? "y" : "n";
            }catch (Exception e){
                e.printStackTrace();
            }
            return "n";
        }else{
            Process process = null;
            BufferedReader reader = null;
            try{
                File dir = new File(dirPath);
                process = Runtime.getRuntime().exec("cat /proc/mounts");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while((line = reader.readLine()) != null){
                    // Fields in /proc/mounts are device, mount point, filesystem type and so on.
                    // Lines with fewer than three fields are ignored, and the second field is
                    // compared as the mount point.
                    String[] parts = line.split(" +");
                    if(parts.length < 3){
                        continue;
                    }
                    String mountPoint = parts[1];
                    // Only an exact match counts. A directory that lies below a mount point but is
                    // not itself one returns "n".
                    if(dir.getAbsolutePath().equals(mountPoint)){
                        logger.info(">>>>>当前目录有共享挂载 " + mountPoint);
                        return "y";
                    }
                }
                reader.close();
            }catch (Exception e){
                e.printStackTrace();
            }finally{
                // The finally block closes the reader quietly and destroys the cat process on
                // every path, including the early return of "y".
                IoUtil.close(reader);
                if(process != null){
                    process.destroy();
                }
            }
            return "n";
        }
    }

    /**
     * 获取二开文件
     */
    public List<String> getEcodeSecFileList(String path,List<String> delFile){
        logger.info(">>>>>>需要获取文件的路径为 " + path + " " + JSONObject.toJSONString(delFile));
        if(delFile != null && delFile.size() > 0){
            for (String s : delFile){
                String filePath = path + File.separator + s;
                logger.info(">>>>删除 " + filePath);
                File file = new File(filePath);
                if(file.exists() && file.isFile()){
                    try{
                        if(!isWithinDirectory(path, file)){
                            logger.info(">>>>> 文件不在目录下 " + s);
                            continue;
                        }
                        FileUtils.delete(file);
                    }catch (Exception e){
                        logger.info(">>>>> 删除文件异常");
                        e.printStackTrace();
                    }
                }
            }
        }
        List<String> list = new ArrayList<>();
        File file = new File(path);
        if(file.exists() && file.isDirectory()){
            File[] files = file.listFiles();
            // Subdirectories are not included or descended into; a missing or non-directory path
            // yields an empty list.
            for(File f : files){
                if(f.isFile()){
                    list.add(f.getAbsolutePath());
                }
            }
        }
        logger.info(">>>>>> 文件有" + JSONObject.toJSONString(list));
        return list;
    }



    /**
     * 分类压缩
     */
    public List<String> zipSecDevFile(String installPath) {
        List<String> list = new ArrayList<>();
        //压缩文件存放路径
        String exportPath = MonitroConfig.init().resinHome + File.separator +"weaSecondev";
        File file = new File(exportPath);
        if(!file.exists()){
            file.mkdirs();
        }
        String libPath = installPath + File.separator +"webapps"+File.separator+"ROOT"
                + File.separator +"WEB-INF"+ File.separator +"lib";
        String classPath = installPath + File.separator +"webapps"+File.separator+"ROOT"
                + File.separator +"WEB-INF"+ File.separator +"classes";
        String expLib = exportPath + File.separator +"lib.zip";   //动态加载的jar包
        String expClass = exportPath + File.separator +"classes.zip";   //动态加载的二开文件目录及配置文件
        try{
            //删除原有文件
            File libFile = new File(expLib);
            if(libFile.exists()){
                FileUtils.delete(libFile);
            }
            SecDevZipUtils.zipFiles(libFile,"",new File(libPath).listFiles());

            File clasFile = new File(expClass);
            if(clasFile.exists()){
                FileUtils.delete(clasFile);
            }
            SecDevZipUtils.zipFiles(clasFile,"",new File(classPath).listFiles());
            list.add(expLib);
            list.add(expClass);
        }catch (Exception e){
            e.printStackTrace();
            logger.info(">>>>>>zipSecDevFile 异常");
        }
        return list;
    }

    /**
     * 重写分类压缩
     */
    public List<String> zipSecDevFile(String installPath, String cListStr, String jListStr) {
        Map<String, List<String>> map = secFileByType(installPath);
        List<String> classesList = map.get("classes");
        List<String> jarList = map.get("jar");

        List<String> list = new ArrayList<>();
        //压缩文件存放路径
        String exportPath = MonitroConfig.init().resinHome + File.separator +"weaSecondev";
        File file = new File(exportPath);
        if(!file.exists()){
            file.mkdirs();
        }
        String rootPath = installPath + File.separator + "webapps" + File.separator + "ROOT";
        String expLib = exportPath + File.separator +"lib.zip";   //动态加载的jar包
        String expClass = exportPath + File.separator +"classes.zip";   //动态加载的二开文件目录及配置文件
        String cDir = exportPath + File.separator + "classes";
        String jDir = exportPath + File.separator + "lib";
        try{
            //删除原有文件,清空classes
            File cFile = new File(cDir);
            if(cFile.exists()){
                FileUtils.cleanDirectory(cFile);
            }else {
                cFile.mkdirs();
            }
            // When the manifest lists no secondev classes, the staging folder stays empty and
            // classes.zip is built from no entries.
            if(classesList.size() > 0) {
                String classPath = rootPath + File.separator + "WEB-INF"+ File.separator + "classes";
                File appFile = new File(classPath + File.separator + "application.properties");
                File dubboFile = new File(classPath + File.separator + "applicationContext-secondev-dubbo.xml");
                if(appFile.exists()) {
                    FileUtils.copyFileToDirectory(appFile, cFile);
                }
                if(dubboFile.exists()) {
                    FileUtils.copyFileToDirectory(dubboFile, cFile);
                }

                File secoFIle = new File(exportPath + File.separator + "classes" + File.separator + "com" + File.separator + "weaver");
                if(!secoFIle.exists()) {
                    secoFIle.mkdirs();
                }else{
                    FileUtils.cleanDirectory(secoFIle);
                }

                String secClass = classPath + File.separator + "com" + File.separator + "weaver" + File.separator + "secondev";
                if(new File(secClass).exists()) {
                    // copyDirectoryToDirectory puts the secondev folder inside com/weaver, which
                    // keeps the com/weaver/secondev layout inside the zip.
                    FileUtils.copyDirectoryToDirectory(new File(secClass), secoFIle);
                }
            }

            File clasFile = new File(expClass);
            if(clasFile.exists()){
                FileUtils.delete(clasFile);
            }
            SecDevZipUtils.zipFiles(clasFile,"", cFile.listFiles());


            //创建lib目录
            File jFile = new File(jDir);
            if(jFile.exists()){
                FileUtils.cleanDirectory(jFile);
            }else {
                jFile.mkdirs();
            }
            List<String> nameList = new ArrayList<>();
            for (String jPath : jarList) {
                // Manifest paths are relative to ROOT and start with a slash, such as
                // /WEB-INF/lib/x.jar, so they are appended to rootPath without a separator.
                File f = new File(rootPath + jPath);
                if (f.exists()) {
                    FileUtils.copyFileToDirectory(f, jFile);
                }else {
                    // Jars listed in the manifest but missing on disk are collected so that a jar
                    // with the same base name but another version can be exported in their place.
                    if (f.getName().endsWith(".jar")) {
                        nameList.add(f.getName());
                    }
                }
            }
            if(nameList.size() > 0){
                Map<String, String> libJarNames = new HashMap<>();
                File libFile = new File(rootPath + File.separator + "WEB-INF"+ File.separator + "lib");
                for (File libJar : libFile.listFiles()) {
                    if (libJar.isFile() && libJar.getName().endsWith(".jar")) {
                        // The regex strips a version suffix plus the .jar extension. For example,
                        // foo-1.2.3.jar becomes foo, and foo-2.0.RELEASE.jar also becomes foo,
                        // while foo.jar has no version and stays foo.jar. When two lib jars share
                        // a base name, the one listed later overwrites the earlier in the map.
                        String baseName = libJar.getName().replaceAll("-\\d+(?:\\.\\d+)*(?:\\.\\w+)*\\.jar$", "");
                        libJarNames.put(baseName, libJar.getName());
                        logger.info(">>>>baseName: " + baseName + " fileName: " + libJar.getName());
                    }
                }

                for (String name : nameList) {
                    logger.info(">>>>>>nameList " + name);
                    String baseName = name.replaceAll("-\\d+(?:\\.\\d+)*(?:\\.\\w+)*\\.jar$", "");
                    // For example, a manifest entry foo-1.0.jar that is absent from lib, while lib
                    // holds foo-1.1.jar, shares the base name foo, so foo-1.1.jar is copied into
                    // the staging lib.
                    if (libJarNames.containsKey(baseName)) {
                        String libJarName = libJarNames.get(baseName);
                        File libJar = new File(rootPath + File.separator + "WEB-INF"+ File.separator + "lib" + File.separator + libJarName);
                        if(libJar.exists()) {
                            FileUtils.copyFileToDirectory(libJar, jFile);
                        }
                    }
                }
            }

            File libFile = new File(expLib);
            if(libFile.exists()){
                FileUtils.delete(libFile);
            }
            SecDevZipUtils.zipFiles(libFile,"", jFile.listFiles());
            list.add(expLib);
            list.add(expClass);
        }catch (Exception e){
            e.printStackTrace();
            logger.info(">>>>>>zipSecDevFile 异常");
        }
        return list;
    }

    /**
     * 分类
     */
    public static Map<String, List<String>> secFileByType(String installPath) {
        Map<String, List<String>> map = new HashMap<>();
        try {
            List<String> classList = new ArrayList<>();
            List<String> jarList = new ArrayList<>();
            String fileInfoPath = installPath + File.separator + "webapps" + File.separator + "ROOT" +

                    File.separator + "WEB-INF" + File.separator + "weaver-secondev.json";
            File jsonFile = new File(fileInfoPath);
            if (jsonFile.exists()) {
                String fileInfoJson = FileUtils.readFileToString(jsonFile);

                JSONArray objects = JSONObject.parseArray(fileInfoJson);
                List<JSONObject> javaList = objects.toJavaList(JSONObject.class);
                for (Object object : javaList) {
                    JSONObject jsonObject = (JSONObject) object;
                    String filePath = jsonObject.getString("filePath");
                    // The classes test is checked first and the tests use forward slashes, so the
                    // manifest must store paths with "/" separators.
                    if (filePath.contains("/WEB-INF/classes/com/weaver/secondev/")) {
                        classList.add(filePath);
                    } else if (filePath.contains("/WEB-INF/lib/")) {
                        jarList.add(filePath);
                    }
                }
            }
            map.put("classes", classList);
            map.put("jar", jarList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }


    /**
     * 目录清理  /WEB-INF/lib
     */
    public static boolean dirClean(String serverName, String reserveTime) {
        try {
            String path = MonitroConfig.init().resinHome + File.separator + SecondevPathConst.secDevDelBackDir + File.separator + serverName + File.separator + "WEB-INF" + File.separator + "lib";
            //获取天数
            if(StringUtils.isEmpty(reserveTime)){
                return false;
            }
            int clearDay = Integer.valueOf(reserveTime);
            if(clearDay < 1){
                return false;
            }
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss"); // 日期格式
            Calendar calendar = Calendar.getInstance();
            // The cutoff is now minus clearDay days. With reserveTime "7", a folder stamped eight
            // days ago sorts before the cutoff and is deleted, while one stamped six days ago is
            // kept.
            calendar.add(Calendar.DAY_OF_YEAR, -clearDay);
            // 获取保留天数之前的日期
            Date threeDaysAgo = calendar.getTime();
            // The cutoff is formatted and then parsed again before comparing, so both sides use
            // whole-second precision in the same format.
            String formattedDate = DATE_FORMAT.format(threeDaysAgo);
            File dir = new File(path);
            if (!dir.isDirectory()) {
                logger.info(">>>>>path not dir " + path);
                return false;
            }

            File[] directories = dir.listFiles(File::isDirectory);
            if(directories == null) return false;
            List<File> sortedDirectories = Arrays.asList(directories);

            for (int i = 0; i < sortedDirectories.size(); i++) {
                File directory = sortedDirectories.get(i);
                // 删除早于保留期限的目录
                Date directoryDate = DATE_FORMAT.parse(directory.getName());
                if (directoryDate.compareTo(DATE_FORMAT.parse(formattedDate)) < 0) {
                    logger.info(">>>>>Deleting directory: " + directory.getAbsolutePath());
                    deleteDirectory(directory);
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    // 判断文件是否位于指定目录下
    private static boolean isWithinDirectory(String baseDir, File file) throws IOException {
        Path base = new File(baseDir).getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    // 删除目录及其内容
    private static boolean deleteDirectory(File directory) {
        try{
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    }else{
                        file.delete();
                    }
                }
            }
            return directory.delete();
        }catch (Exception e){
            e.printStackTrace();
            return true;
        }
    }
}
