/*
 * Moves E10 services onto a new host and rewrites their configuration for the new environment. It
 * unpacks service zip archives with zip4j, falling back to the system unzip command, then sets
 * permissions. It then rewrites catalina.sh, gateway scripts, IM and leveldb files so that install
 * paths, IPs, ports, nacos addresses, JDK paths and namespaces match the new host. Most edits go
 * through replaceFileStr, which reads the whole file, does a literal replace of every occurrence
 * and writes the file back. The public static fields lastNacosUrl, nowNacosUrl and standAlone are
 * shared state that must be set before migrationServer or replaceFileDubboAndNacosStr runs,
 * because both read them instead of parameters. The check methods report leftover source IPs or
 * non-empty middleware directories as message strings rather than throwing.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.ImUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.e10.systemMigration.util.MigrationUtilShell;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * Has no instance fields, so every instance shares the same static nacos addresses and standAlone
 * flag, and all instances behave the same.
 */
public class MigratonE10Service {

    //源环境与新环境的nacos地址
    public static String lastNacosUrl = "";
    /**
     * Both fields start empty. replaceFileDubboAndNacosStr skips its nacos pass unless each is
     * longer than one character, while migrationServer uses them directly in the gateway scripts.
     */
    public static String nowNacosUrl = "";

    /**
     * allinone微服务注册地址替换为参数中的E10默认访问地址
     * @param catalinaFilePath 需要替换Catalina文件绝对路径
     * @param url 替换后的地址，即为E10默认访问地址，比如http://10.10.200.200:23000/
     * @return true :执行成功 false：执行失败
     */
    public boolean allinoneConfigCenterAddress(String catalinaFilePath, String url){
        // Only the first regex match is used, and the method returns right after it.
        // replaceFileStr still rewrites every occurrence of that exact matched text anywhere in
        // the file.
        try {
            File file = new File(catalinaFilePath);
            if (file.exists() && file.isFile()){
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                // The lazy .*? followed by a literal space captures the value up to the first
                // space on the same line, since '.' does not cross newlines. A key at line end
                // with no trailing space is not matched and the method returns false. For example,
                // "-Dweaver.allinone.configcenter.address=X -Dother" yields the match
                // "weaver.allinone.configcenter.address=X ". The dots are unescaped, so they match
                // any character.
                Pattern pattern = Pattern.compile("weaver.allinone.configcenter.address=.*? ");
                Matcher m = pattern.matcher(fileStr);
                while(m.find()){
                    String sourceStr = m.group();
                    if (null != sourceStr){
                        // The trailing space is added back so the replaced option stays separated
                        // from the next JVM option that followed it.
                        String targetStr = "weaver.allinone.configcenter.address="+url+" ";
                        SystemMigrationLogger.info("替换后的configcenter也就是E10访问地址信息为:"+targetStr);
                        boolean flag = replaceFileStr(catalinaFilePath, sourceStr, targetStr);
                        SystemMigrationLogger.info("替换结果:"+flag);
                        return flag;
                    }
                }
            } else {
                SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系赵甲，钱乙协助修改");
            }
        } catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:"+catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常："+e.toString());
        }
        // Reached when the file is missing, when no match exists, or after an exception from
        // reading or replacing.
        return false;
    }

    /**
     * 修改catalina.sh中的weaver.allinone.configcenter.address为传入的E10的访问地址,即新的Nginx地址
     * @param catalinaShPath
     * @param url
     * @return true:表示执行成功，false 表示执行失败
     */
    public boolean replaceCatalinaShConfigAddress(String catalinaShPath, String url){
        try {
            File catalinaSh = new File(catalinaShPath);
            // Repeats the file check that allinoneConfigCenterAddress also performs. The only
            // difference is the log message written when the path is missing.
            if (catalinaSh.exists() && catalinaSh.isFile()){
                return allinoneConfigCenterAddress(catalinaShPath, url);
            } else {
                SystemMigrationLogger.info("找不到改文件，不进行weaver.allinone.configcenter.address配置修改，catalinaShPath:"+catalinaShPath);
            }

        } catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info( catalinaShPath+"//weaver.allinone.configcenter.address修改抛出异常:"+e.toString());
        }
        return false;
    }

    /**
     * 迁移机器部署二开和backserver的将catalina.sh文件中的Dweaver.remote.discovery.server-addr=http://10.12.200.194:23200改为新环境二开或backserver的连接地址
     * @param catalinaFilePath catalina.sh文件绝对路径
     * @param url 新环境已存在的二开地址或backserver地址
     * @return true:修改成功 false:修改失败
     */
    public boolean fixCatalinaShRemoteConfig(String catalinaFilePath, String url ){
        try {
            File file = new File(catalinaFilePath);
            if (file.exists() && file.isFile()) {
                String fileStr = ZookeeperService.readFileToString(catalinaFilePath);
                // Same matching shape as the configcenter pattern. The leading '-' of the JVM
                // option sits outside the match, so it survives the replace, and the value is
                // captured up to the first following space.
                Pattern pattern = Pattern.compile("Dweaver.remote.discovery.server-addr=.*? ");
                Matcher m = pattern.matcher(fileStr);
                while(m.find()){
                    String sourceStr = m.group();
                    if (null != sourceStr){
                        String targetStr = "Dweaver.remote.discovery.server-addr="+url+" ";
                        SystemMigrationLogger.info("替换后的remote信息为:"+targetStr);
                        // The replace result is not inspected. true is returned as soon as one
                        // match exists.
                        replaceFileStr(catalinaFilePath, sourceStr, targetStr);
                        return true;
                    }
                }
            } else {
                SystemMigrationLogger.info("未找到"+catalinaFilePath+"文件，修改catalina.sh配置失败，请联系赵甲，钱乙协助修改");
                return false;
            }

        } catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("catalinaFilePath:"+catalinaFilePath);
            SystemMigrationLogger.info("替换catalina.sh中的配置异常："+e.toString());
            return false;
        }
        // Reached when the file exists but holds no matching option.
        return false;
    }

    /**
     * 检查服务的regist.sh或catalina.sh中是否仍存在源环境IP，存在则返回提示信息
     * @param ips 源环境IP，多个以逗号分隔
     * @param serverName 服务名
     * @param installPath 服务安装路径
     * @return 提示信息，不存在时返回null
     */
    public String checkSourceIpExistNowEnv(String ips,String serverName,String installPath){
        // Any empty argument skips all checks and yields null, as if no source IP was found. A
        // null argument throws here because length() is called on it.
        if (ips.length() > 0 && serverName.length() > 0 && installPath.length() > 0){
            List<String> ipList = new ArrayList<String>();
            // Splitting drops empty pieces, so "a,,b" gives [a, b]. Without a comma the whole
            // string becomes the single entry. Entries are not trimmed, so "a, b" keeps " b" with
            // its space.
            if (ips.contains(",")){
                String[] arr = ips.split(",");
                for (String ip:arr){
                    if (null != ip && ip.length() > 0){
                        ipList.add(ip);
                    }
                }
            } else {
                ipList.add(ips);
            }
            // Gateway services, including names that contain gateway as part of a longer name, are
            // checked in their register script rather than catalina.sh. regist.sh is preferred,
            // and register.sh is used only when regist.sh is not a regular file.
            if (serverName.contains("gateway")){
                String registerSh = installPath+File.separator+"regist.sh";
                if (!new File(registerSh).isFile()){
                    registerSh = installPath+File.separator+"register.sh";
                }
                String contentStr = ZookeeperService.readFileToString(registerSh);
                for (String ip:ipList){
                    // Plain substring test. The first listed IP found in the file decides the
                    // message. A shorter IP also matches when it appears as the prefix of a longer
                    // one.
                    if (contentStr.contains(ip)){
                        return "该服务:"+serverName+"regist.sh中存在源环境IP"+ip+"配置，联系赵甲确认是否要调整";
                    }
                }
            } else {
                // Non-gateway services are checked in bin/catalina.sh. A missing file yields null,
                // the same as a file with no source IP.
                String catalinaSh = installPath+File.separator+"bin"+File.separator+"catalina.sh";
                File file = new File(catalinaSh);
                if (file.exists() && file.isFile()){
                    String contentStr = ZookeeperService.readFileToString(catalinaSh);
                    for (String ip:ipList){
                        if (contentStr.contains(ip)){
                            return "该服务:"+serverName+"的catalina.sh中存在源环境IP"+ip+"配置，联系赵甲确认是否要调整";
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * 检测周边服务安装目录（redis、elasticsearch、front、nacos、mongodb、slb、rabbitmq）是否未卸载干净，
     * 存在非空目录则返回提示需要先卸载
     * @return 提示信息，检测通过返回success
     */
    public static String checkAroudClear(String aroundInstallPath){
        // Only top-level subdirectories carrying one of the seven listed names are examined. A
        // listed directory that exists but is empty passes. The first non-empty one stops the scan
        // with its message. A missing or non-directory base path returns success.
        File arondDir = new File(aroundInstallPath);
        if (arondDir.exists() && arondDir.isDirectory()){
            SystemMigrationLogger.info("开始检测周边服务是存在:"+aroundInstallPath);
            // listFiles returns null when the directory cannot be read. That case falls through to
            // success.
            File[] arrDir = arondDir.listFiles();
            if (null != arrDir && arrDir.length > 0){
                for (File fi:arrDir){
                    if (fi.isDirectory() && (fi.getName().equals("redis") || fi.getName().equals("elasticsearch")  || fi.getName().equals("front") || fi.getName().equals("nacos")  || fi.getName().equals("mongodb") || fi.getName().equals("slb") || fi.getName().equals("rabbitmq"))){
                        File[] arrAroundDirPath = fi.listFiles();
                        if (null != arrAroundDirPath && arrAroundDirPath.length > 0){
                            return "周边服务"+fi.getName()+"未卸载干净，请先卸载";
                        }
                    }
                }
            }
        }
        return "success";
    }

    /**
     * 将前端zip包解压覆盖到nginx目录（合并部署时直接解压到安装路径）
     * @param sourceFileName 前端zip包路径
     * @param installPath 安装路径
     * @param mergeNginxFront 是否是合并机器上
     * @return true:表示处理成功，false 表示处理失败
     */
    public boolean e10frontBuildHandler(String sourceFileName, String installPath, String mergeNginxFront){
        File file = new File(sourceFileName);
        File buildDir = new File(installPath + File.separator + "nginx" + File.separator + "build");
        // mergeNginxFront "1" removes the nginx level from both the build directory and the
        // extraction target. Any other value uses installPath/nginx.
        if (mergeNginxFront.equals("1")){
            //如果部署在前端就是一份不需要多份nginx部署路径直接用installPath
            buildDir = new File(installPath + File.separator + "build");
        }
        try {
            // The build directory is created first so that the isDirectory check below can pass on
            // a fresh install. The mkdirs result is not checked.
            if (!buildDir.exists()){
                buildDir.mkdirs();
            }
        } catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("创建前端build目录报错"+e.toString());
        }
        if (file.exists() &&  file.isFile() && buildDir.isDirectory()){
            ZipFile zipFile = new ZipFile(sourceFileName);
            try {
                String destPath = installPath + File.separator + "nginx";
                // Extraction goes to the parent of build, not into build itself, so archive
                // entries land relative to that parent and overwrite existing files there.
                if (mergeNginxFront.equals("1")){
                    //如果部署在前端就是一份不需要多份nginx部署路径直接用installPath
                    destPath = installPath;
                }
                zipFile.extractAll(destPath);
                SystemMigrationLogger.info("解压覆盖前端文件完成:"+installPath + File.separator + "nginx");
                return true;
            } catch (ZipException e){
                e.printStackTrace();
                SystemMigrationLogger.info("处理e10-front的build目录过程抛出异常:"+e.toString());
            }
        }
        // Reached when the zip is missing, the build directory is absent, or extraction threw a
        // ZipException.
        SystemMigrationLogger.info("e10-front的build目录处理失败sourceFile:"+sourceFileName+"//installPath:"+installPath);
        return false;
    }

    /**
     * 修改imConfig.txt中的数据库信息：
     * 判断app/importantConfig/imConfig.txt是否存在，存在则将原数据库信息替换为新环境的，端口不同时一并替换端口
     * @param sourceStr 原生产环境的关于IM的数据库信息
     * @param targetStr 新环境的数据库信息
     * @return true:表示执行成功，false 表示执行失败
     */
    public boolean  imConfigTxtUpdatePwd(String sourceStr, String targetStr, String lastPort, String nowPort){
        // imConfig.txt is located under the robot resin home returned by HelperRobot, after the
        // path is normalised by ImUtil.formatPath, as app/importantConfig/imConfig.txt.
        String rootPath = ImUtil.formatPath(HelperRobot.getInstance().getRobotResinHome() + File.separator);
        String imConfigPath =  rootPath + "app" + File.separator + "importantConfig" + File.separator + "imConfig.txt";
        File imConfigFIle = new File(imConfigPath);
        if (null != imConfigFIle && imConfigFIle.exists() && imConfigFIle.isFile()){
            boolean falg = replaceFileStr(imConfigPath, sourceStr, targetStr);
            // The port swap runs only when both ports are non-empty and differ. It replaces every
            // occurrence of the old port text anywhere in the file. For example, lastPort 3306 and
            // nowPort 3307 turn each "3306" substring into "3307". The returned value reflects
            // only the first replace, not the port swap.
            if (null != lastPort && lastPort.length() > 0 && null != nowPort && nowPort.length() > 0 && !lastPort.equals(nowPort)){
                //端口不一样需要替换端口信息
                replaceFileStr(imConfigPath, lastPort, nowPort);
            }
            SystemMigrationLogger.info("替换"+imConfigPath+"中密码："+falg);
            return falg;
        }
        return false;
    }

    /**
     * 修改im_dbproxy_mysql.yml和weaver-im.properties文件中的IP和端口信息
     * @param sourceIp 源环境IP
     * @param targetIp 新环境IP
     * @param dbproxMysqlYmlPath  im_dbproxy_mysql.yml文件绝对路径
     * @param weaverProperties weaver-im.properties文件绝对路径
     * @return true:修改成功 false:表示修改失败
     */
    public boolean handlerWeaverImDbMsg(String sourceIp, String targetIp, String dbproxMysqlYmlPath, String weaverProperties, String lastPort, String nowPort){
        // The properties file is touched only when the yml file exists. The result is the
        // properties replace result when that file exists, otherwise the yml result, and false
        // when the yml is missing. Each file gets the same IP swap and, when ports differ, the
        // same port swap.
        File dbproxMysqlYmlFile = new File(dbproxMysqlYmlPath);
        boolean flag = false;
        if (dbproxMysqlYmlFile.exists()) {
            flag = replaceFileStr( dbproxMysqlYmlPath, sourceIp, targetIp);
            if (null != lastPort && lastPort.length() > 0 && null != nowPort && nowPort.length() > 0 && !lastPort.equals(nowPort)){
                //端口不一样需要替换端口信息
                replaceFileStr(dbproxMysqlYmlPath, lastPort, nowPort);
            }
            SystemMigrationLogger.info("修改im的dbproxy_mysql文件结果:"+flag);
            File weaverPropertiesFile = new File(weaverProperties);
            if (weaverPropertiesFile.exists()){
                flag = replaceFileStr(weaverProperties, sourceIp, targetIp);
                if (null != lastPort && lastPort.length() > 0 && null != nowPort && nowPort.length() > 0 && !lastPort.equals(nowPort)){
                    //端口不一样需要替换端口信息
                    replaceFileStr( weaverProperties, lastPort, nowPort);
                }
                SystemMigrationLogger.info("修改weaver-im.properties文件结果:"+flag);
                return flag;
            }
        }
        return flag;
    }

    /**
     * 清理migration目录下非当天创建的历史迁移文件夹
     * @return
     */
    public static boolean clearMigrationFile(){
        // Walks migration under the robot root path. Each subdirectory whose name lacks today's
        // yyyyMMdd string is deleted recursively. Plain files and today's folders are kept.
        String migrationFileDir = HelperRobot.getInstance().getRobotRootPath() + File.separator +"migration";
        File parentFileDir = new File(migrationFileDir);
        if (parentFileDir.exists() && parentFileDir.isDirectory()){
            SystemMigrationLogger.info("开始清理"+migrationFileDir+"下的文件夹中的文件");
            // Uses the default time zone through formateDate, so "today" follows the host clock
            // and zone.
            String todayStr = formateDate(System.currentTimeMillis(), "yyyyMMdd");
            SystemMigrationLogger.info("todayStr:"+todayStr);
            File[] files = parentFileDir.listFiles();
            // An empty migration directory returns false, the same as a missing one. true means at
            // least one entry was listed.
            if (null != files && files.length > 0){
                for (File file:files){
                    if (file.isDirectory()){
                        if (!file.getName().contains(todayStr)){
                            SystemMigrationLogger.info("该文件夹不是今天创建的，属于历史迁移文件夹，删除:"+file.getAbsolutePath());
                            deleteFolder(file);
                            SystemMigrationLogger.info("删除该文件夹下内容完成");
                        }
                    }
                }
                SystemMigrationLogger.info("删除"+migrationFileDir+"文件夹下的文件夹完成");
                return true;
            }
        } else {
            SystemMigrationLogger.info("该路径不是一个文件夹，无法清理上次迁移文件:"+migrationFileDir);
        }
        return false;
    }

    //使用传入的formatter格式化时间戳
    public static String formateDate(long time, String formatter) {

        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat(formatter).format(new Date(time));
    }
    /**
     * 删除文件夹及文件
     * @param folder
     */
    public static void deleteFolder(File folder) {
        // Depth-first: children are deleted before their directory, because File.delete does not
        // remove a non-empty directory. A path that does not exist is ignored. Delete results are
        // not returned.
        if (folder.exists()){
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        deleteFolder(file);
                    }
                }
            }
            folder.delete();

        }
    }

    /**
     * 处理weaver-im所需的gcc库：
     * 第一步：weaver-im/bin/libc/ 已存在则不需要处理
     * 第二步：没有则创建目录weaver-im/bin/libc/
     * 第三步：解压安装路径下的gcc.zip
     * 第四步：将gcc/lib/libstdc++.so.6.0.20拷贝为weaver-im/bin/libc/libstdc++.so.6
     * 第五步：修改weaver-im/bin/start-all.sh，在启动IM服务处加入export LD_LIBRARY_PATH
     * @param installPath
     * @return
     */
    public boolean gccLibHandler(String installPath){
        // The libc directory under weaver-im/bin is both the marker and the destination. If it
        // already exists, the whole step is treated as done and true is returned without reading
        // gcc.zip.
        String libcPath = installPath + File.separator + "weaver-im" + File.separator + "bin" + File.separator + "libc";
        SystemMigrationLogger.info("gccLibHandler---->libcPath："+libcPath);
        File libcFile = new File(libcPath);
        if (null != libcFile && libcFile.exists() && libcFile.isDirectory()){
            SystemMigrationLogger.info("新版本im迁移时已不再需要处理gcc问题");
            return true;
        } else {
            // libc is created before gcc.zip is checked, because the library copy below writes
            // into it.
            libcFile.mkdirs();
            String gccLibPath = installPath + File.separator + "gcc.zip";
            SystemMigrationLogger.info("开始处理weaver-im所需的gcc的包:"+gccLibPath);
            File gccFile = new File(gccLibPath);
            if (gccFile.exists() && gccFile.isFile()){
                ZipFile file = new ZipFile(gccLibPath);
                try {
                    // Extracting into installPath is expected to produce installPath/gcc, which
                    // the next step requires. A ZipException stops here with false.
                    file.extractAll(installPath);
                } catch (ZipException e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("解压gcc的包失败");
                    return false;
                }
                SystemMigrationLogger.info("解压gcc.zip结束，开始给gcc文件夹赋权");
                File gccDir = new File(installPath+File.separator+"gcc");
                if (gccDir.exists() && gccDir.isDirectory()){
                    // The versioned library gcc/lib/libstdc++.so.6.0.20 is the only file taken
                    // from the archive.
                    File libstdcFile = new File(gccDir.getAbsoluteFile() + File.separator + "lib" + File.separator + "libstdc++.so.6.0.20");
                    if (null != libstdcFile && libstdcFile.exists() && libstdcFile.isFile()){
                        // The copy is given the name libstdc++.so.6, which the dynamic loader
                        // looks up by, so the LD_LIBRARY_PATH export added below makes this copy
                        // visible to the IM process.
                        boolean cpoyFlag = FileUtil.copyFileUsingFileChannels(libstdcFile.getAbsolutePath(), libcPath + File.separator + "libstdc++.so.6");//拷贝成libstdc++.so.6名字
                        if (cpoyFlag){
                            SystemMigrationLogger.info("拷贝libstdc++.so.6完成，开始修改start-all.sh脚本");
                            File startAllSh = new File(installPath + File.separator + "weaver-im" + File.separator + "bin" + File.separator + "start-all.sh");
                            if (null != startAllSh && startAllSh.exists() && startAllSh.isFile()){
                                String content = ZookeeperService.readFileToString(startAllSh.getAbsolutePath());
                                // Matches from the first 正在启动IM服务 to the nearest following double
                                // quote on the same line. The match is replaced by the message
                                // ending in ...", a blank line, and an export that prepends
                                // weaver-im/bin/libc under installPath to the existing
                                // LD_LIBRARY_PATH.
                                Pattern pattern = Pattern.compile("(正在启动IM服务).*?(\\\")");
                                String target = "正在启动IM服务...\"\n" +
                                        "\n"+"export LD_LIBRARY_PATH="+ installPath+File.separator + "weaver-im/bin/libc/:$LD_LIBRARY_PATH"+"\n";
                                Matcher m = pattern.matcher(content);
                                // Only the first match is used, and the method returns that
                                // replace result. replaceFileStr rewrites every identical
                                // occurrence of the matched text.
                                while (m.find()){
                                    String sourceStr = m.group();
                                    if (null != sourceStr){
                                        boolean flag = replaceFileStr(startAllSh.getAbsolutePath(), sourceStr, target+"\n");
                                        SystemMigrationLogger.info("gccLibHandler--->flag:"+flag);
                                        return flag;
                                    }
                                }
                            } else {
                                SystemMigrationLogger.info("找不到start-all.sh脚本："+startAllSh.getAbsolutePath());
                            }
                        } else {
                            SystemMigrationLogger.info("拷贝libstdc++.so.6失败libstdcFile:"+libstdcFile.getAbsolutePath());
                        }

                    }
                }
            }
        }
        // Reached when gcc.zip, the gcc directory or the library is missing, the copy fails,
        // start-all.sh is missing, or the start-all.sh message is not found.
        return false;
    }

    /**
     * 解压，赋权，修改中间件
     * @param installPath 安装路径
     * @param lastInstallPath 源路径
     * @return true 表示修改成功，false表示修改失败
     */
    public boolean migrationServer(String installPath, String lastIp, String sourceFileName, String serverDirName, String ip, String lastInstallPath, String lastPort, String nowPort, String sourceNameSpace, String newNameSpace, String jdkPath, String lastNginxUrl, String nowNginxUrl){
        // The zip is expected at installPath/sourceFileName and is extracted into installPath
        // itself. serverDir only gets content if archive entries start with serverDirName.
        String zipAbsPath = installPath + File.separator + sourceFileName;
        String serverDir = installPath +File.separator + serverDirName;
        File DirFile = new File(serverDir);

        if (!DirFile.exists() && !DirFile.isDirectory()){
            DirFile.mkdirs();
        }

        ZipFile file = new ZipFile(zipAbsPath);
        SystemMigrationLogger.info("开始进下文件解压，解压后的目录是："+serverDir);
        boolean imflag = false;
        boolean linuxFlag = false;
        //解压失败时改用Linux的unzip命令解压
        try {
            // A zip4j failure only sets linuxFlag. Extraction is then retried below with unzip -o,
            // which overwrites existing files without prompting.
            file.extractAll(installPath);
        } catch (Exception e){
            SystemMigrationLogger.info("解压失败，开始尝试通过Linux命令解压");
            linuxFlag = true;
            e.printStackTrace();
        }


        try {
            //通过Linux命令进行处理
            if (linuxFlag){
                // This string is built only for logging. runCommand passes the arguments
                // separately, so paths are not parsed by a shell.
                String commandZipFile = "unzip -o "+ zipAbsPath + " -d " +installPath;
                SystemMigrationLogger.info("开始解压文件:"+commandZipFile);
                String resZip = runCommand("unzip", "-o", zipAbsPath, "-d", installPath);
                SystemMigrationLogger.info("解压结果:"+resZip);
            }
            SystemMigrationLogger.info("解压完成,开始给文件夹赋权修改中间件配置chmod -R  755 "+serverDir);
            // Applies chmod -R 755 to serverDir only. runCommand returns only combined output, so
            // the exit status is not inspected here.
            runCommand("chmod", "-R", "755", serverDir);

            // Substring tests on the zip path decide the per-service handling. Any path containing
            // weaver-im goes through gccLibHandler and later returns true before the catalina.sh
            // handling.
            if (zipAbsPath.contains("weaver-im")){
                imflag = true;
                //处理libc问题
                boolean flag = gccLibHandler(installPath);
                SystemMigrationLogger.info("处理gcc包结果:" + flag);
            }

            // weaver-open-gateway does not contain the text weaver-gateway, because "open-" sits
            // between the two parts. The gateway and open-gateway blocks therefore select on
            // different names.
            if (zipAbsPath.contains("weaver-gateway")){
                String startSh = installPath+File.separator+"weaver-gateway"+File.separator+"start.sh";
                String stopSh = installPath+File.separator+"weaver-gateway"+File.separator+"stop.sh";
                // Ports, nacos address and install root are each swapped as literal text across
                // the whole of start.sh and stop.sh. Both files must exist, or all three swaps are
                // skipped.
                if (new File(startSh).exists() && new File(stopSh).exists()){
                    //网关将端口信息更新
                    replaceFileStr(startSh, lastPort, nowPort);
                    replaceFileStr(stopSh, lastPort, nowPort);
                    SystemMigrationLogger.info("开始修改gateway的start.sh和stop.sh脚本中端口:"+lastPort+"---->"+nowPort);

                    //获取全局变量中的nacos地址
                    //修改网管中start.sh和stop.sh脚本中的nacos地址
                    replaceFileStr(startSh, lastNacosUrl, nowNacosUrl);
                    // Uses the shared static nacos fields, which the caller sets before this
                    // method runs.
                    replaceFileStr(stopSh, lastNacosUrl, nowNacosUrl);
                    SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本nacos地址:"+ lastNacosUrl +"---->"+nowNacosUrl);

                    // The install root to swap is the parent of lastInstallPath. For example,
                    // lastInstallPath /a/b/weaver-gateway gives /a/b, which is replaced with
                    // installPath.
                    String lastPath = new File(lastInstallPath).getParent();
                    String nowPath = installPath;
                    replaceFileStr(startSh, lastPath, nowPath);
                    replaceFileStr(stopSh, lastPath, nowPath);
                    SystemMigrationLogger.info("修改gateway的start.sh和stop.sh脚本中安装路径:"+ lastPath +"---->"+nowPath);

                } else {
                    SystemMigrationLogger.info("找不到gateway的start.sh和stop.sh脚本:"+startSh+"//"+stopSh);
                }
                // Prefers regist.sh and falls back to register.sh, the same choice
                // checkSourceIpExistNowEnv makes.
                String register_sh = installPath+ File.separator+"weaver-gateway"+File.separator+"regist.sh";
                if (!new File(register_sh).isFile()){
                    register_sh = installPath+ File.separator+"weaver-gateway"+File.separator+"register.sh";
                }
                // The unit file name carries the old port, weaver-gateway_<lastPort>.service. It
                // is later copied to systemd under the new port's name.
                String servicePath = installPath+File.separator+"weaver-gateway"+File.separator+"weaver-gateway_"+lastPort+".service";
                if (new File(register_sh).exists()){
                    String lastPath = new File(lastInstallPath).getParent();
                    String nowPath = installPath;
                    boolean flag_register = false;
                    boolean flag_service = false;
                    // getParent is null when lastInstallPath has no parent component. In that case
                    // the path swaps in the register script and unit file are skipped.
                    if (null != lastPath && null != nowPath){
                         flag_register = replaceFileStr(register_sh, lastPath, nowPath);
                         flag_service = replaceFileStr(servicePath, lastPath, nowPath);
                        SystemMigrationLogger.info("flag_register："+flag_register+"//flag_service:"+flag_service);
                    }
                    boolean nacosFlag = replaceFileStr(register_sh, lastNacosUrl, nowNacosUrl);
                    boolean portFlag = replaceFileStr(register_sh, lastPort, nowPort);
                    //将gateway的dubbo中的IP信息替换
                    String lastDubboIp =  "dubbo.protocol.host="+lastIp;
                    String nowDubboIp = "dubbo.protocol.host="+ip;
                    // The dubbo host key is replaced first, with the key name included. The
                    // bare-IP replace that follows then catches only old IPs outside that key.
                    boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp);
                    replaceFileStr(register_sh, lastIp, ip);

                    SystemMigrationLogger.info("修改weaver-gateway中nacos信息："+nacosFlag+"//修改port信息:"+portFlag+"//修改dubbo:"+dubboFlag);
                } else {
                    SystemMigrationLogger.info("修改weaver-gateway配置失败，找不到regist.sh文件:"+register_sh);
                }

                File lastServiceFile = new File(servicePath);

                // A missing unit file is only logged. The copy below is still attempted, and a
                // failed copy skips the reload.
                if (!lastServiceFile.exists()) {
                    SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:"+servicePath);
                }
                // The new unit goes to the fixed /lib/systemd/system directory named with nowPort.
                // daemon-reload runs only after a successful copy, so systemd picks up the new
                // unit file.
                String newServicePath ="/lib/systemd/system"+File.separator+"weaver-gateway_"+nowPort+".service";
                boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
                if (newFlag){
                    String systemctlShell = "systemctl  daemon-reload";
                    UtilShell.doLinuxShellByJava(systemctlShell);
                }
            }
            
            // Same steps as the weaver-gateway block, with weaver-open-gateway in every script,
            // register and unit file path.
            if (zipAbsPath.contains("weaver-open-gateway")){
                String startSh = installPath+File.separator+"weaver-open-gateway"+File.separator+"start.sh";
                String stopSh = installPath+File.separator+"weaver-open-gateway"+File.separator+"stop.sh";
                if (new File(startSh).exists() && new File(stopSh).exists()){
                    //网关将端口信息更新
                    replaceFileStr(startSh, lastPort, nowPort);
                    replaceFileStr(stopSh, lastPort, nowPort);
                    SystemMigrationLogger.info("开始修改open-gateway的start.sh和stop.sh脚本中端口:"+lastPort+"---->"+nowPort);

                    //获取全局变量中的nacos地址
                    //修改网管中start.sh和stop.sh脚本中的nacos地址
                    replaceFileStr(startSh, lastNacosUrl, nowNacosUrl);
                    replaceFileStr(stopSh, lastNacosUrl, nowNacosUrl);
                    SystemMigrationLogger.info("修改opengateway的start.sh和stop.sh脚本nacos地址:"+ lastNacosUrl +"---->"+nowNacosUrl);

                    String lastPath = new File(lastInstallPath).getParent();
                    String nowPath = installPath;
                    replaceFileStr(startSh, lastPath, nowPath);
                    replaceFileStr(stopSh, lastPath, nowPath);
                    SystemMigrationLogger.info("修改open-gateway的start.sh和stop.sh脚本中安装路径:"+ lastPath +"---->"+nowPath);

                } else {
                    SystemMigrationLogger.info("找不到open-gateway的start.sh和stop.sh脚本:"+startSh+"//"+stopSh);
                }
                String register_sh = installPath+ File.separator+"weaver-open-gateway"+File.separator+"regist.sh";
                if (!new File(register_sh).isFile()){
                    register_sh = installPath+ File.separator+"weaver-open-gateway"+File.separator+"register.sh";
                }
                String servicePath = installPath+File.separator+"weaver-open-gateway"+File.separator+"weaver-open-gateway_"+lastPort+".service";
                if (new File(register_sh).exists()){
                    String lastPath = new File(lastInstallPath).getParent();
                    String nowPath = installPath;
                    boolean flag_register = false;
                    boolean flag_service = false;
                    if (null != lastPath && null != nowPath){
                         flag_register = replaceFileStr(register_sh, lastPath, nowPath);
                         flag_service = replaceFileStr(servicePath, lastPath, nowPath);
                        SystemMigrationLogger.info("flag_register："+flag_register+"//flag_service:"+flag_service);
                    }

                    boolean nacosFlag = replaceFileStr(register_sh, lastNacosUrl, nowNacosUrl);
                    boolean portFlag = replaceFileStr(register_sh, lastPort, nowPort);
                    //将gateway的dubbo中的IP信息替换
                    String lastDubboIp =   "dubbo.protocol.host="+lastIp;
                    String nowDubboIp =    "dubbo.protocol.host="+ip;
                    boolean dubboFlag = replaceFileStr(register_sh, lastDubboIp, nowDubboIp);
                    replaceFileStr(register_sh, lastIp, ip);

                    SystemMigrationLogger.info("修改weaver-open-gateway中nacos信息："+nacosFlag+"//修改port信息:"+portFlag+"//修改dubbo:"+dubboFlag);
                } else {
                    SystemMigrationLogger.info("修改weaver-open-gateway配置失败，找不到regist.sh文件:"+register_sh);
                }
                File lastServiceFile = new File(servicePath);

                if (!lastServiceFile.exists()) {
                    SystemMigrationLogger.info("找不到该文件，无法修复gateway相关内容:"+servicePath);
                }
                String newServicePath ="/lib/systemd/system"+File.separator+"weaver-open-gateway_"+nowPort+".service";
                boolean newFlag = FileUtil.copyFileUsingFileChannels(servicePath, newServicePath);
                if (newFlag){
                    String systemctlShell = "systemctl  daemon-reload";
                    UtilShell.doLinuxShellByJava(systemctlShell);
                }
            }

            //创建logs目录,方便安装进行判断
            if (!new File(installPath+File.separator+serverDirName+File.separator+"logs").exists()){
                // logs is created for every service type before the early returns below, so IM and
                // Windows-source services get it too.
                new File(installPath+File.separator+serverDirName+File.separator+"logs").mkdirs();
            }
            // IM archives end here with success. Their start scripts are not rewritten by this
            // method.
            if (imflag){
                return true;
            }

            // A source path containing windows skips every catalina.sh edit and reports success.
            if (lastInstallPath.contains("windows")){
                SystemMigrationLogger.info("Windows迁移Linux攒不出来catalina.sh，后续统一处理");
                return true;
            }
            String catalina_sh_path = installPath+File.separator+serverDirName +File.separator +"bin" + File.separator +"catalina.sh";
            SystemMigrationLogger.info("catalina_sh_path:"+catalina_sh_path);

            // Trailing separators are stripped from both paths so the literal replace lines up.
            // For example, lastInstallPath /a/E10, installPath /b and serverDirName E10 give
            // /a/E10 → /b/E10, because /b lacks E10 and the source folder name is appended.
            String sourceStrtPath = new File(lastInstallPath).getAbsolutePath();
            if (sourceStrtPath.endsWith(File.separator)){
                sourceStrtPath = sourceStrtPath.substring(0,sourceStrtPath.length()-1);
            }
            String targetPath = installPath;
            if (targetPath.endsWith(File.separator)){
                targetPath = targetPath.substring(0,targetPath.length()-1);
            }
            // When installPath already contains serverDirName, it is used as the target path
            // unchanged.
            if (!targetPath.contains(serverDirName)){
                targetPath = targetPath+File.separator+new File(sourceStrtPath).getName();
            }
            //将安装路径进行替换
            replaceFileStr(catalina_sh_path, sourceStrtPath, targetPath);
            //替换nginx地址
            replaceFileStr(catalina_sh_path, lastNginxUrl, nowNginxUrl);
            // modifyServerCatalinaSh gets the service directory under installPath and decides the
            // return value. The namespace swap that follows runs only when both names are longer
            // than one character, and it does not affect the result.
            boolean modifyFlag = modifyServerCatalinaSh(installPath+File.separator+serverDirName, lastIp, ip, lastInstallPath, jdkPath);
            if (null != sourceNameSpace && sourceNameSpace.length() > 1 && null != newNameSpace && newNameSpace.length() > 1){
                SystemMigrationLogger.info("替换nameSpace,原来的nameSpace为:"+sourceNameSpace+"//newNameSpace:"+newNameSpace);
                replaceFileStr(catalina_sh_path, sourceNameSpace, newNameSpace);
            }
            if (modifyFlag){
                SystemMigrationLogger.info("修改服务配置成功:"+serverDirName);
                return true;
            } else {
                SystemMigrationLogger.info("修改服务配置失败:"+serverDirName);
                return false;
            }
        }catch (Exception e){
            // Any exception after extraction, including a failing chmod or unzip process, ends the
            // migration with false.
            e.printStackTrace();
            SystemMigrationLogger.info("解压,赋权,修改中间件配置抛出异常:"+e.toString());
            return false;
        }
    }

    /**
     * 迁移windows环境到linux环境
     * @param installPath 安装路径
     * @return true 表示修改成功，false表示修改失败
     */
    public boolean migrationServerWindowsToLinux(String installPath, String sourceFileName, String serverDirName){
        // Same extraction-with-fallback, chmod and logs steps as migrationServer, with no script
        // or configuration rewriting. Success means these steps did not throw.
        String zipAbsPath = installPath + File.separator + sourceFileName;
        String serverDir = installPath +File.separator + serverDirName;
        File DirFile = new File(serverDir);

        if (!DirFile.exists() && !DirFile.isDirectory()){
            DirFile.mkdirs();
        }

        ZipFile file = new ZipFile(zipAbsPath);
        SystemMigrationLogger.info("开始进下文件解压，解压后的目录是："+serverDir);
        boolean linuxFlag = false;
        //解压失败时改用Linux的unzip命令解压
        try {
            // A zip4j failure switches to the system unzip below, exactly as in migrationServer.
            file.extractAll(installPath);
        } catch (Exception e){
            SystemMigrationLogger.info("解压失败，开始尝试通过Linux命令解压");
            linuxFlag = true;
            e.printStackTrace();
        }


        try {
            //通过Linux命令进行处理
            if (linuxFlag){
                String commandZipFile = "unzip -o "+ zipAbsPath + " -d " +installPath;
                SystemMigrationLogger.info("开始解压文件:"+commandZipFile);
                String resZip = runCommand("unzip", "-o", zipAbsPath, "-d", installPath);
                SystemMigrationLogger.info("解压结果:"+resZip);
            }
            SystemMigrationLogger.info("解压完成,开始给文件夹赋权修改中间件配置chmod -R  755 "+serverDir);
            runCommand("chmod", "-R", "755", serverDir);


            //创建logs目录,方便安装进行判断
            if (!new File(installPath+File.separator+serverDirName+File.separator+"logs").exists()){
                new File(installPath+File.separator+serverDirName+File.separator+"logs").mkdirs();
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("解压,赋权,修改中间件配置抛出异常:"+e.toString());
            return false;
        }
    }


    /**
     * 修改中间件catalina.sh中的安装地址
     * @param installPath 中间件安装地址
     * @param sourceIp 源环境IP地址
     * @param targetIp 新环境IP地址
     * @param sourceInstallPath 原环境安装路径
     * @param jdkPath 新环境jdk路径
     * @return
     */
    public static boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp, String sourceInstallPath, String jdkPath){
        // Dispatches on substrings of installPath. weaver-im paths go to handleWeaverImStartSh,
        // gateway paths return true because migrationServer already edited them, and all other
        // paths get JAVA_HOME, dubbo, escheduler and nacos edits in bin/catalina.sh.
        if (installPath.contains("weaver-im")){
            return handleWeaverImStartSh(installPath, sourceInstallPath);
        } else if (installPath.contains("weaver-im-leveldb")){
            return true;
        }  else if (installPath.contains("weaver-gateway")){
            SystemMigrationLogger.info("weaver-gateway在上一步已特殊处理");
            return true;
        } else if (installPath.contains("weaver-open-gateway")){
            SystemMigrationLogger.info("weaver-open-gateway在上一步已特殊处理");
            return true;
        } else {
            if (null != new File(installPath) && new File(installPath).isDirectory()){
                String catalina_sh_path = installPath+File.separator+"bin"+File.separator+"catalina.sh";
                if (null != new File(catalina_sh_path) && new File(catalina_sh_path).isFile()){

                    // The JAVA_HOME result is only logged. The return value comes from the dubbo,
                    // escheduler and nacos rewrite.
                    boolean flag = exportJavaHomePath( jdkPath, catalina_sh_path);
                    SystemMigrationLogger.info("处理catalina.sh的export javahome结果:" + flag);

                    return  replaceFileDubboAndNacosStr(catalina_sh_path, sourceIp, targetIp);
                }
            }
        }
        // Reached when the service directory or its bin/catalina.sh is missing.
        return false;
    }

    /**
     * 将catalina.sh中的export JAVA_HOME行替换为新的jdk路径
     * @param jdkPath
     * @param catalinaPath
     * @return
     */
    public static boolean exportJavaHomePath(String jdkPath, String catalinaPath){
        try {
            // Collects each whole line matching export JAVA_HOME with any spacing. Each collected
            // line text is then replaced with export JAVA_HOME=<jdkPath>. For example, "export
            // JAVA_HOME=/old/jdk" becomes "export JAVA_HOME=/new/jdk".
            List<String> exportJDKList = new ArrayList<>();
            // try-with-resources closes the reader before any rewrite, so the file is not held
            // open while replaceFileStr writes it.
            try (BufferedReader reader = new BufferedReader(new FileReader(catalinaPath))) {
            Pattern regex = Pattern.compile("export\\s+JAVA_HOME.*");
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = regex.matcher(line);
                // matches() requires the whole line to fit, so lines indented before export are
                // not collected.
                if (matcher.matches()) {
                    exportJDKList.add(line);
                }
            }
            }
            if (null != exportJDKList && exportJDKList.size() > 0){
                for (String str:exportJDKList){
                    String target = "export JAVA_HOME="+jdkPath;
                    replaceFileStr(catalinaPath, str, target);
                }
                // true when at least one export line was found. Individual replace results are not
                // checked.
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("处理catalina.sh中的export jdk问题");
            return false;
        }
        // Reached when the file has no matching export line.
        return false;
    }
    //是否是单体机环境
    public static boolean standAlone = false;

    //处理IM启动脚本需要把weaver_install变量修改位新安装路径的功能
    public static boolean handleWeaverImStartSh(String installPath, String sourceStartPath){
        String include_start_sh = installPath+File.separator +"bin"+File.separator+"include.sh";
        String include_stop_sh =installPath+File.separator+"bin"+File.separator+"include_stop.sh";
        try {
            //im系统所有子目录的启动脚本中的weaver_install变量都要被替换
            if (null != new File(include_start_sh) && new File(include_start_sh).exists()){
                // include_stop.sh is edited only when include.sh exists. Exceptions in this part
                // are printed and do not stop the per-subservice loop below.
                boolean flag = replaceFileStr(include_start_sh, sourceStartPath, installPath);
                SystemMigrationLogger.info("修改"+include_start_sh +"//"+flag);
                if (null != new File(include_stop_sh) && new File(include_stop_sh).exists()){
                     flag = replaceFileStr(include_stop_sh, sourceStartPath, installPath);
                    SystemMigrationLogger.info("修改"+include_stop_sh +"//"+flag);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Each direct child directory whose lower-cased name contains weaver-im and holds a
        // start.sh gets sourceStartPath replaced with installPath.
        File[] fileImDir =new File(installPath).listFiles();
        if (null != fileImDir && fileImDir.length > 0){
            for (File file:fileImDir){
                //替换weaver-im各子服务目录下start.sh中的安装路径
                try {
                    String startPath = file.getAbsoluteFile() + File.separator + "start.sh";
                    if (file.isDirectory() && file.getName().toLowerCase().contains("weaver-im") && new File(startPath).isFile()){
                        boolean flag = replaceFileStr(startPath, sourceStartPath, installPath);
                        SystemMigrationLogger.info("修改"+startPath +"//"+flag);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    return false;
                }
            }
            // true whenever the directory listing is non-empty, even if no child matched. An empty
            // or unreadable directory gives false.
            return true;
        } else {
            SystemMigrationLogger.info("无法获取到weaver-im下的子服务启动脚本:"+installPath);
            return false;
        }

    }

    /**
     * 将文件中找到的第一个IP替换为新环境IP
     * @param filePath 需要修改文件路径
     * @param ip 新环境IP信息
     * @return true :修改成功 false:修改失败
     */
    public static boolean replaceCfgSlave(String filePath, String ip){
        try {
            File file = new File(filePath);
            if (file.exists() && file.isFile()){
                String conent = ZookeeperService.readFileToString(filePath);
                // Loose pattern: any four dot-separated groups of 1 to 3 digits, with no range
                // check. Only the first match's text is used, but every occurrence of that text in
                // the file is replaced.
                Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
                Matcher m = pattern.matcher(conent);
                while(m.find()){
                    String sourceStr = m.group();
                    if (null != sourceStr){
                        SystemMigrationLogger.info("handlerLeveldbCfg--->sourceStr:"+sourceStr+"///targetIp："+ip);
                        boolean flag = replaceFileStr(file.getAbsolutePath(), sourceStr, ip);
                        SystemMigrationLogger.info("文件修改结束:"+file.getAbsolutePath()+"//flag:"+flag);
                        if (!flag){
                            SystemMigrationLogger.info(filePath+"修改IP失败,请联系赵甲确认是否有影响");
                        }
                        // Returns on the first match, so a file listing several different IPs has
                        // only the first one changed.
                        return  flag;
                    }
                }
                // Reached when the file exists but contains no dotted-quad text.
                SystemMigrationLogger.info("找不到改文件"+filePath+"中存在IP信息，不进行替换");
            } else {
                SystemMigrationLogger.info("该文件不存在，不进行修改孙丙要求的IP信息:"+filePath);
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("替换IP抛出异常:"+e.toString());
        }
        return false;
    }

    /**
     * 修改weaver-im下config/etc中leveldb相关配置文件里的IP
     * @return
     */
    public boolean levelDbModify(String weaverImPath, String ip){

        // Six fixed file names under weaver-im/config/etc are processed in order. A missing file
        // is only logged and does not stop the rest.
        File ppchatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_ppchat_leveldb.xml");
        File groupLevelXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_group_leveldb.xml");
        File groupLevelYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "leveldb-group.yml");
        File ppchatYml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "leveldb-ppchat.yml");
        File helperGroupXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_helper_group-ldb.xml");
        File helperppChatXml = new File(weaverImPath + File.separator + "config" + File.separator + "etc" + File.separator + "weaver_helper_ppchat-ldb.xml");
        try {

            boolean flag = modifyLevelMsg(ppchatXml, ip);
            if (!flag){
                SystemMigrationLogger.info("修改"+ppchatXml+"失败");
            }
            flag = modifyLevelMsg(groupLevelXml, ip);
            if (!flag){
                SystemMigrationLogger.info("修改"+groupLevelXml+"失败");
            }
            flag = modifyLevelMsg(groupLevelYml, ip);
            if (!flag){
                SystemMigrationLogger.info("修改"+groupLevelYml+"失败");
            }
            flag = modifyLevelMsg(ppchatYml, ip);
            if (!flag){
                SystemMigrationLogger.info("修改"+ppchatYml+"失败");
            }
            flag = modifyLevelMsg(helperGroupXml, ip);
            if (!flag){
                SystemMigrationLogger.info("修改"+helperGroupXml+"失败");
            }
            flag = modifyLevelMsg(helperppChatXml, ip);
            if (!flag){
                SystemMigrationLogger.info("修改"+helperppChatXml+"失败");
            }
            // Returns true whatever the per-file results. Only an exception gives false.
            return  true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 替换文件中IP
     */
    public boolean modifyLevelMsg(File file, String targetIp){
        if (file.exists() && file.isFile()){
            try {
                String fileStr = ZookeeperService.readFileToString(file.getAbsolutePath());
                // Each octet is limited to 0–255. The separator is an unescaped dot, so any single
                // character between groups also matches.
                Pattern pattern = Pattern.compile("((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))).){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))");
                Matcher m = pattern.matcher(fileStr);
                // Every match is replaced in turn, and each replace rewrites the file. The matcher
                // still runs over the text read once at the start, so later matches come from the
                // original content.
                while(m.find()){
                    String sourceStr = m.group();
                    if (null != sourceStr){
                        SystemMigrationLogger.info("leveldb中需要被替换的信息sourceStr:"+sourceStr+"///targetIp："+targetIp);
                        replaceFileStr( file.getAbsolutePath(), sourceStr, targetIp);
                        SystemMigrationLogger.info("文件修改结束:"+file.getAbsolutePath());
                    }
                }
            }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("修改leveldb中的信息出现异常:"+e.toString());
                }
                // true once the file exists, even when reading threw or no IP was present.
                return true;
            } else {
            SystemMigrationLogger.info("需要改文件不存在:"+file.getAbsolutePath());
        }
        return false;
    }

    /**
     * Makes three sequential read-replace-write passes over the same file: dubbo host, escheduler
     * executor IP, then the nacos address. Each pass rereads the file so it sees the previous
     * pass's output.
     */
    public static boolean replaceFileDubboAndNacosStr(String filePath, String sourceStr, String targetStr){
        //修改dubbo
        String sourceStrDubbo = "dubbo.protocol.host="+sourceStr;
        // Keys are matched together with the old IP appended. Only these two settings change, not
        // other places where the IP appears.
        String targetStrDubbo = "dubbo.protocol.host="+targetStr;
        try{
            // FileReader and FileWriter use the platform default charset, so the file is decoded
            // and re-encoded with it.
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn =fis.read(data))>0){
                String str = String.valueOf(data,0,rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            // Literal replace of every occurrence, with no regex interpretation of the IP's dots.
            str = str.replace(sourceStrDubbo, targetStrDubbo);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        //调整escheduler的ip
        String sourceStrEs = "weaver.escheduler.executor.ip="+sourceStr;
        // Same full-file pass as the dubbo step, applied to the escheduler executor IP key.
        String targetStrEs = "weaver.escheduler.executor.ip="+targetStr;
        try{
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn =fis.read(data))>0){
                String str = String.valueOf(data,0,rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            str = str.replace(sourceStrEs, targetStrEs);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        //单体机环境不修改nacos地址
        if (standAlone){
            // standAlone is the shared static flag. When it is true, the dubbo and escheduler
            // edits stay written and the method reports success without touching nacos.
            SystemMigrationLogger.info("单体环境，不做naocos修改");
            return true;
        }
        SystemMigrationLogger.info("dubbo配置修改完成，开始修改nacos配置");
        // The nacos pass needs lastNacosUrl non-null and longer than one character, and
        // nowNacosUrl longer than one character.
        if (null != lastNacosUrl && lastNacosUrl.length() > 1 && nowNacosUrl.length() > 1){
            SystemMigrationLogger.info("开始修改配置，将"+lastNacosUrl+"///修改为:"+ nowNacosUrl);
            try{
                FileReader fis = new FileReader(filePath);
                char[] data = new char[1024];
                int rn = 0;
                StringBuilder sb = new StringBuilder();
                while ((rn =fis.read(data))>0){
                    String str = String.valueOf(data,0,rn);
                    sb.append(str);
                }
                fis.close();
                String str = sb.toString();
                str = str.replace(lastNacosUrl, nowNacosUrl);
                FileWriter out = new FileWriter(filePath);
                out.write(str.toCharArray());
                out.close();
                SystemMigrationLogger.info("修改"+filePath+"//中nacos配置成功");
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        } else {
            // Returns false when the nacos fields are unset, even though the dubbo and escheduler
            // edits were already written.
            SystemMigrationLogger.info("修改tomcat中间件的catalina.sh中nacos配置失败:");
            return false;
        }

    }
    /**
     * 基于模板的catalina.sh，替换其中的jdk路径、部署路径、nginx地址、二开地址、E10地址、user.home，
     * 并按服务名替换server.xml中的端口
     * @return
     */
    public boolean fixCatalinaShForRobotService(String e10AddressUrl, String nowNginxUrl, String  otherAddressUrl, String catalinaSh,  String serverXml, String serverPort, String serverName, String jdkPath ){
        SystemMigrationLogger.info("catalinafilePath:"+catalinaSh);
        // Rewrites fixed literal paths, addresses and ports in the catalina.sh template with
        // values derived from the arguments, and returns true whatever each replace reports.
        boolean flag =  replaceFileStr(catalinaSh, "/opt/3242/jdk", jdkPath);
        SystemMigrationLogger.info("替换jdk路径为:"+jdkPath+",结果："+flag);


        String parentPath = "";

        try {
            // For catalina.sh at <root>/<service>/bin/catalina.sh, parentPath is <root>. For
            // example, /x/y/E10/bin/catalina.sh gives /x/y. A path with too few levels throws
            // NullPointerException, which is caught here.
            parentPath = new File(catalinaSh).getParentFile().getParentFile().getParent();
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取父级路径异常"+e.toString());
        }
        // The deployment-path literal must be replaced before the shorter user.home literal
        // further down. That shorter literal is a prefix of both this one and the jdk literal, so
        // running it first would break both longer matches.
        flag =  replaceFileStr(catalinaSh, "/opt/3242/e10-server0", parentPath);
        SystemMigrationLogger.info("替换部署路径为:"+parentPath+",结果："+flag);

        flag =   replaceFileStr(catalinaSh, "http://10.12.251.55:10600", nowNginxUrl);

        SystemMigrationLogger.info("替换nginx地址为:"+nowNginxUrl+",结果："+flag);


        // An empty otherAddressUrl removes the whole remote discovery -D option. Otherwise only
        // its address literal is swapped. The two branches never both run.
        if (otherAddressUrl.length() < 1){
            SystemMigrationLogger.info("当前环境里，不存在二开服务，需要删除掉E10/bin/catalina.sh中关于二开地址的配置");
            flag =   replaceFileStr(catalinaSh, "-Dweaver.remote.discovery.server-addr=http://10.12.251.55:23200", "");
        } else {
            flag =   replaceFileStr(catalinaSh, "http://10.12.251.55:23200", otherAddressUrl);
        }
        SystemMigrationLogger.info("替换二开地址为:"+otherAddressUrl+",结果："+flag);
        // The E10 address literal differs from the secondary-development literal only by port, so
        // the two replaces do not overlap.
        flag =   replaceFileStr(catalinaSh, "http://10.12.251.55:23000", e10AddressUrl);
        SystemMigrationLogger.info("替换E10地址为:"+e10AddressUrl+",结果："+flag);

        //user.home需要是部署目录的上级目录
        if (new File(parentPath).isDirectory()){
            try {
                // user.home becomes the parent of parentPath. For example, parentPath /x/y gives
                // /x. This step is skipped when parentPath is not a directory.
                flag =  replaceFileStr(catalinaSh, "/opt/3242", new File(parentPath).getParent());
                SystemMigrationLogger.info("替换-Duser.home=地址为:"+new File(parentPath).getParent()+",结果："+flag);
            } catch (Exception e){
                e.printStackTrace();
                SystemMigrationLogger.info("获取更父级路径失败"+e.toString());
            }
        }
        // Only one server.xml port literal is swapped, chosen by the first matching substring of
        // serverName in this order. Names matching none leave server.xml unchanged.
        if (serverName.contains("weaver-intunifyauth-backserver")){
            flag = replaceFileStr(serverXml, "23100", serverPort);
            SystemMigrationLogger.info("替换backserver端口为:"+serverPort+",结果："+flag);
        } else if (serverName.contains("secondev")){
            flag = replaceFileStr(serverXml, "23200", serverPort);
            SystemMigrationLogger.info("替换二开端口为:"+serverPort+",结果："+flag);
        } else if (serverName.contains("E10")){
            flag = replaceFileStr(serverXml, "23000", serverPort);
            SystemMigrationLogger.info("替换E10端口为:"+serverPort+",结果："+flag);
        }
        return true;
    }

    /**
     * 处理文件中字符串
     * 参数一：文件路径
     * 参数二：需要被替换的字符
     * 参数三：需要替换的内容
     *
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        // Reads the file in 1024-char chunks, applies String.replace to every literal occurrence
        // with no regex, then rewrites the whole file through FileWriter, which truncates it
        // first. true means the rewrite completed, including when sourceStr was absent. Any
        // exception, such as a missing file or a null argument, is printed and yields false.
        try{
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn =fis.read(data))>0){
                String str = String.valueOf(data,0,rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            // Every occurrence is replaced, not only the first. For example, replacing "80" with
            // "81" also changes "8080" into "8181".
            str = str.replace(sourceStr, targetStr);
            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private static String runCommand(String... command) throws Exception {
        // The command and its arguments go straight to the process without a shell, so spaces in
        // paths need no quoting.
        ProcessBuilder builder = new ProcessBuilder(command);
        // stderr is merged into stdout so a single read drains both streams, and the child cannot
        // stall on a full error pipe while this method waits.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        // Waits only after the output is fully read. The exit code is discarded, and the caller
        // gets just the combined text.
        process.waitFor();
        return sb.toString();
    }

    public static String readTxtFileContent(String txtFilePath) {
        // Each line is trimmed, and the lines are joined with no separator. For example, lines " a
        // " and "b" give "ab". A missing file or a read error returns whatever text was collected,
        // which may be empty.
        StringBuffer sb = new StringBuffer("");
        File f = new File(txtFilePath);
        FileReader fileinput = null;
        BufferedReader reader = null;
        if (f.exists() == true) {
            try {
                fileinput = new FileReader(f);
                reader = new BufferedReader(fileinput);
                String tempString = "";
                while ((tempString = reader.readLine()) != null) {
                    tempString = tempString.trim();
                    sb.append(tempString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both readers are closed in finally, so the file handle is released even when
                // reading throws.
                try {
                    if(null != reader){
                        reader.close();
                    }
                    if(null != fileinput) {
                        fileinput.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return sb.toString();

    }

}
