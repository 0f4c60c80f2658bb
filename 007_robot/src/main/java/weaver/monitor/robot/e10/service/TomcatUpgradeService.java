/*
 * Upgrades an installed Tomcat in place from a zip package dropped into the robot's tomcatUpgrade
 * folder, and detects whether the host runs Tomcat at all. parseInstallPathFroTomcat reads the
 * version from the install and records it in the shared static fields. startUpgrade then runs the
 * upgrade in a fixed order: unzip, back up bin/conf/lib/temp and root files, overlay the new
 * files, then restore settings read from the backup. Those settings are the JAVA_HOME export and
 * JAVA_OPTS from catalina.sh and the connector port from server.xml. Each failing step logs and
 * returns a Chinese message, while a full run returns "success".
 */
package weaver.monitor.robot.e10.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.util.BakupSystemLogger;
import weaver.monitor.robot.e10.util.FileCopy;

/**
 * Upgrade steps return status strings rather than throwing, except getTomcatVersion, which wraps
 * read errors in a RuntimeException.
 */
public class TomcatUpgradeService {

    /**
     * 判断是否是Tomcat环境
     */
    public static boolean isTomcatEnv = false;
    /**
     * Holds the version string read by parseInstallPathFroTomcat, or stays empty until that
     * succeeds.
     */
    public static String tomcatVersion = "";

    /**
     * 从Tomcat文件中获取版本信息
     */
    public String getTomcatVersion(String tomcatHome) {
        // The version comes from the manifest inside bin/tomcat-juli.jar under the given home, not
        // from any script output.
        String jarPath = tomcatHome + File.separator + "bin" + File.separator + "tomcat-juli.jar";
        if (new File(jarPath).exists() && new File(jarPath).isFile()) {
            String filename = "MANIFEST.MF";
            try {
                JarFile jarFile = new JarFile(jarPath);
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Matches any entry whose name contains MANIFEST.MF, so the first such entry
                    // in jar order is the only one read; the loop breaks after it.
                    if (entry.getName().contains(filename)) {
                        InputStream inputStream = jarFile.getInputStream(entry);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if(line.contains("Bundle-Version:")){
                                reader.close();
                                jarFile.close();
                                // Strips the label and every space, so "Bundle-Version: 1.2.3"
                                // becomes "1.2.3". Null is returned when the jar is missing or the
                                // manifest lacks this line.
                                return line.replace("Bundle-Version:","").replaceAll(" ","");
                            }
                        }
                        reader.close();
                        inputStream.close();
                        break;
                    }
                }
                jarFile.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            BakupSystemLogger.info("找不到这个jar，无法获取版本信息:" + jarPath);
        }
        return null;
    }

    /**
     * Working folder under the robot root. It holds the upgrade zip and the unzipPack_<dataStr>
     * extraction folders.
     */
    private static String TOMCAT_UPGRADE_PATH = HelperRobot.getInstance().getRobotRootPath() + File.separator + "tomcatUpgrade";

    static {
        //删除原来的
        File tomcatUpgradeDirFile = new File(TOMCAT_UPGRADE_PATH);
        // Runs once when the class loads and deletes each direct child. File.delete only succeeds
        // on files and empty directories, so non-empty unzip folders survive. A missing folder is
        // created instead.
        if (tomcatUpgradeDirFile.exists() && tomcatUpgradeDirFile.listFiles().length > 0) {
            for (File file : tomcatUpgradeDirFile.listFiles()) {
                file.delete();
            }
        }else{
            tomcatUpgradeDirFile.mkdirs();
        }
    }

    /**
     * 要在tomcatUpgrade文件夹存放要升级的tomcat的zip包
     * ***/
    public String startUpgrade(String installPath, String dataStr) {
        // dataStr keys both the extraction folder and the backup folder, so repeated calls with
        // the same value reuse an earlier extraction and backup location.
        String unzipPath = TOMCAT_UPGRADE_PATH + File.separator + "unzipPack_" + dataStr;
        File tomcatUnzipDir = new File(unzipPath);
        // A non-empty extraction folder is taken as already unzipped, and the zip is not looked at
        // again.
        if (tomcatUnzipDir.exists() && tomcatUnzipDir.isDirectory() && tomcatUnzipDir.listFiles().length >= 1) {
            BakupSystemLogger.info("已经存在解压过的文件夹，不需要重复进行解压:" + unzipPath);
        } else {
            tomcatUnzipDir.mkdirs();
            //自动解压zip包
            BakupSystemLogger.info("开始解压文件到:" + unzipPath);
            File[] zipFileDir = new File(TOMCAT_UPGRADE_PATH).listFiles();
            String zipFilePathString = null;
            if (null != zipFileDir && zipFileDir.length > 0) {
                for (File file : zipFileDir) {
                    if (null != file && file.isFile() && file.getName().endsWith(".zip")) {
                        // Keeps overwriting, so with several zips the last one in listFiles order
                        // is used; that order is not defined by the platform.
                        zipFilePathString = file.getAbsolutePath();
                    }
                }
            }
            if (null == zipFilePathString) {
                BakupSystemLogger.info("获取不到Tomcat升级zip包:" + TOMCAT_UPGRADE_PATH);
                return "获取不到Tomcat升级zip包";
            }
            ZipFile zipFile = new ZipFile(zipFilePathString);
            try {
                zipFile.extractAll(unzipPath);
            } catch (ZipException e) {
                e.printStackTrace();
                BakupSystemLogger.info("解压Tomcat的zip包失败");
                return "解压Tomcat的zip包失败";
            }
        }
        //判断是否解压文件至目标文件
        if (new File(unzipPath).listFiles().length < 1) {
            BakupSystemLogger.info("未获取到解压文件，暂停升级:" + unzipPath);
            return "未获取到解压文件，暂停升级";
        }
        //备份文件
        boolean bakFlag = bakTomcatFile(installPath, dataStr);
        if (!bakFlag) {
            return "备份文件失败，停止升级Tomcat";
        }

        //然后将新Tomcat的bin、conf、lib、temp文件夹拷贝至原Tomcat中
        BakupSystemLogger.info("开始获取unzipPath下Tomcat层级:" + unzipPath);
        File[] dir = new File(unzipPath).listFiles();
        //分为2种情况1、unzipPath下只存在1个文件夹，那就进入那个文件夹下运行bin | 2、unzipPath下直接存在。
        File homeSourceTomcatFile = null;
        // A zip with a single top-level folder is treated as wrapping the Tomcat home, so that
        // folder is used. Any other layout takes unzipPath itself as the home.
        if (dir.length == 1) {
            homeSourceTomcatFile = dir[0];
        } else {
            homeSourceTomcatFile = new File(unzipPath);
        }
        try {
            copyTomcatFile(homeSourceTomcatFile, installPath);
        } catch (Exception e) {
            e.printStackTrace();
            BakupSystemLogger.info("开始拷贝覆盖升级Tomcat文件抛出异常，暂停升级" + e.toString());
            return "开始拷贝覆盖升级Tomcat文件抛出异常，暂停升级" + e.toString();
        }
        BakupSystemLogger.info("tomcat文件覆盖成功,开始进行配置修改");
        //从备份中读取原catalina.sh的export JAVA_HOME、JAVA_OPTS和原server.xml的port端口
        String bakDir = installPath + File.separator + "bak_Tomcat_upgrade_" + dataStr;
        String sourceCatalinaShPath = bakDir + File.separator + "bin" + File.separator + "catalina.sh";
        String sourceServerXmlPath = bakDir + File.separator + "conf" + File.separator + "server.xml";
        String exportStr = getExportConfig(sourceCatalinaShPath);
        String javaOpts = getJavaOptConfig(sourceCatalinaShPath);
        String serveXmlPort = parseServerXmlGetPort(sourceServerXmlPath);
        if (null == exportStr || exportStr.length() < 1) {
            BakupSystemLogger.info("获取不到原Tomcat关于export JAVA_HOME的配置，暂停升级");
            return "获取不到原Tomcat关于export JAVA_HOME的配置，暂停升级";
        }
        if (null == javaOpts || javaOpts.length() < 1) {
            BakupSystemLogger.info("获取不到原Tomcat关于JAVA_OPT的配置，暂停升级");
            return "获取不到原Tomcat关于JAVA_OPT的配置，暂停升级";
        }
        if (null == serveXmlPort || serveXmlPort.length() < 1) {
            BakupSystemLogger.info("原Tomcat中server.xml的port端口获取不到，暂停升级");
            return "原Tomcat中server.xml的port端口获取不到，暂停升级";
        }

        //开始进行替换
        BakupSystemLogger.info("开始替换Tomcat相关配置:" + installPath);
        //1、server.xml中修改port
        String serverXmlPath = installPath + File.separator + "conf" + File.separator + "server.xml";
        if (!new File(serverXmlPath).exists()) {
            BakupSystemLogger.info("当前环境Tomcat中server.xml获取不到，暂停升级");
            return "当前环境Tomcat中server.xml获取不到，暂停升级";
        }
        // Replaces every literal "6666" in the new server.xml with the old connector port. If the
        // text is absent, the file is rewritten unchanged and the call still reports true.
        boolean portReplaceFlag = replaceFileStr(serverXmlPath, "6666", serveXmlPort);
        if (!portReplaceFlag) {
            BakupSystemLogger.info(serverXmlPath + "服务server.xml中端口替换失败");
            return serverXmlPath + "服务server.xml中端口替换失败";
        }
        //2、catalina.sh中写入JAVA_HOME和JAVA_OPT
        String catalinaSh = installPath + File.separator + "bin" + File.separator + "catalina.sh";
        if (!new File(catalinaSh).exists()) {
            BakupSystemLogger.info("当前环境Tomcat中catalina.sh获取不到，暂停升级");
            return "当前环境Tomcat中catalina.sh获取不到，暂停升级";
        }

        // readFileToString joins lines with no separator, so the checks below test substrings of
        // the whole file as one run of text.
        String contextStr = readFileToString(catalinaSh);
        //判断配置是否存在
        if (!(contextStr.contains(exportStr) || contextStr.contains(javaOpts))) {
            boolean catalianFlag = modifyCatalinaConfig(exportStr, javaOpts, catalinaSh);
            if (!catalianFlag) {
                BakupSystemLogger.info("配置文件参数替换失败，暂停升级" + installPath);
                return "配置文件替换失败，暂停升级";
            }
            BakupSystemLogger.info("配置修改成功" + catalinaSh);
            //赋权755
            String command = "chmod -R  755 " + installPath;
            // Recursive chmod over the whole install path. Its output is only logged, and the
            // method still returns "success" whatever it reports.
            String shellExeRes = UtilShell.doLinuxShellByJava(command);
            BakupSystemLogger.info("执行赋权脚本结果:" + shellExeRes);

        } else {
            BakupSystemLogger.info("已存在配置，无需处理");
        }

        return "success";
    }

    /***
     * 修改catalina.sh配置
     */
    public static boolean modifyCatalinaConfig(String exportStr, String javaOptStr, String ccatalinaSh) {
        File modifyBefore = new File(ccatalinaSh);
        File modifAfter = new File(ccatalinaSh + "_bak");
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(modifyBefore));
            writer = new BufferedWriter(new FileWriter(modifAfter));
            int index = 0;
            String line;
            boolean flag = true;
            while ((line = reader.readLine()) != null) {
                index++;
                //在第2行写入export JAVA_HOME
                if (index == 2) {
                    writer.write(exportStr);
                    writer.newLine();
                }
                //在238行之后的第一个注释行前插入JAVA_OPT
                if (index > 238 && line.startsWith("#") && flag) {
                    writer.write(javaOptStr);
                    writer.newLine();
                    flag = false;
                }

                writer.write(line);
                writer.newLine();
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    BakupSystemLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    BakupSystemLogger.info("文件流关闭抛出异常:" + e.toString());
                }
            }
            modifyBefore.delete();
            modifAfter.renameTo(new File(ccatalinaSh));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Reads the whole file in 1024-char chunks and replaces all occurrences as plain text, not a
     * regex. It writes back through FileReader/FileWriter with the platform default charset. Any
     * exception gives false.
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) {
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            str = str.replace(sourceStr, targetStr);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /***
     * 解析server.xml配置文件端口获取
     */
    public String parseServerXmlGetPort(String filePath) {
        File serverXmlFile = new File(filePath);
        if (null == serverXmlFile || !serverXmlFile.exists() || !serverXmlFile.isFile()) {
            BakupSystemLogger.info("获取不到原server.xml信息:" + filePath);
            return "";
        }
        String contentXml = readFileToString(filePath);
        //port
        String port = "";
        try {
            // The first pass needs URIEncoding somewhere after port="..." in the joined text. This
            // favours the connector that sets an encoding.
            Pattern pattern = Pattern.compile("\\<Connector.*?port\\=\\\"([0-9]+)\\\".*?URIEncoding");
            Matcher m = pattern.matcher(contentXml);
            while (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr && sourceStr.contains("port=")) {
                    //截取"port="之后的端口值
                    int index = sourceStr.indexOf("port=");
                    if (sourceStr.length() > index + 12) {
                        // Takes the digits captured between the quotes after port=. For example,
                        // port="8080" gives 8080.
                        port = m.group(1);
                        port = port.replaceAll("\"", "").replaceAll(" ", "");
                        //应该是找到了
                        if (port.length() > 1) {
                            return port;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BakupSystemLogger.info("获取原服务的server.xml端口抛出异常:" + e.toString());
        }
        //如果上面获取端口失败>>>说明是另一种格式
        if(port.length()<1){
            // Fallback without the URIEncoding requirement. The match ends at the closing quote,
            // so the text after "port=" is "8080" with quotes, and stripping them gives 8080.
            Pattern pattern = Pattern.compile("\\<Connector.*?port\\=\\\"([0-9]+)\\\"");
            try {
                Matcher m = pattern.matcher(contentXml);
                while (m.find()) {
                    String sourceStr = m.group();
                    if (null != sourceStr && sourceStr.contains("port=")) {
                        //截取"port="之后的端口值
                        int index = sourceStr.indexOf("port=");
                        if (sourceStr.length() > index + 5) {
                            port = sourceStr.substring(index + 5, sourceStr.length());
                            port = port.replaceAll("\"", "").replaceAll(" ", "");
                            //应该是找到了
                            if (port.length() > 1) {
                                return port;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            return "";
        }
        return "";
    }

    /***
     * 读取文件
     */
    public static String readFileToString(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            Scanner scanner = new Scanner(new File(fileName));
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns the last line that begins exactly with "export JAVA_HOME"; indented or commented
     * lines are not matched. Returns "" if none is found or the file can't be read.
     */
    public static String getExportConfig(String fileName) {
        String export = "";
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("export JAVA_HOME")) {
                    export = line;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return export;
    }

    /***
     * 获取catalina.sh中的JAVA_OPTS配置
     * ***/
    public static String getJavaOptConfig(String fileName) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                index++;
                //在220到260行之间查找未注释的含Xms的JAVA_OPTS配置
                if (index > 220 && index < 260 && (line.contains("JAVA_OPTS")) && (line.contains("Xms")) && !(line.startsWith("#"))) {
                    reader.close();
                    return line;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /***
     * 将新Tomcat的文件拷贝覆盖到原Tomcat目录
     * ***/
    private static void copyTomcatFile(File checkDesFile, String installPath) throws IOException {
        File targetTomcatHomeFile = checkDesFile;
        String targetTomcatPath = targetTomcatHomeFile.getAbsolutePath();
        BakupSystemLogger.info("将该路径下的Tomcat文件拷贝到原tomcat路径下" + targetTomcatPath);
        //开始复制
        // 指定源文件夹路径
        String tomcatBin = targetTomcatPath + File.separator + "bin";
        String replaceTomcatBin = installPath + File.separator + "bin";
        Path sourceBinDir = Paths.get(tomcatBin);
        Path targetBinDir = Paths.get(replaceTomcatBin);
        // A missing source folder makes walkFileTree fail with an IOException, which startUpgrade
        // reports as a copy error. Folders copied before it stay overwritten.
        copyFolder(sourceBinDir, targetBinDir);

        String tomcatConf = targetTomcatPath + File.separator + "conf";
        String replaceTomcatConf = installPath + File.separator + "conf";
        Path sourceConfDir = Paths.get(tomcatConf);
        Path targetConfDir = Paths.get(replaceTomcatConf);
        copyFolder(sourceConfDir, targetConfDir);

        String tomcatLib = targetTomcatPath + File.separator + "lib";
        String replaceTomcatLib = installPath + File.separator + "lib";
        Path sourceLibDir = Paths.get(tomcatLib);
        Path targetLibDir = Paths.get(replaceTomcatLib);
        copyFolder(sourceLibDir, targetLibDir);

        String tomcatTemp = targetTomcatPath + File.separator + "temp";
        String replaceTomcatTemp = installPath + File.separator + "temp";
        Path sourceTempDir = Paths.get(tomcatTemp);
        Path targetTempDir = Paths.get(replaceTomcatTemp);
        copyFolder(sourceTempDir, targetTempDir);

        //移动targetTomcatPath下的文件
        BakupSystemLogger.info("开始移动文件");
        // Only regular files at the package root are copied; a failed copy is logged and the loop
        // carries on.
        File[] files = new File(targetTomcatPath).listFiles();
        for(File file:files){
            if(file.isFile()){
                boolean copyFlag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(),installPath + File.separator + file.getName());
                if(!copyFlag){
                    BakupSystemLogger.info("验证问题，文件"+file.getAbsolutePath()+"移动失败");
                }
            }
        }
    }

    /**
     * Mirrors each file at its relative path, creating parent folders as needed and replacing
     * existing files. Empty source directories are not recreated because only files are visited.
     */
    public static void copyFolder(Path sourceFolder, Path destinationFolder) throws IOException {
        if (Files.notExists(destinationFolder)) {
            Files.createDirectories(destinationFolder);
        }

        Files.walkFileTree(sourceFolder, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relativePath = sourceFolder.relativize(file);
                Path targetFile = destinationFolder.resolve(relativePath);
                Files.createDirectories(targetFile.getParent());
                Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }


    /**
     * The backup folder sits inside installPath itself. It returns true only when moveFileToBakDir
     * does, and any exception gives false.
     */
    public boolean bakTomcatFile(String installPath, String dataStr) {
        try {
            String bakDir = installPath + File.separator + "bak_Tomcat_upgrade_" + dataStr;
            File bakDirFile = new File(bakDir);
            if (!bakDirFile.exists() || !bakDirFile.isDirectory()) {
                bakDirFile.mkdirs();
            }
            boolean flag = moveFileToBakDir(bakDir, installPath);
            if (flag) {
                BakupSystemLogger.info("文件备份完成:" + bakDir);
                return true;
            } else {
                BakupSystemLogger.info("服务Tomcat文件失败，暂停升级:" + bakDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BakupSystemLogger.info("Tomcat升级备份文件时抛出异常:" + e.toString());
        }
        return false;
    }


    /*****
     * 将bin、conf、lib、temp复制到bak_Tomcat_upgrade_{dataStr}目录
     */
    public boolean moveFileToBakDir(String bakDir, String tomcatPath) {
        String binDir = tomcatPath + File.separator + "bin";
        String confDir = tomcatPath + File.separator + "conf";
        String libDir = tomcatPath + File.separator + "lib";
        String tempDir = tomcatPath + File.separator + "temp";
        try {
            // The third argument is each source path's length as passed to
            // FileCopy.copyFileToDest.
            FileCopy.copyFileToDest(binDir, bakDir + File.separator + "bin", binDir.length());
            FileCopy.copyFileToDest(confDir, bakDir + File.separator + "conf", confDir.length());
            FileCopy.copyFileToDest(libDir, bakDir + File.separator + "lib", libDir.length());
            FileCopy.copyFileToDest(tempDir, bakDir + File.separator + "temp", tempDir.length());
            BakupSystemLogger.info("bin,conf,lib,temp文件夹备份移动完成，开始处理文件");
            //复制根目录下的文件
            File[] files = new File(tomcatPath).listFiles();
            for(File file:files){
                if(file.isFile()){
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(file.getAbsolutePath(),bakDir + File.separator + file.getName());
                    if(!copyFlag){
                        BakupSystemLogger.info("验证问题，文件"+file.getAbsolutePath()+"移动失败");
                    }
                }
            }
            // Failed root-file copies are only logged, so true here means no exception occurred,
            // not that every file was copied.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            BakupSystemLogger.info("备份移动原Tomcat下的文件夹抛出异常:" + e.toString());
        }
        return false;
    }

    /**
     * Moves each file to the same relative path under targetDirectory. Files.move does not create
     * missing parent folders. Any exception is caught and nothing is reported to the caller.
     */
    public static void moveDirectory(Path sourceDirectory, Path targetDirectory) {
        try {
            //创建目标目录
            if (Files.notExists(targetDirectory)) {
                Files.createDirectories(targetDirectory);
            }
            //递归遍历源目录及其子目录文件，并将其移动到目标目录
            Files.walkFileTree(sourceDirectory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.move(file, targetDirectory.resolve(sourceDirectory.relativize(file)));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            e.toString();
        }
    }



    /**
     * 获取版本
     * ***/
    public String parseInstallPathFroTomcat(String catalinaPath,String versionSh){
        if (new File(catalinaPath).exists() && new File(catalinaPath).isFile()) {
            if(new File(versionSh).exists() && new File(versionSh).isFile()){
                //适用于linux环境
                if(!SystemUtils.IS_OS_WINDOWS){
                    BakupSystemLogger.info("检测到catalina.sh和version.sh文件都存在，开始获取Tomcat版本信息");
                    // version.sh sits in bin/; getTomcatVersion looks for bin/tomcat-juli.jar under the home.
                    String tomcatHome = new File(versionSh).getAbsoluteFile().getParentFile().getParent();
                    String version = getTomcatVersion(tomcatHome);
                    if(null!=version && version.length()>0){
                        //赋予给静态变量
                        tomcatVersion = version;
                        isTomcatEnv = true;
                    }else{
                        return "获取不到当前环境Tomcat版本";
                    }
                }
            }else{
                return "当前环境不是Tomcat环境，无法进行Tomcat升级";
            }
        }else{
            return "当前环境不是Tomcat环境，无法进行Tomcat升级";
        }
        return "success";
    }


}
