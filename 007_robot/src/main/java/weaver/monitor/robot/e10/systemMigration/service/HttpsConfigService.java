/*
 * Sets up HTTPS for an Nginx install tree and can undo the change. modifySlbWeappConfigFile is the
 * entry point: it copies server.pem and server.key from installPath into conf/ssl, then calls
 * handlerNewNginxConfig. When conf.d/weaver_ssl.conf exists, that method copies the pair into
 * ssl_file and rewrites the port in that file. When it does not, it returns "old", and the entry
 * point backs up conf.d/weapp.conf and inserts listen/ssl directives into it.
 * httpsConfigFaildRookBak restores weapp.conf, but only from a backup named
 * weapp.conf_<currentTime>_bak in conf.d. httpsModifyE10CasCoreConfig is separate and edits one
 * key in a properties file.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.e10.util.BakupSystemLogger;

/**
 * @Description： https配置信息处理
 */
public class HttpsConfigService {


    /**
     * 启动https配置相关检测失败，将weapp.conf还原
     *
     * @param currentTime
     * @param installPath
     */
    public boolean httpsConfigFaildRookBak(String currentTime, String installPath) {
        // The backup path is derived from currentTime. For example, installPath /opt/nginx with
        // currentTime 123 gives /opt/nginx/conf.d/weapp.conf_123_bak, so the caller must reuse the
        // time value that named the backup.
        String filePath = installPath + File.separator + "conf.d" + File.separator + "weapp.conf";
        String bakFilePath = filePath + "_" + currentTime + "_bak";
        if (!(new File(bakFilePath).exists() && new File(bakFilePath).isFile())) {
            BakupSystemLogger.info("weapp.conf文件备份不存在，无法回滚");
            return false;
        }

        // The live file is deleted before the copy. File.delete returns false when weapp.conf is
        // absent, so in that case the rollback stops here even though a backup exists.
        boolean deleteFlag = new File(filePath).delete();
        if (!deleteFlag) {
            BakupSystemLogger.info("删除weapp.conf文件失败");
            return false;
        }
        BakupSystemLogger.info("删除weapp.conf文件成功，开始还原weapp.conf文件");
        try {
            FileUtils.copyFile(new File(bakFilePath), new File(filePath));
        } catch (IOException e) {
            e.printStackTrace();
            BakupSystemLogger.info("还原weapp.conf文件失败");
            return false;
        }
        // This final check confirms that the copy left a regular file at the original path.
        if (new File(filePath).exists() && new File(filePath).isFile()) {
            BakupSystemLogger.info("还原weapp.conf文件成功");
            return true;
        } else {
            BakupSystemLogger.info("还原weapp.conf文件失败");
            return false;
        }
    }

    /**
     * 修改weaver-common-cas-core.properties文件中的配置项
     *
     * @param value
     */
    public boolean httpsModifyE10CasCoreConfig(String sourceNacosPath, String value) {
        File nacosFile = new File(sourceNacosPath);
        if (!nacosFile.exists() || !nacosFile.isFile()) {
            BakupSystemLogger.info("找不到weaver-common-cas-core.properties配置:" + sourceNacosPath);
            return false;
        }

        try {
            BakupSystemLogger.info("开始修改weaver-common-cas-core.properties配置文件");
            // Every existing entry is loaded and only the one key is overridden. All entries are
            // then written back through a HashMap copy, because Properties is a
            // Hashtable<Object,Object>. Any exception during read or write yields false.
            Properties prop = PropUtil.getProperties(new File(sourceNacosPath));
            String proKey = "weaver.cas.private.single.custom.domains";
            prop.setProperty(proKey, value);
            PropUtil.putSafeObjectProperties(sourceNacosPath, new HashMap<>(prop));
            BakupSystemLogger.info("修改文件" + sourceNacosPath + "完成");
        } catch (Exception e) {
            e.printStackTrace();
            BakupSystemLogger.info("配置文件修改异常:" + e.toString());
            return false;
        }
        return true;
    }


    /**
     * 处理新版Nginx的https功能配置
     *
     * @param installPath
     * @param httpsPort
     */
    public String handlerNewNginxConfig(String installPath, String httpsPort, String currentTime) {
        // The presence of weaver_ssl.conf marks the new layout. Callers treat "old" and "success"
        // as sentinels, and any other returned string is an error message.
        String ssl_file_path = installPath + File.separator + "conf.d" + File.separator + "weaver_ssl.conf";
        File file = new File(ssl_file_path);
        if (!file.exists()) {
            BakupSystemLogger.info("找不到weaver_ssl.conf文件，不是新版Nginx，仍走原逻辑");
            return "old";
        }
        try {
            // Reads the pem/key pair from conf/ssl, where modifySlbWeappConfigFile places it, and
            // copies it into ssl_file as server.crt and server.key.
            String serverCrtPath = installPath + File.separator + "conf" + File.separator + "ssl" + File.separator + "server.pem";
            String serverKeyPath = installPath + File.separator + "conf" + File.separator + "ssl" + File.separator + "server.key";
            File serverCrtFile = new File(serverCrtPath);
            File serverKeyFile = new File(serverKeyPath);
            String destPath = installPath + File.separator + "ssl_file";
            File destDir = new File(destPath);
            //先判断是否已有该文件夹,如果有该文件夹,判断该文件夹下是否已有同名称文件,如果有,重命名该文件
            if (destDir.exists() && destDir.isDirectory()) {
                BakupSystemLogger.info("已有该文件夹，将该文件夹下的文件删除");
                // Earlier certificate files in ssl_file are renamed with a _bak_<currentTime>
                // suffix instead of being deleted, so each run keeps the previous pair.
                File[] files = destDir.listFiles();
                if (null != files && files.length > 0) {
                    for (File fi : files) {
                        if (fi.isFile() && fi.getName().contains("server.crt") || fi.getName().contains("server.key")) {
                            BakupSystemLogger.info("重命名该文件:" + fi.getAbsolutePath());
                            fi.renameTo(new File(fi.getAbsoluteFile() + "_bak_" + currentTime));
                        }
                    }
                }
            } else {
                // A fresh install has no ssl_file directory yet, so it is created here before the
                // copies target it.
                destDir.mkdirs();
            }
            // This check runs after the directory work. A missing certificate therefore returns an
            // error, but ssl_file has already been created or its old files renamed.
            if (!serverKeyFile.exists() || !serverKeyFile.isFile() || !serverCrtFile.exists() || !serverCrtFile.isFile()) {
                return "找不到上传的证书和秘钥文件，请联系管理员排查";
            }
            BakupSystemLogger.info("开始进行文件拷贝crt+key");
            // FileUtils.copyFile overwrites the destination, and the re-checks that follow confirm
            // the files landed.
            FileUtils.copyFile(new File(serverCrtPath), new File(destPath + File.separator + "server.crt"));
            FileUtils.copyFile(new File(serverKeyPath), new File(destPath + File.separator + "server.key"));
            if (!new File(destPath + File.separator + "server.crt").exists() || !new File(destPath + File.separator + "server.crt").isFile()) {
                return "拷贝conf/ssl/server.pem为" + destPath + "/servver.crt失败";
            }
            if (!new File(destPath + File.separator + "server.key").exists() || !new File(destPath + File.separator + "server.key").isFile()) {
                return "拷贝conf/ssl/server.key为" + destPath + "/servver.key失败";
            }
            BakupSystemLogger.info("开始修改weaver_ssl.conf文件中的443端口信息:" + ssl_file_path + "//httpsPort:" + httpsPort);
            try {
                // Replaces every standalone 443 that has no digit on either side. With httpsPort
                // 8443, "listen 443 ssl" becomes "listen 8443 ssl", while "4430" or "1443" stay
                // unchanged. quoteReplacement makes any $ or \ in the port literal.
                FileUtils.writeStringToFile(file, FileUtils.readFileToString(file).replaceAll("(?<!\\d)443(?!\\d)", Matcher.quoteReplacement(httpsPort)));
                return "success";
            } catch (IOException e) {
                e.printStackTrace();
                return "修改weaver_ssl.conf中的443为:" + httpsPort + "失败";
            }
        } catch (Exception e) {
            // The outer catch also covers IOExceptions from the certificate copies above, turning
            // them into a generic failure message.
            e.printStackTrace();
            BakupSystemLogger.info("处理新版Nginx的Https功能配置抛出异常:" + e.toString());
            return "处理新版Nginx的weaver_ssl.conf文件失败";
        }
    }


    /**
     * 修改SLB中的配置文件
     *
     * @param bakFilePath
     */
    public boolean modifySlbWeappConfigFile(String installPath, String bakFilePath, String port, String currentTime) {
        // flag stays false on every early exit and becomes true only after a successful write in
        // the old-layout branch.
        boolean flag = false;
        File file = new File(installPath);
        if (!file.exists()) {
            BakupSystemLogger.info("找不到这个文件夹修改失败" + installPath);
            return flag;
        }
        //证书文件
        File serverPem = new File(installPath + File.separator + "server.pem");
        File serverKey = new File(installPath + File.separator + "server.key");
        if (!serverKey.exists()) {
            BakupSystemLogger.info("找不到server.key文件，修改失败");
            return flag;

        }
        if (!serverPem.exists()) {
            BakupSystemLogger.info("找不到server.pem文件，修改失败");
            return flag;
        }

        String confdPath = installPath + File.separator + "conf" + File.separator + "ssl";
        if (!(new File(confdPath).exists() && new File(confdPath).isDirectory())) {
            BakupSystemLogger.info("创建ssl文件夹");
            new File(confdPath).mkdirs();
        }
        String serverPemPath = confdPath + File.separator + "server.pem";
        String serverKeyPath = confdPath + File.separator + "server.key";
        try {
            FileUtils.copyFile(serverPem, new File(serverPemPath));
            FileUtils.copyFile(serverKey, new File(serverKeyPath));
        } catch (IOException e) {
            e.printStackTrace();
            BakupSystemLogger.info("拷贝文件到" + confdPath + "失败");
            return flag;
        }
        BakupSystemLogger.info("拷贝文件到" + confdPath + "成功,开始修改配置文件");

        // Three outcomes: "success" ends the work, "old" falls through to editing weapp.conf, and
        // any other text is an error that stops here.
        String res = handlerNewNginxConfig(installPath, port, currentTime);
        if ("success".equals(res)) {
            BakupSystemLogger.info("新版Nginx部署包中修该ssl配置已完成");
            return true;
        } else if ("old".equals(res)) {
            String filePath = installPath + File.separator + "conf.d" + File.separator + "weapp.conf";
            File filePathFile = new File(filePath);
            if (!filePathFile.exists()) {
                BakupSystemLogger.info("weapp.conf文件不存在,修改失败");
                return flag;
            }
            try {
                // The backup is written before any edit, so the rollback method can restore from
                // bakFilePath. It is created even if the later pattern match fails.
                FileUtils.copyFile(filePathFile, new File(bakFilePath));
            } catch (IOException e) {
                e.printStackTrace();
                BakupSystemLogger.info("备份weapp.conf文件失败");
                return flag;
            }

            BakupSystemLogger.info("备份weapp.conf文件成功，开始修改weapp.conf文件");
            //开始修改文件
            String content = "listen " + port + " ssl;\n" +
                    "ssl_certificate      ssl/server.pem; \n" +
                    "ssl_certificate_key  ssl/server.key; \n" +
                    "ssl_ciphers EECDH+CHACHA20:EECDH+CHACHA20-draft:EECDH+AES128:RSA+AES128:EECDH+AES256:RSA+AES256:EECDH+3DES:RSA+3DES:!MD5; \n" +
                    "ssl_protocols TLSv1 TLSv1.1 TLSv1.2;\n" +
                    "ssl_prefer_server_ciphers   on;\n";
            String fileStr;
            try {
                // The whole file is read into memory so that one regex pass can insert the
                // directives.
                fileStr = FileUtils.readFileToString(filePathFile);
            } catch (IOException e) {
                e.printStackTrace();
                BakupSystemLogger.info("读取weapp.conf文件失败");
                return flag;
            }
            // The lazy pattern spans from "server" to the nearest following "{" on the same line,
            // because . does not cross newlines. Any such match, for example "upstream server {",
            // also receives the block.
            Pattern pattern = Pattern.compile("(server).*?(\\{)");
            Matcher m = pattern.matcher(fileStr);
            // With no match the file is left as it was and flag stays false, so the method reports
            // failure.
            if (m.find()) {
                String sourceStr = m.group();
                if (null != sourceStr) {
                    boolean flagReplace = true;
                    try {
                        // $0 re-emits the matched header and the quoted content follows on a new
                        // line. For example, "server {" becomes "server {\nlisten 8443 ssl;\n…"
                        // with all six directives.
                        FileUtils.writeStringToFile(filePathFile, m.replaceAll("$0\n" + Matcher.quoteReplacement(content)));
                    } catch (IOException e) {
                        e.printStackTrace();
                        flagReplace = false;
                    }
                    if (!flagReplace) {
                        BakupSystemLogger.info("替换新增文件内容失败");
                        flag = false;
                    } else {
                        BakupSystemLogger.info("替换新增文件内容成功");
                        flag = true;
                    }
                }
            }
            // The logged and returned result is true only when at least one match was found and
            // the write succeeded.
            BakupSystemLogger.info("修改weapp.conf文件结束，修改结果:" + flag);
            return flag;
        } else {
            BakupSystemLogger.info("新版本Nginx适配修改ssl逻辑失败，停止下面的操作res：" + res);
            return false;
        }
    }

    //读取文件内容
    public static String readFileToString(String fileName) {
        //创建一个String类型的Builder
        StringBuilder sb = new StringBuilder();
        // Lines are appended with no separator, so "a\nb" yields "ab". hasNext stops once only
        // whitespace remains, so trailing blank lines are dropped. A missing file yields an empty
        // string.
        try {
            //读取文件内容
            Scanner scanner = new Scanner(new File(fileName));
            //一次读取一行，添加到sb中
            while (scanner.hasNext()) {
                sb.append(scanner.nextLine());
            }
            //关闭流
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //返回String
        return sb.toString();
    }
}
