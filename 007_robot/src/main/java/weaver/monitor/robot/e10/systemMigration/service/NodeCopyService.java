/*
 * Packs a service's install directory into a zip on the source host, then unpacks that zip on a
 * target host and rewrites paths, ports and IP addresses so the service can run there.
 * robotNodeCopyHandler unpacks the archive and branches on serverName: gateway services get their
 * shell scripts and systemd unit rewritten, weaver-im is left alone, and every other service is
 * treated as a Tomcat-style layout with bin/catalina.sh and conf/server.xml. All text edits go
 * through replaceFileStr. A dubbo port that is already taken is found with lsof and moved up in
 * steps of 11. packageNode builds the archive and skips the paths given by getEmonitorExcludePath.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.ZipUtils;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

public class NodeCopyService {
    /**
     * Returns "success", or an error message that in most branches starts with this host's inner
     * IP. The archive is unpacked first, then the branch for serverName edits files, then the logs
     * folder is created and permissions are set.
     */
    public String robotNodeCopyHandler(String installPath,String zipFileName,String serverPort,String javaPath,String serverName,String sourcePort, String sourceInstallPath, String sourceIp){

        // This inner IP is used as the message prefix and also replaces sourceIp in the dubbo and
        // scheduler host settings.
        String ip = IPUtil.getInnerIp();
        if(!new File(zipFileName).exists() || !new File(zipFileName).isFile()){
            SystemMigrationLogger.info("robotNodeCopyHandler--->找不到该文件" + zipFileName+",请联系管理员");
            return ip+  "找不到该文件" + zipFileName + ",请联系管理员";
        }
        SystemMigrationLogger.info("开始解压文件....");
        String dirName = new File(sourceInstallPath).getName();
        if(installPath.endsWith(File.separator)){
            installPath = installPath.substring(0,installPath.length()-1);
        }
        String nowServerInstallPtah = installPath + File.separator + dirName;
        //源路径以分隔符结尾时，目标路径保持一致
        if(sourceInstallPath.endsWith(File.separator)){
            nowServerInstallPtah = nowServerInstallPtah + File.separator;
        }
        SystemMigrationLogger.info("当前服务所在文件夹：" + nowServerInstallPtah);
        // For weaver-im the archive goes into the parent of the source path, so it unpacks over
        // the original location. This relies on the archive's top folder being named after the
        // install directory.
        if(serverName.equals("weaver-im")){
            installPath = new File(sourceInstallPath).getParent();
        }
        ZipUtils.unpack(new File(zipFileName), new File(installPath));
        if(serverName.equals("weaver-im")){
            //im解压到原路径
            nowServerInstallPtah = sourceInstallPath;
        }
        // If the expected directory is missing, the archive's top folder did not match dirName and
        // nothing below can be edited.
        if(!new File(nowServerInstallPtah).exists() || !new File(nowServerInstallPtah).isDirectory()){
            SystemMigrationLogger.info("无法获取解压后的文件信息:" + nowServerInstallPtah);
            return "无法获取解压后的文件信息:" + nowServerInstallPtah;
        }
        SystemMigrationLogger.info("文件解压完成:" + zipFileName +",开始修改catalina.sh中的配置");
        // contains matches both weaver-gateway and weaver-open-gateway.
        if(serverName.contains("gateway")){
            String registerSh  = nowServerInstallPtah + File.separator + "regist.sh";
            if(!new File(registerSh).isFile()){
                registerSh = nowServerInstallPtah + File.separator + "register.sh";
            }
            //由于网关服务版本有所区别 区别网关的记录文件可能为register.sh也可能为regist.sh
            if(new File(registerSh).exists() &&new File(registerSh).isFile()){
                // The registration script is optional; its path, port and dubbo host are rewritten
                // in place. A false result from replaceFileStr is not checked here.
                replaceFileStr(registerSh, sourceInstallPath, nowServerInstallPtah);
                replaceFileStr(registerSh,sourcePort,serverPort);
                String lastDubboIp = "dubbo.protocol.host=" + sourceIp;
                String nowDubboIp = "dubbo.protocol.host=" + ip;
                replaceFileStr(registerSh,lastDubboIp,nowDubboIp);
            }else{
                SystemMigrationLogger.info("找不到register.sh，可能网关服务版本较高,不需要改文件");
            }

            // Unlike the registration script, a missing start.sh or stop.sh aborts the copy.
            String startSh = nowServerInstallPtah + File.separator + "start.sh";
            if(!new File(startSh).exists() || !new File(startSh).isFile()){
                SystemMigrationLogger.info(ip + "该文件找不到，"+  startSh+ "，严重异常，请联系管理员");
                return ip + "该文件找不到，"+  startSh+ "，严重异常，请联系管理员";
            }
            replaceFileStr(startSh, sourceInstallPath, nowServerInstallPtah);
            replaceFileStr(startSh,sourcePort,serverPort);
            //以下处理网关注册文件 并将注册文件复制到/lib/systemd/system  例如：/lib/systemd/system/weaver-gateway_80.service

            String stop_sh = nowServerInstallPtah + File.separator + "stop.sh";
            if(!new File(stop_sh).exists() || !new File(stop_sh).isFile()){
                SystemMigrationLogger.info(ip +"该文件找不到，"+ stop_sh +"，严重异常，请联系管理员");
                return ip + "该文件找不到，"+ stop_sh +"，严重异常，请联系管理员";
            }
            replaceFileStr(stop_sh,sourceInstallPath,nowServerInstallPtah);
            replaceFileStr(stop_sh,sourcePort,serverPort);

            // packageNode places the unit file in the install directory as
            // serverName_port.service. Example: weaver-gateway_80.service is copied to
            // weaver-gateway_8080.service when the port changes from 80 to 8080, and the old file
            // is kept.
            String sourceServicePath = nowServerInstallPtah + File.separator + serverName + "_" + sourcePort + ".service";
            if(new File(sourceServicePath).exists() && new File(sourceServicePath).isFile()){
                //复制到服务安装路径
                if(!sourcePort.equals(serverPort)){
                    boolean flag = FileUtil.copyFileUsingFileChannels(sourceServicePath, nowServerInstallPtah + File.separator + serverName + "_" + serverPort + ".service");
                    if(!flag||!new File(nowServerInstallPtah + File.separator + serverName + "_" + serverPort + ".service").exists()){
                        SystemMigrationLogger.info(ip +"修改网关注册文件变更端口号失败");
                        return ip + "修改网关注册文件变更端口号失败";
                    }
                }
                // When the ports are equal, this is the same file as sourceServicePath.
                String nowServiceath = nowServerInstallPtah + File.separator + serverName + "_" + serverPort + ".service";
                replaceFileStr(nowServiceath,sourcePort,serverPort);
                replaceFileStr(nowServiceath,sourceInstallPath,nowServerInstallPtah);
                //复制到系统服务目录下 此处需要root权限
                String newServicePath = "/lib/systemd/system" + File.separator + serverName + "_" + serverPort + ".service";
                boolean newFlag = FileUtil.copyFileUsingFileChannels(nowServiceath, newServicePath);
                if(!newFlag){
                    SystemMigrationLogger.info(ip +"复制文件失败:" + newServicePath);
                    return ip + "复制文件失败:" + newServicePath;
                }
                //刷新系统服务配置
                String systemctlShell = "systemctl  daemon-reload";
                // The reload is needed for systemd to see the new or changed unit. Its outcome is
                // not checked.
                UtilShell.doLinuxShellByJava(systemctlShell);

            }

        }else if(serverName.contains("weaver-im")){
            // No file edits are made for weaver-im in this method.
            SystemMigrationLogger.info("weaver-im.properties中的list参数修改放到主线程操作");
        }else {
            //获取e10信息
            String catalinaPath = nowServerInstallPtah + File.separator + "bin" + File.separator + "catalina.sh";
            String startSh = nowServerInstallPtah + File.separator + "bin" + File.separator + "startup.sh";
            String serverXmlPort = nowServerInstallPtah+ File.separator + "conf" + File.separator + "server.xml";
            if(!new File(catalinaPath).exists() || !new File(catalinaPath).isFile()){
                SystemMigrationLogger.info(ip +"无法获取解压后的文件信息:" + catalinaPath);
                return ip + "无法获取解压后的文件信息:" + catalinaPath;
            }
            //检测dubbo端口号，如果占用则修改 catalinaPath配置
            try {
                // This runs before the port text is replaced, so the port it reads is still the
                // one from the source. Any exception is only logged, and the migration continues.
                handlerDubboPort(catalinaPath);
                ZipFolderService.replaceShutDown(-1, serverXmlPort);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("检测处理dubbo端口异常" + e.toString());
            }
            //替换e10端口号信息
            replaceFileStr(catalinaPath,sourcePort,serverPort);
            replaceFileStr(serverXmlPort,sourcePort,serverPort);
            SystemMigrationLogger.info("nowServerInstallPtah:" +nowServerInstallPtah + "//sourceInstallPath:" + sourceInstallPath + "///catalinaPath:" + catalinaPath);
            // When the paths are equal, no path rewrite is needed.
            if(!sourceInstallPath.equals(nowServerInstallPtah)){
                //替换e10安装路径    需要做兼容  当安装路径末尾为：/,当源端末尾为/，目标端不为该符号时，则将原始字符末尾处理
                String sourceStr = sourceInstallPath;
                String targetStr = nowServerInstallPtah;
                if(sourceInstallPath.endsWith(File.separator)){
                    sourceStr = sourceInstallPath.substring(0, sourceInstallPath.length() - 1);
                    if(nowServerInstallPtah.endsWith(File.separator)){
                        targetStr = nowServerInstallPtah.substring(0, nowServerInstallPtah.length() -1);
                    }
                }
                // Only the catalina.sh result decides failure; the startup.sh result is ignored.
                boolean relpacleFlag =replaceFileStr(catalinaPath,sourceStr,targetStr);
                SystemMigrationLogger.info("替换路径结果：" + relpacleFlag);
                replaceFileStr(startSh,sourceStr,targetStr);

                if(!relpacleFlag){
                    SystemMigrationLogger.info(ip +"替换路径失败，sourceInstallPath：" + sourceInstallPath+"//nowServerInstallPtah:" + nowServerInstallPtah);
                    return ip + "替换路径失败，sourceInstallPath：" + sourceInstallPath+"//nowServerInstallPtah:" + nowServerInstallPtah;
                }
            }
            //替换dubbo内网ip
            String lastDubboIp = "dubbo.protocol.host=" + sourceIp;
            String nowDubboIp = "dubbo.protocol.host=" + ip;
            boolean dubboFlag = replaceFileStr(catalinaPath, lastDubboIp, nowDubboIp);
            // replaceFileStr returns true even when no text matched. This check therefore fails
            // only if catalina.sh could not be read or written.
            if(!dubboFlag){
                SystemMigrationLogger.info("替换dubbo地址失败,请查看日志"+ip);
                return ip + "替换dubbo地址失败,请查看日志";
            }
            //替换定时调度内网ip
            String lastEschedulePrefix = "weaver.escheduler.executor.ip=" + sourceIp;
            String nowEschedulePrefix = "weaver.escheduler.executor.ip=" + ip;
            replaceFileStr(catalinaPath, lastEschedulePrefix, nowEschedulePrefix);
            //导出java路径
            boolean exportJavaHomePath = MigratonE10Service.exportJavaHomePath(javaPath, catalinaPath);
            SystemMigrationLogger.info("设置JDK地址:" + exportJavaHomePath);


        }
        // The logs folder is one of the excluded paths from getEmonitorExcludePath, so the
        // unpacked tree may lack it.
        String logsDir =  nowServerInstallPtah + File.separator + "logs";
        if(!new File(logsDir).isDirectory()){
            new File(logsDir).mkdirs();
        }
        //解压完成后给权限
        setPermissionsRecursively(nowServerInstallPtah);
        return "success";
    }

    /**
     * Walks the whole tree, including the root itself, and sets every entry that is not a symbolic
     * link to rwxr-xr-x. A failure on one entry is logged and the walk continues. A failure to
     * start the walk is logged, and no exception is thrown.
     */
    private static void setPermissionsRecursively(String rootPath) {
        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
        try (Stream<Path> paths = Files.walk(Paths.get(rootPath))) {
            paths.filter(p -> !Files.isSymbolicLink(p)).forEach(p -> {
                try {
                    Files.setPosixFilePermissions(p, perms);
                } catch (Exception e) {
                    SystemMigrationLogger.info("设置文件权限失败:" + p + "," + e.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("设置文件权限失败:" + rootPath + "," + e.toString());
        }
    }

    /**
     * Reads the whole file in 1024-char chunks and replaces every literal (non-regex) occurrence
     * of sourceStr. It then overwrites the file with the result. Returns false only when an
     * exception occurs, such as a missing file, and returns true even when nothing matched.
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
            // String.replace is literal, so characters such as "." in IPs or paths need no
            // escaping.
            String str = sb.toString().replace(sourceStr, targetStr);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //检查环境，文件夹不存在时创建
    public boolean checkEnv(String installPath){
        try {
            if(!new File(installPath).exists()){
                new File(installPath).mkdirs();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("创建文件夹失败:" + installPath);
            return false;
        }

    }
    /**
     * Returns the zip path, or "faild" on any exception. Only the last name of nodeCopyFileDir is
     * kept, and the zip is written under the robot root's migration folder as serverName.zip.
     */
    public String packageNode(String installPath, String serverName, String nodeCopyFileDir, String serverPort) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        //判断该服务，做特殊处理
        try {
            String name = new File(nodeCopyFileDir).getName();
            nodeCopyFileDir = HelperRobot.getInstance().getRobotRootPath() + File.separator + "migration" + File.separator + name;
            if (!new File(nodeCopyFileDir).exists() || !new File(nodeCopyFileDir).isDirectory()) {
                SystemMigrationLogger.info("创建节点复制功能存储文件的文件夹:" + nodeCopyFileDir);
                new File(nodeCopyFileDir).mkdirs();
            }
            // The match is exact. For the two gateway services, the systemd unit is copied into
            // installPath, so it is packed with the service and found by robotNodeCopyHandler as
            // serverName_sourcePort.service.
            if (serverName.equals("weaver-gateway")) {
                //若为网关，则记录网关系统文件服务文件
                String fileName = "weaver-gateway_" + serverPort + ".service";
                String filePath = "/usr/lib/systemd/system/" + fileName;
                if (new File(filePath).exists()) {
                    String destFilePath = installPath + File.separator + fileName;
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                    SystemMigrationLogger.info("weaver-gateway服务复制系统文件结束:" + copyFlag);
                }

            } else if (serverName.equals("weaver-open-gateway")) {
                String fileName = "weaver-open-gateway_" + serverPort + ".service";
                String filePath = "/usr/lib/systemd/system/" + fileName;
                if (new File(filePath).exists()) {
                    String destFilePath = installPath + File.separator + fileName;
                    boolean copyFlag = FileUtil.copyFileUsingFileChannels(filePath, destFilePath);
                    SystemMigrationLogger.info("weaver-open-gateway服务复制系统文件结束:" + copyFlag);
                }
            }
            String zipFileName = nodeCopyFileDir + File.separator + serverName + ".zip";
            fos = new FileOutputStream(zipFileName);
            zos = new ZipOutputStream(fos);
            File sourceFile = new File(installPath);
            SystemMigrationLogger.info("开始压缩文件--->" + installPath + "///:" + zipFileName);
            // The folder's own name is passed as the base entry name, so the archive unpacks into
            // a folder named after the install directory.
            new ZipFolderService().compressFolder(sourceFile, sourceFile.getName(), zos, getEmonitorExcludePath(installPath));
            return zipFileName;
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("打包服务异常：" + e.toString());
            return "faild";
        }finally {
            // The zip stream is closed before the file stream; a close failure is rethrown
            // unchecked.
            try {
                if (zos != null) {
                    zos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds nine absolute paths that are left out of the package: logs, runtime, the editor
     * service, temp, data, backup webapps, version upgrade files and the two gateway log files.
     * Example: "/opt/tomcat/" gives "/opt/tomcat/logs" as the first entry.
     */
    public String[] getEmonitorExcludePath( String installPath){

        String[] arrResult = new String[9];
        if(installPath.endsWith(File.separator)){
            installPath = installPath.substring(0,installPath.length()-1);
        }
        String targetPath = installPath + File.separator + "logs";
        arrResult[0] = targetPath;

        targetPath = installPath + File.separator + "bin" + File.separator + "runtime" + File.separator;
        arrResult[1] = targetPath;

        targetPath = installPath + File.separator + "bin" + File.separator + "weaver-editor-service";
        arrResult[2] = targetPath;

        targetPath = installPath + File.separator + "temp" + File.separator;
        arrResult[3] = targetPath;

        targetPath = installPath + File.separator + "data" + File.separator;
        arrResult[4] = targetPath;

        targetPath = installPath + File.separator + "webapps_bak";
        arrResult[5] = targetPath;

        targetPath = installPath + File.separator + "versionupgrade";
        arrResult[6] = targetPath;

        targetPath = installPath + File.separator + "weaver-open-gateway.log";
        arrResult[7] = targetPath;

        targetPath = installPath + File.separator + "weaver-gateway.log";
        arrResult[8] = targetPath;

        return arrResult;
    }


    // 获取可用端口的方法
    public static int getAvailablePort(int port) {
        String processInfo = getProcessUsingPort(port);
        if (processInfo != null) {
            SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
            port += 11;
            return getAvailablePort(port);
        } else {
            SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            return port;
        }
    }

    /**
     * Reads catalina.sh and parses the dubbo port. It rewrites the port only when lsof shows that
     * port in use; when no port is found, or the value is not above zero, nothing changes.
     */
    public void handlerDubboPort(String catalinaShPath) {
        String content = ZookeeperService.readFileToString(catalinaShPath);
        // 解析端口号
        Integer port = parseDubboPort(content);
        SystemMigrationLogger.info("port:" + port);
        if(null != port && port > 0){
            // 检测端口占用情况并输出占用程序
            String processInfo = getProcessUsingPort(port);
            if (processInfo != null) {
                SystemMigrationLogger.info("端口 " + port + " 被以下进程占用：\n" + processInfo);
                port =  getAvailablePort(port);
                //替换catalina中的dubbo端口号
                ZipFolderService.replaceRpc(port, catalinaShPath);
            } else {
                SystemMigrationLogger.info("端口 " + port + " 未被占用。");
            }
        }
    }

    // 解析端口号的方法
    public static Integer parseDubboPort(String input) {
        String regex = "-Ddubbo\\.protocol\\.port=(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return null;
    }

    // 获取占用指定端口的进程信息的方法
    public static String getProcessUsingPort(int port) {
        try {
            Process process = Runtime.getRuntime().exec("lsof -i :" + port);
            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
            } finally {
                // The process is destroyed once its output has been read, even if reading fails.
                process.destroy();
            }
            if (result.length() > 0) {
                return result.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
