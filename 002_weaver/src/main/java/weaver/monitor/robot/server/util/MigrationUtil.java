/*
 * Edits the scripts and configuration files of installed services when they are moved to a new
 * host: it reads and writes the install.conf service list, changes JVM options in catalina.sh,
 * disables Tomcat's shutdown port, patches nginx location blocks, resets JAVA_HOME exports, and
 * rewrites paths, ports and IPs in weaver-im and gateway scripts. Most edits read the whole file
 * into memory, change it line by line or as one string, and then overwrite the file in place, and
 * several first copy it to a *_back file beside it. The four-argument replaceFileStr is the shared
 * tool: it puts a key such as "dubbo.protocol.host=" in front of both strings so that only the
 * value after that key changes. buidConfigForCheckEnv writes the same install.conf that
 * parseInstallConf reads. Most I/O failures are printed and turned into a false, null or empty
 * result, while buidConfigForCheckEnv wraps a write failure in a RuntimeException.
 */
package weaver.monitor.robot.server.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.UtilShell;

public class MigrationUtil {

    /**
     * Root of the migration scripts directory, which is /usr/e-monitor-robot/script/migration on
     * Linux. parseInstallConf and buidConfigForCheckEnv both find destscript/install.conf under
     * it, so changing this public non-final field moves both the reader and the writer.
     */
    public static String DEST_SCRIPTION = "/usr" + File.separator +
            "e-monitor-robot" + File.separator + "script" + File.separator + "migration";

    private static Logger logger = LogManager.getLogger(MigrationUtil.class.getName());

    /**
     * Field separator inside one install.conf entry. String.split reads it as a regex, and '#' has
     * no special meaning there, so it matches the seven characters literally.
     */
    public static String MIGRATION_CONF_SEPARATOR = "#######";

    /**
     * 获取目标实例的配置信息
     *
     * @return
     */
    public static List<Map<String, String>> parseInstallConf() {
        // Each entry becomes a map with the keys serverName and serverPort. If install.conf is
        // missing, holds one character or less, or has no entry with two or three fields, the list
        // stays empty and is returned as null.
        List<Map<String, String>> list = new ArrayList<>();
        String install_conf_path = DEST_SCRIPTION + File.separator + "destscript" + File.separator + "install.conf";
        File installConfFile = new File(install_conf_path);
        if (installConfFile.exists()) {
            String installConfString = MigrationUtil.readTxtFileContent(install_conf_path);
            if (null != installConfString && installConfString.length() > 1) {
                // readTxtFileContent trims each line and joins them with no separator, so entries
                // may span lines. Each entry splits into name then port: two parts as the platform
                // uploads the list, or three (name, port, package path) in the SVC_Port value that
                // buidConfigForCheckEnv writes, whose name follows the value's opening quote.
                // Entries with any other number of fields are skipped.
                String[] arrServer = installConfString.split(",");
                if (null != arrServer && arrServer.length > 0) {
                    for (String serverStr : arrServer) {
                        if (null != serverStr && serverStr.contains(MIGRATION_CONF_SEPARATOR)) {
                            String[] arr = serverStr.split(MIGRATION_CONF_SEPARATOR);
                            if (null != arr && (arr.length == 2 || arr.length == 3)) {
                                // The name starts after the last double quote in the first field.
                                // For example, `SVC_Port="svcA` gives "svcA". With no quote,
                                // lastIndexOf returns -1 and the whole field is kept.
                                String serverName = arr[0].substring(arr[0].lastIndexOf('"') + 1);
                                String serverPort = arr[1];
                                Map<String, String> serverMap = new HashMap<>();
                                serverMap.put("serverName", serverName);
                                serverMap.put("serverPort", serverPort);
                                list.add(serverMap);
                            }
                        }
                    }
                }
            }
        }
        // An empty result is returned as null and not as an empty list, so callers must test for
        // null.
        if (null != list && list.size() > 0) {
            return list;
        }
        return null;
    }


    public static boolean addConfig(String filePath, String value) {
        // readFileToString joins the lines with no separator, so the presence check looks at the
        // file with its line breaks removed.
        String catalinaString = MigrationUtil.readFileToString(filePath);
        // A plain substring test, so a value that already appears inside a longer option also
        // counts as present and leaves the file unchanged.
        if (catalinaString.contains(value)) {
            logger.info("该服务已存在需要修改的配置值，不再插入");
            return true;
        }
        if (catalinaString.contains("-Ddubbo.registry.address")) {
            boolean flag = MigrationUtil.replaceFileStr(filePath, "-Ddubbo.registry.address"
                    , " " + value + " -Ddubbo.registry.address", "");
            return flag;
        }
        logger.info("当前环境的tomcat没有核心参数-Ddubbo.registry.address无法进行追加");
        return false;
    }

    public static boolean deleteConfig(String catalinaPath, String value) {
        File catalinaShFile = new File(catalinaPath);

        // The backup is always named catalina.sh_back in the target file's directory, whatever the
        // target file is called. A failed copy is only printed, and the edit still goes ahead.
        try {
            // 源文件路径
            Path source = Paths.get(catalinaPath);

            // 获取源文件所在的父目录
            Path parentPath = source.getParent();

            // 目标文件路径，将源文件名替换为 "catalina.sh_back"
            Path destination = parentPath.resolve("catalina.sh_back");

            // 复制并重命名文件
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);

            System.out.println("文件复制并重命名成功。");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
            StringBuilder content = new StringBuilder();
            String line;
            Boolean querySuccess = false;
            while ((line = reader.readLine()) != null) {
                if (line.contains(value)) {
                    Pattern pattern = Pattern.compile("-Ddubbo.registry.address=.*?(?=\\s|\"|$)");
                    line = pattern.matcher(line).replaceAll(" ");
                }
                // readLine strips \n or \r\n, so the file is rewritten with LF line endings only
                // and always ends with a newline.
                content.append(line).append('\n');
            }
            reader.close();
            BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
            writer.write(content.toString());
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public static boolean updateConfig(String catalinaPath, String value) {
        try {
            String query = null;
            String[] split = value.split("=");
            // Values with more than one '=' return false before any file is touched, except the
            // debug agent option. Otherwise only "-Xmx4g" or "key=val" shapes go on.
            if (split.length > 2 && !value.startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=")) {
                return false;
            }
            // query is the key whose current value gets replaced. Known options map to a fixed key
            // ending in '=', except -Xmx and -Xms, which have no '='. Any other value uses the
            // text before its first '=' plus '='. For example, "-Xmx4g" gives "-Xmx", and
            // "-Dfoo=bar" gives "-Dfoo=".
            query = split[0];
            if (value.startsWith("-Xmx")) {
                query = "-Xmx";
            } else if (value.startsWith("-Xms")) {
                query = "-Xms";
            } else if (value.startsWith("-Dweaver.framework.registrycenter.register=")) {
                query = "-Dweaver.framework.registrycenter.register=";
            } else if (value.startsWith("-Dweaver.framework.registrycenter.registermode=")) {
                query = "-Dweaver.framework.registrycenter.registermode=";
            } else if (value.startsWith("-Dweaver.framework.configcenter.address")) {
                query = "-Dweaver.framework.configcenter.address=";
            } else if (value.startsWith("-Dweaver.framework.configcenter.type=")) {
                query = "-Dweaver.framework.configcenter.type=";
            } else if (value.startsWith("-Dweaver.framework.configcenter.enabled")) {
                query = "-Dweaver.framework.configcenter.enabled=";
            } else if (value.startsWith("-Dweaver.framework.registrycenter.instanceport")) {
                query = "-Dweaver.framework.registrycenter.instanceport=";
            } else if (value.startsWith("-Dweaver.framework.registrycenter.address")) {
                query = "-Dweaver.framework.registrycenter.address=";
            } else if (value.startsWith("-Dweaver.framework.registrycenter.type")) {
                query = "-Dweaver.framework.registrycenter.type=";
            } else if (value.startsWith("-Dweaver.framework.registrycenter.enabled")) {
                query = "-Dweaver.framework.registrycenter.enabled=";
            } else if (value.startsWith("-DisUseAsyncCacheFactoryBean")) {
                query = "-DisUseAsyncCacheFactoryBean=";
            } else if (value.startsWith("-DisAopFilter")) {
                query = "-DisAopFilter=";
            } else if (value.startsWith("-DisBeanLazy")) {
                query = "-DisBeanLazy=";
            } else if (value.startsWith("-DisBeanCache")) {
                query = "-DisBeanCache=";
            } else if (value.startsWith("-DisUseBindTypeCache")) {
                query = "-DisUseBindTypeCache=";
            } else if (value.startsWith("-DisUseCacheFilterType")) {
                query = "-DisUseCacheFilterType=";
            } else if (value.startsWith("-DisUseParallelSmartSingleton")) {
                query = "-DisUseParallelSmartSingleton=";
            } else if (value.startsWith("-DisUseParallelAddMapper")) {
                query = "-DisUseParallelAddMapper=";
            } else if (value.startsWith("-DisUseParallelMybatisParse")) {
                query = "-DisUseParallelMybatisParse=";
            } else if (value.startsWith("-DisUseParallelRunner")) {
                query = "-DisUseParallelRunner=";
            } else if (value.startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=")) {
                query = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=";
            } else if (value.startsWith("-Dweaver.log4j.limit.flag=")) {
                query = "-Dweaver.log4j.limit.flag=";
            } else if (value.startsWith("-Dweaver.log4j.limit.slice=")) {
                query = "-Dweaver.log4j.limit.slice=";
            } else if (value.startsWith("-Dweaver.log4j.limit.warning=")) {
                query = "-Dweaver.log4j.limit.warning=";
            } else if (value.startsWith("-Dweaver.log4j.limit.error=")) {
                query = "-Dweaver.log4j.limit.error=";
            } else {
                query = split[0] + "=";
            }
            File catalinaShFile = new File(catalinaPath);
            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
            StringBuilder content = new StringBuilder();
            String line;
            Boolean querySuccess = false;
            while ((line = reader.readLine()) != null) {
                // query is used as a regex, so its dots match any character. The value it replaces
                // runs over letters, digits and _.-:/?=& and stops at spaces, quotes and commas.
                // For example, `-Xms1g -Xmx2g` with value -Xmx4g becomes `-Xms1g -Xmx4g`. value is
                // a replaceAll replacement string, so any '$' or '\' in it is read specially.
                if (line.contains(query)) {
                    querySuccess = true;
                    line = line.replaceAll(query + "[A-Za-z0-9_\\.\\-\\:\\/\\?\\=\\&]+", value);
                }
                content.append(line).append('\n');
            }
            reader.close();
            // The file is rewritten even when no line matched, which also normalises its line
            // endings before the second pass.
            BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
            writer.write(content.toString());
            writer.close();
            //需要二次写入
            if (!querySuccess) {
                catalinaShFile = new File(catalinaPath);
                reader = new BufferedReader(new FileReader(catalinaShFile));
                content = new StringBuilder();
                String line2;
                while ((line2 = reader.readLine()) != null) {
                    if (line2.trim().startsWith("JAVA_OPTS") && !querySuccess) {
                        querySuccess = true;
                        line2 = line2.substring(0, line2.length() - 1) + " " + value + "\"";
                    }
                    content.append(line2).append('\n');
                }
                reader.close();
                writer = new BufferedWriter(new FileWriter(catalinaShFile));
                writer.write(content.toString());
                writer.close();
            }
            // true is returned whether or not either pass found a place for the value.
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean updateConfigForTomcat(String catalinaPath) {
        try {
            File catalinaShFile = new File(catalinaPath);
            // The backup is written as server.xml_back next to the given file, and a failed copy
            // is only printed.
            try {
                // 源文件路径
                Path source = Paths.get(catalinaPath);

                // 获取源文件所在的父目录
                Path parentPath = source.getParent();

                // 目标文件路径，将源文件名替换为 "server.xml_back"
                Path destination = parentPath.resolve("server.xml_back");

                // 复制并重命名文件
                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);

                System.out.println("文件复制并重命名成功。");
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
            StringBuilder content = new StringBuilder();
            String line;
            Boolean querySuccess = false;
            while ((line = reader.readLine()) != null) {
                // Only lines holding `<Server port=` are changed. On such a line every numeric
                // port attribute and the shutdown attribute become -1, so `<Server port="8005"
                // shutdown="SHUTDOWN">` turns into `<Server port="-1" shutdown="-1">`. Attributes
                // on a following line are not touched.
                if (line.contains("<Server port=")) {
                    querySuccess = true;
                    line = line.replaceAll("port=\"\\d+\"", "port=\"-1\"");
                    line = line.replaceAll("shutdown=\"([^\"]*)\"", "shutdown=\"-1\"");
                }
                content.append(line).append('\n');
            }
            reader.close();
            BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
            writer.write(content.toString());
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean nginxFixweapp(String catalinaPath) {
        try {
            File catalinaShFile = new File(catalinaPath);
            // A file patched by an earlier run that was not finished is left as it is.
            if (new String(Files.readAllBytes(catalinaShFile.toPath())).contains("proxy_set_header fromopenapi 1;")) {
                return true;
            }
            // The backup is weapp.conf_back next to the given file, and a failed copy is only
            // printed.
            try {
                // 源文件路径
                Path source = Paths.get(catalinaPath);

                // 获取源文件所在的父目录
                Path parentPath = source.getParent();

                // 目标文件路径，将源文件名替换为 "weapp.conf_back"
                Path destination = parentPath.resolve("weapp.conf_back");

                // 复制并重命名文件
                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);

                System.out.println("文件复制并重命名成功。");
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
            StringBuilder content = new StringBuilder();
            String line;
            Boolean querySuccess = false;
            // Each of these four flags follows one location block: 0 means not seen, 1 means its
            // location line was read and the rewrite is awaited, and 2 means handled. A later
            // location line of the same kind sets the flag back to 1.
            Integer openserver = 0;
            Integer openapi = 0;
            Integer idewhisk = 0;
            Integer openapiLocation = 0;
            Integer foundNum = 0;
            Integer foundStep = 3;
            while ((line = reader.readLine()) != null) {
                if (line.contains("location /openserver ") && line.contains("{")) {
                    openserver = 1;
                    foundNum = 0;
                }
                if (line.contains("location /papi/openapi ") && line.contains("{")) {
                    openapi = 1;
                    foundNum = 0;
                }
                if (line.contains("location /idewhisk ") && line.contains("{")) {
                    idewhisk = 1;
                    foundNum = 0;
                }
                if (line.contains("location /openapi ") && line.contains("{")) {
                    openapiLocation = 1;
                    foundNum = 0;
                }

                // One counter serves all four blocks and is reset on a match and at each of the
                // location lines above. The location line counts as 1, so the rewrite must sit
                // within the next two lines (count 3).
                if (openserver == 1 || openapi == 1 || idewhisk == 1 || openapiLocation == 1) {
                    // A flag left at 1 because its rewrite never came within the window keeps the
                    // shared counter rising on every later line, until some location line resets
                    // it.
                    foundNum++;
                }

                // The openserver and papi/openapi rewrites are kept and a header line is added
                // after them. A file that already holds the header was left as it is above.
                if (openserver == 1 && foundNum <= foundStep
                        && line.contains("rewrite ^/openserver/(.*)$ /$1 break;")) {
                    // The new header line always gets three spaces of indent, whatever the indent
                    // of the rewrite line.
                    content.append(line).append('\n');
                    content.append("   proxy_set_header fromopenapi 1;").append('\n');
                    openserver = 2;
                    foundNum = 0;
                    continue;
                }
                if (openapi == 1 && foundNum <= foundStep
                        && line.contains("rewrite ^/papi/openapi/(.*)$ /$1 break;")) {
                    content.append(line).append('\n');
                    content.append("   proxy_set_header fromopenapi 1;").append('\n');
                    openapi = 2;
                    foundNum = 0;
                    continue;
                }
                if (idewhisk == 1 && foundNum <= foundStep
                        && line.contains("rewrite ^/idewhisk/(.*)$ /$1 break;")) {
                    // The idewhisk rewrite directive is replaced by one space, so the directive is
                    // removed and any other text on the line stays. The escaped ^ and $ match
                    // literally, and (.*) matches the literal "(.*)" in the file.
                    line = line.replaceAll("rewrite \\^/idewhisk/(.*)\\$ /\\$1 break;", " ");
                    content.append(line).append('\n');
                    idewhisk = 2;
                    foundNum = 0;
                    continue;
                }
                if (openapiLocation == 1 && foundNum <= foundStep
                        && line.contains("rewrite ^/openapi/(.*)$ /$1 break;")) {
                    line = line.replaceAll("rewrite \\^/openapi/(.*)\\$ /\\$1 break;", " ");
                    content.append(line).append('\n');
                    openapiLocation = 2;
                    foundNum = 0;
                    continue;
                }
                // This is reached by every line that none of the four rewrite branches took, since
                // those branches use continue.
                content.append(line).append('\n');
            }
            reader.close();
            BufferedWriter writer = new BufferedWriter(new FileWriter(catalinaShFile));
            writer.write(content.toString());
            writer.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getNginxConfig(String catalinaPath) {
        try {
            File catalinaShFile = new File(catalinaPath);
            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
            StringBuilder content = new StringBuilder();
            String line;
            Boolean querySuccess = false;
            while ((line = reader.readLine()) != null) {
                // Returns the first line containing "listen" anywhere, including commented lines,
                // unchanged and with its indent. null means no such line or a read error.
                if (line.contains("listen")) {
                    querySuccess = true;
                    reader.close();
                    return line;
                }
                content.append(line).append('\n');
            }
            reader.close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getConfigValue(String catalinaPath, String value) {
        String query = null;
        try {
            query = value;
            File catalinaShFile = new File(catalinaPath);
            BufferedReader reader = new BufferedReader(new FileReader(catalinaShFile));
            StringBuilder content = new StringBuilder();
            String line;
            Boolean querySuccess = false;
            while ((line = reader.readLine()) != null) {
                if (line.contains(query)) {
                    String regex = query + "([^\\s]+)";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        reader.close();
                        return matcher.group(1);
                    }
                }
            }
            reader.close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 修改服务的启动脚本
     *
     * @param installPath
     * @param sourceIp
     * @param targetIp
     * @param sourceInstallPath
     * @param jdkPath
     * @return
     */
    public static boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp, String sourceInstallPath, String jdkPath) {
        // Paths containing a weaver-im directory use their own start scripts and never reach
        // catalina.sh.
        if (installPath.contains("weaver-im" + File.separator)) {
            return handleWeaverImStartSh(installPath, sourceInstallPath);
        }
        // 修改ip地址
        if (null != new File(installPath) && new File(installPath).isDirectory()) {
            String catalina_sh_path = installPath + File.separator + "bin" + File.separator + "catalina.sh";
            if (null != new File(catalina_sh_path) && new File(catalina_sh_path).isFile()) {
                // JAVA_HOME is rewritten first, and its result is only logged.
                boolean flag = exportJavaHomePath(jdkPath, catalina_sh_path);
                logger.info("exportJavaHomePath:" + flag);
                // The prefixes mean only the IP after these two keys changes, and other
                // occurrences of the source IP stay. The result of the executor-ip replacement is
                // ignored, and the method returns that of the dubbo host replacement.
                MigrationUtil.replaceFileStr(catalina_sh_path, sourceIp, targetIp, "weaver.escheduler.executor.ip=");
                return MigrationUtil.replaceFileStr(catalina_sh_path, sourceIp, targetIp, "dubbo.protocol.host=");
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr) {
        try {
            StringBuilder sb = new StringBuilder();
            try (FileReader fis = new FileReader(filePath)) {
                char[] data = new char[1024];
                int rn = 0;
                // read returns -1 at end of file, which ends the loop.
                while ((rn = fis.read(data)) > 0) {
                    String str = String.valueOf(data, 0, rn);
                    sb.append(str);
                }
            }

            // String.replace swaps every literal occurrence, not regex matches. true is returned
            // even if nothing was replaced, and false only when reading or writing throws.
            String str = sb.toString().replace(sourceStr, targetStr);
            try (FileWriter out = new FileWriter(filePath)) {
                out.write(str.toCharArray());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 修改所有的JAVA_HOME的配置
     *
     * @param jdkPath
     * @param catalinaPath
     */
    public static boolean exportJavaHomePath(String jdkPath, String catalinaPath) {
        try {
            List<String> exportJDKList = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new FileReader(catalinaPath));
            // matches() needs the whole line to start with export, so an indented export JAVA_HOME
            // line is not collected.
            Pattern regex = Pattern.compile("export\\s+JAVA_HOME.*");
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = regex.matcher(line);
                if (matcher.matches()) {
                    exportJDKList.add(line);
                }
            }
            reader.close();
            if (null != exportJDKList && exportJDKList.size() > 0) {
                for (String str : exportJDKList) {
                    String target = "export JAVA_HOME=" + jdkPath;
                    // Each collected line is replaced wherever its text appears in the file, and
                    // the file is re-read and rewritten once per line. For example, "export
                    // JAVA_HOME=/opt/jdk8" becomes "export JAVA_HOME=" followed by jdkPath. With
                    // no collected line, false is returned and the file is left as it is.
                    replaceFileStr(catalinaPath, str, target);
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * weaver-im特殊化处理启动脚本
     *
     * @param installPath
     * @param sourceStartPath
     * @return
     */
    public static boolean handleWeaverImStartSh(String installPath, String sourceStartPath) {
        //存在一个公共的include.sh脚本 需要优先进行修改
        String include_start_sh = installPath + File.separator + "bin" + File.separator + "include.sh";
        // include_stop.sh is only looked at when include.sh exists. In both files, every
        // occurrence of the source start path becomes installPath.
        String include_stop_sh = installPath + File.separator + "bin" + File.separator + "include_stop.sh";
        try {
            if (null != new File(include_start_sh) && new File(include_start_sh).exists()) {
                boolean flag = MigrationUtil.replaceFileStr(include_start_sh, sourceStartPath, installPath, "");
                logger.info("修改" + include_start_sh + "//" + flag);
                if (null != new File(include_stop_sh) && new File(include_stop_sh).exists()) {
                    flag = MigrationUtil.replaceFileStr(include_stop_sh, sourceStartPath, installPath, "");
                    logger.info("修改" + include_stop_sh + "//" + flag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // listFiles returns null when installPath is not a directory or cannot be read, and that
        // gives false here, as an empty directory does.
        File[] fileImDir = new File(installPath).listFiles();
        if (null != fileImDir && fileImDir.length > 0) {
            for (File file : fileImDir) {
                try {
                    String startPath = file.getAbsoluteFile() + File.separator + "start.sh";
                    // Only immediate subdirectories whose lower-cased name contains weaver-im and
                    // that hold a start.sh file are edited. The result of each replacement is only
                    // logged, so the method still returns true when these edits fail.
                    if (file.isDirectory() && file.getName().toLowerCase().contains("weaver-im") && new File(startPath).isFile()) {
                        boolean flag = MigrationUtil.replaceFileStr(startPath, sourceStartPath, installPath, "");
                        logger.info("修改" + startPath + "//" + flag);
                    }
                } catch (Exception e) {
                    // An exception stops the loop, so the subdirectories after this one keep their
                    // old paths.
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            logger.info("无法获取到weaver-im下的子服务启动脚本:" + installPath);
            return false;
        }
        return true;
    }

    /**
     * 全文本替换
     *
     * @param filePath
     * @param sourceStr
     * @param targetStr
     * @param prefix
     * @return
     */
    public static boolean replaceFileStr(String filePath, String sourceStr, String targetStr, String prefix) {
        // The prefix is put in front of both strings. For example, prefix "server.port=" with 8080
        // and 9090 replaces "server.port=8080" by "server.port=9090". The prefixed source is a
        // plain substring, so "server.port=80" would also match the start of "server.port=8080"
        // and give "server.port=9080".
        return replaceFileStr(filePath, prefix + sourceStr, prefix + targetStr);
    }

    /**
     * 读取文本内容并拼接为单行
     *
     * @param fileName
     * @return
     */
    public static String readFileToString(String fileName) {
        // Lines are joined with no separator, so line breaks vanish. A missing file is printed and
        // gives an empty string. Scanner.hasNext looks for a token, so trailing lines holding only
        // whitespace are not read.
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
     * 处理网关服务迁移节点复制配置文件
     *
     * @param serverName
     * @param lastPort
     * @param newPort
     * @param lastIp
     * @param newIp
     * @param lastPath
     * @param installPath
     * @return
     */
    public static boolean handlerGateWay(String serverName, String lastPort, String newPort, String lastIp, String newIp, String lastPath, String installPath) {
        if (null == serverName || serverName.length() < 1) {
            logger.info("处理网关服务迁移节点复制配置文件失败，serverName:" + serverName);
            return false;
        }
        try {
            String register_sh = installPath + File.separator + "regist.sh";
            // A trailing separator is stripped so that replacing the old path keeps the separator
            // that follows it in the files. For example, "/opt/gw/" becomes "/opt/gw".
            if (lastPath.endsWith(File.separator)) {
                lastPath = lastPath.substring(0, lastPath.length() - 1);
            }
            //处理regist.sh文件
            boolean flag_register = replaceFileStr(register_sh, lastPath, installPath, "");
            logger.info("handlerGateWay-->flag_register:" + flag_register);
            // Paths are rewritten before ports. In regist.sh only the port after server.port=
            // changes, while start.sh and stop.sh below get every occurrence of the old port text
            // replaced.
            boolean flag_register_port = replaceFileStr(register_sh, lastPort, newPort, "server.port=");
            logger.info("handlerGateWay-->flag_register_port:" + flag_register_port);

            //处理默认的service
            String newServicePath = "/usr/lib/systemd/system" + File.separator + serverName + "_" + newPort + ".service";
            // The systemd unit is found by the new port in its file name, so the unit is expected
            // to have been created already under serverName_newPort.service.
            boolean flag_service = replaceFileStr(newServicePath, lastPath, installPath, "");
            logger.info("handlerGateWay-->flag_service:" + flag_service);

            //处理start.sh与stop.sh中的端口变化
            String start_sh = new File(register_sh).getParent() + File.separator + "start.sh";
            String stop_sh = new File(register_sh).getParent() + File.separator + "stop.sh";
            boolean port_startFlag = replaceFileStr(start_sh, lastPort, newPort, "");
            logger.info("handlerGateWay-->port_startFlag:" + port_startFlag);
            boolean port_stopFlag = replaceFileStr(stop_sh, lastPort, newPort, "");
            logger.info("handlerGateWay-->port_stopFlag:" + port_stopFlag);

            //处理dubbo.protocol.host与weaver.escheduler.executor.ip
            boolean dubboFlag = replaceFileStr(register_sh, lastIp, newIp, "dubbo.protocol.host=");
            logger.info("handlerGateWay-->dubboFlag:" + dubboFlag);
            boolean esFlag = replaceFileStr(register_sh, lastIp, newIp, "weaver.escheduler.executor.ip=");
            logger.info("handlerGateWay-->esFlag:" + esFlag);
            //处理读写权限
            String command = "chmod -R 775 -- " + quoteShellArg(installPath);
            UtilShell.getInstance().doLinuxShellScrollByStrings(command, null, null);
            //重新加载systemd服务配置
            String systemctlShell = "systemctl  daemon-reload";
            // daemon-reload is needed so that systemd reads the unit file edited above.
            UtilShell.getInstance().doLinuxShellScrollByStrings(systemctlShell, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("修改gateway相关配置失败" + e.getMessage());
            return false;
        }
        return true;
    }

    private static String quoteShellArg(String arg) {
        // The argument is wrapped in single quotes, and each embedded quote becomes '\'' (close
        // the quote, an escaped quote, reopen). For example, /opt/a'b becomes '/opt/a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * 读取文本文件中的内容
     *
     * @param txtFilePath
     * @return
     */
    public static String readTxtFileContent(String txtFilePath) {
        // Every line is trimmed and appended with no separator, so indentation and line breaks are
        // lost. A missing file gives an empty string.
        StringBuffer sb = new StringBuffer("");
        File f = new File(txtFilePath);
        FileReader fileinput = null;
        BufferedReader reader = null;
        if (f.exists()) {
            try {
                fileinput = new FileReader(f);
                reader = new BufferedReader(fileinput);
                String tempString;
                while ((tempString = reader.readLine()) != null) {
                    tempString = tempString.trim();
                    sb.append(tempString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != reader) {
                        reader.close();
                    }
                    if (null != fileinput) {
                        fileinput.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 自动化构建配置文件给指定的环境进行测试使用
     *
     * @param targetPath
     * @param serverName
     * @param targetPort
     * @param destPackagePath
     * @param javaHome
     * @return
     */
    public static boolean buidConfigForCheckEnv(String targetPath, String serverName, String targetPort, String destPackagePath, String javaHome) {
        //需要刷新JAVA_HOME
        javaHome = HelperRobot.getInstance().getRobotResinHome() + "jdk" + File.separator + "bin";
        // javaHome now holds the path from HelperRobot's getRobotResinHome followed by jdk/bin,
        // whatever value the caller passed. The concatenation adds no separator before jdk, so
        // that path is expected to end with one.
        List<String> targetInstallConfig = new ArrayList<>();
        //直接配置该配置文件的语法规则
        targetInstallConfig.add("# 基础配置");
        targetInstallConfig.add("## 安装目录");
        targetInstallConfig.add("INSTALL_DIR=" + targetPath);
        targetInstallConfig.add("## Service 端口");
        // For example, svcA, 8080 and /pkg are written as SVC_Port="svcA#######8080#######/pkg",
        // with the opening quote marking where parseInstallConf finds the name.
        targetInstallConfig.add("SVC_Port=\"" + serverName + MIGRATION_CONF_SEPARATOR + targetPort + MIGRATION_CONF_SEPARATOR + destPackagePath + "\"");
        targetInstallConfig.add("# JAVA_HOME");
        targetInstallConfig.add("JAVA_HOME=\"" + javaHome + "\"");
        File file = new File(DEST_SCRIPTION + File.separator + "destscript" + File.separator + "install.conf");
        try {
            // FileUtils.writeLines replaces any existing install.conf and ends each line with the
            // system line separator.
            FileUtils.writeLines(file, targetInstallConfig);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return false;
    }
}
