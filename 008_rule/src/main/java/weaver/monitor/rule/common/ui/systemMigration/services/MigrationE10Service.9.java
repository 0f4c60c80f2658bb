package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

/**
 * Rewrites start scripts and catalina.sh after a migration: install paths, JAVA_HOME, namespace,
 * the dubbo and escheduler ip, and the nacos or, standalone, nginx address.
 */
public class MigrationE10Service {

    /**
     * Fetched once at class load, so the JdbcTemplate bean must already be in the Spring context
     * before this class is first used.
     */
    protected static JdbcTemplate jdbcTemplate = (JdbcTemplate)SpringContextUtil.getBean(JdbcTemplate.class);

    public static Set<String> updateE10ServerMachineSet = new HashSet<>();

    /**
     *  替换IM的include脚本及各weaver-im子服务start.sh中的源安装路径
     */
    public boolean handleWeaverImStartSh(String installPath,String sourceStartPath){

        // listFiles returns null when installPath is not a directory. The include scripts below
        // are still attempted first, and their results are only logged.
        File[] fileImDir = new File(installPath).listFiles();
        String include_start_sh = installPath+File.separator+"bin"+File.separator+"include.sh";
        String include_stop_sh = installPath+File.separator+"bin"+File.separator+"include_stop.sh";
        try{
            boolean flag = replaceFileStr(include_start_sh,sourceStartPath,installPath);

            SystemMigrationLogger.info("修改"+include_start_sh+"//"+flag);
            flag =  replaceFileStr(include_stop_sh,sourceStartPath,installPath);
            SystemMigrationLogger.info("修改"+include_stop_sh+"//"+flag);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(null != fileImDir && fileImDir.length >0){
            for(File file : fileImDir){
                try{
                    String startPath = file.getAbsoluteFile()+File.separator+"start.sh";

                    // Only subdirectories whose lower-cased name contains "weaver-im" and that
                    // hold a start.sh are rewritten.
                    if(file.isDirectory() && file.getName().toLowerCase().contains("weaver-im") && new File(startPath).isFile() ){

                        //修改start.sh中的源安装路径
                        boolean flag = replaceFileStr(startPath,sourceStartPath,installPath);
                        SystemMigrationLogger.info("修改"+file.getName()+"启动脚本："+flag);

                    }

                }catch (Exception e){
                    e.printStackTrace();
                    SystemMigrationLogger.info("wevaer-im服务获取statr.sh脚本信息异常:"+e.toString()+"//path:"+file.getAbsolutePath());
                    // The first failure stops the loop. Directories already handled keep their
                    // rewritten start.sh.
                    return false;
                }
            }

            return true;
        }

        SystemMigrationLogger.info("严重异常：检测不到IM子服务文件夹:"+installPath);
        return false;
    }


    /**
     *  处理catalina.sh 文件中的JDK export 路径问题
     */
    public boolean exportJavaHomePath(String jdkPath,String catalinaPath){
        try{
            List<String> exportJDKList = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new FileReader(catalinaPath));
            String line;
            // 使用正则表达式匹配包含export JAVA_HOME 的行
            Pattern regex = Pattern.compile("export\\s+JAVA_HOME.*");

            while ((line = reader.readLine()) != null) {
                Matcher matcher = regex.matcher(line);
                // matches() needs the whole line to start with "export", so indented or
                // commented-out lines are not collected.
                if (matcher.matches()) {
                    exportJDKList.add(line);
                }
            }
            if(null != exportJDKList && exportJDKList.size() >0){
               for(String str : exportJDKList){
                   //替换为配置的JDK路径
                   String target = "export JAVA_HOME="+jdkPath;
                   // Each collected line is replaced in full by the same target, with one file
                   // rewrite per line. If no line matched, the method returns false and
                   // catalina.sh is left unchanged.
                   replaceFileStr(catalinaPath,str,target);
               }
               return true;
            }else{
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("处理catalina.sh中的export jdk问题");
            return false;
        }
    }

    public  boolean modifyServerCatalinaSh(String installPath, String sourceIp, String targetIp,String sourceInstallPath){
        // weaver-im and weaver-im-leveldb are matched by exact name, and chmod resolves that
        // relative path against the working directory. Gateway paths return true without any
        // change here.
        if(installPath.equals("weaver-im") ){

            SystemMigrationLogger.info("主节点修改"+installPath+"启动脚本");

            String command = "chmod -R 755 "+installPath;
            UtilShell utilshell = UtilShell.getInstance();
            utilshell.doLinuxShellByJava(command, 0L, null, null);

           return handleWeaverImStartSh(installPath,sourceInstallPath);


        }else if(installPath.equals("weaver-im-leveldb")){

            SystemMigrationLogger.info("主节点修改"+installPath+"启动脚本");

            String command = "chmod -R 755 "+installPath;
            UtilShell utilshell = UtilShell.getInstance();
            utilshell.doLinuxShellByJava(command, 0L, null, null);

            return true;
        }else if(installPath.contains("weaver-gateway")){

            SystemMigrationLogger.info("修改gateWay信息在上一步已完成");

            return true;
        }else if(installPath.contains("weaver-open-gateway")){

            SystemMigrationLogger.info("修改open-gateWay信息在上一步已完成");

            return true;
        }else {

            SystemMigrationLogger.info("修改常规服务启动");

            if (null != new File(installPath) && new File(installPath).isDirectory()){

                String catalina_sh_path = installPath+File.separator +"bin"+File.separator+"catalina.sh";
                String jdkPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"jdk_dir");
                //处理JAVA_HOME
                boolean falg = exportJavaHomePath(jdkPath,catalina_sh_path);

                SystemMigrationLogger.info("JDK路径处理结果:"+falg+"///jdkPath:"+jdkPath);


                String newNameSpace = EnvCheck.getParamConfigNameSpace();
                SystemMigrationLogger.info("newNameSpace:"+newNameSpace);
                // The namespace is replaced only when both the configured and the source namespace
                // are longer than one character.
                if(null != newNameSpace && newNameSpace.length() >1) {
                    String sourceNameSpace = EnvCheck.getManualEnvNameSpace();
                    SystemMigrationLogger.info("sourceNameSpace:"+sourceNameSpace);
                    if(null != sourceNameSpace && sourceNameSpace.length() >1) {
                        boolean namespacelFlag = replaceFileStr(catalina_sh_path,sourceNameSpace,newNameSpace);
                        SystemMigrationLogger.info("替换nameSpace信息:"+namespacelFlag);
                    }
                }

                // chmod runs only after the JAVA_HOME and namespace edits, and only when
                // catalina.sh exists.
                if(null != new File(catalina_sh_path) && new File(catalina_sh_path).isFile()){
                    //catalina.sh文件中源服务器ip替换成目标服务器ip--dubbo
                    String command = "chmod -R 755 "+installPath;
                    UtilShell utilshell = UtilShell.getInstance();
                    utilshell.doLinuxShellByJava(command, 0L, null, null);

                    SystemMigrationLogger.info("开始替换："+catalina_sh_path+"//中的源ip为目标ip");
                    //catalina.sh中的源安装路径替换为目标路径
                     String sourceStrtPath = new File(sourceInstallPath).getAbsolutePath();
                     if(sourceStrtPath.endsWith(File.separator)){
                         sourceStrtPath = sourceStrtPath.substring(0,sourceStrtPath.length()-1);
                     }

                     String targetPath = installPath;
                    if(targetPath.endsWith(File.separator)){
                        targetPath = targetPath.substring(0,targetPath.length()-1);
                    }

                     replaceFileStr(catalina_sh_path,sourceStrtPath,targetPath);

                    return replaceFileDubboAndNacosStr(catalina_sh_path,sourceIp,targetIp);
                }else{
                    SystemMigrationLogger.info("找不到catalina.sh文件"+catalina_sh_path);
                    return false;
                }
            }else{
                SystemMigrationLogger.info("当前路径不是一个文件夹installPath:"+installPath);
                return false;
            }

        }

    }




    /**
     *  替换dubbo和escheduler中的ip配置，以及nacos（单体环境为nginx）地址
     */
    public static boolean replaceFileDubboAndNacosStr(String filePath,String sourceStr,String targetStr){
        // Only the exact "key=sourceIp" text changes, so other appearances of the source ip in the
        // file stay as they are. The dubbo, escheduler and nacos/nginx passes each reread the
        // file, so later passes see the earlier edits. An I/O failure in either of the first two
        // returns false before the address step runs.
        String sourceStrDubbo = "dubbo.protocol.host="+sourceStr;
        String targetStrDubbo = "dubbo.protocol.host="+targetStr;
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) { // 循环读取
                String str = String.valueOf(data, 0, rn);
                sb.append(str);
            }
            fis.close();
            String str = sb.toString();
            str = str.replace(sourceStrDubbo, targetStrDubbo);

            FileWriter out = new FileWriter(filePath);
            out.write(str.toCharArray());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            return  false;
        }

        //weaver.escheduler.executor.ip
        String sourceStrEs = "weaver.escheduler.executor.ip="+sourceStr;
        String targetStrEs = "weaver.escheduler.executor.ip="+targetStr;
        try {
            FileReader fis = new FileReader(filePath);
            char[] data = new char[1024];
            int rn = 0;
            StringBuilder sb = new StringBuilder();
            while ((rn = fis.read(data)) > 0) { // 循环读取
                String str = String.valueOf(data, 0, rn);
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
            return  false;
        }

        //获取新老服务的nacos主机信息，进行替换
       if(NacosService.isStandAlone()){
           SystemMigrationLogger.info("单体环境，中间件不需要替换nacos相关配置,替换nginx地址开始");
           // Both maps must hold an "nginx" entry with ip and port, since the lookups below sit
           // outside any try block.
           Map<String,Map<String,String>> aroundMap = getAroundInstallMsg();
           Map<String,Map<String,String>> migrationArondMap = getAroundInstallMsgMigration();
           Map<String,String> nginxMap = aroundMap.get("nginx");
           Map<String,String> nginxMigrationMap = migrationArondMap.get("nginx");

           String lastIp = nginxMigrationMap.get("ip");
           String lastPort = nginxMigrationMap.get("port");

           String ip = nginxMap.get("ip");
           String port = nginxMap.get("port");

           //源环境nginx端口不含80时，新环境端口含80则只替换为ip，否则替换为ip:端口
           if(null != lastPort && lastPort.length() > 0 && !lastPort.contains("80")){
               String lastNginxUrl = lastIp+":"+lastPort;
               String nowNginxUrl = ip+":"+port;
               if(null != port && port.length() > 0 && port.contains("80")){
                   replaceFileStr(filePath,lastNginxUrl,ip);
               }else{
                   replaceFileStr(filePath,lastNginxUrl,nowNginxUrl);
               }
           }else {
               String lastNginxUrl = lastIp+":"+lastPort;
               String nowNginxUrl = ip+":"+port;
               replaceFileStr(filePath,lastNginxUrl,nowNginxUrl);
           }
          return true;
       }else{
           SystemMigrationLogger.info("dubbo配置修改完成，开始修改nacos配置");
           Map<String,String> nacosMap = getNacosMap();
           // getNacosMap returns either null or a map holding both keys, so this checks for
           // presence.
           if(null != nacosMap && nacosMap.size() ==2){
               String lastNacosUrl = nacosMap.get("lastNacosUrl");
               String nowNacosUrl = nacosMap.get("nowNacosUrl");
               SystemMigrationLogger.info("开始修改配置，将"+lastNacosUrl+"///修改为:"+nowNacosUrl);
               try{
                   FileReader fis = new FileReader(filePath);
                   char[] data = new char[1024];
                   int rn = 0;
                   StringBuilder sb = new StringBuilder();

                   while ((rn = fis.read(data)) > 0) { // 循环读取
                       String str = String.valueOf(data, 0, rn);
                       sb.append(str);
                   }
                   fis.close();
                   String str = sb.toString();
                   str = str.replace(lastNacosUrl, nowNacosUrl);

                   FileWriter out = new FileWriter(filePath);
                   out.write(str.toCharArray());
                   out.close();

                   SystemMigrationLogger.info("修改"+filePath+"//中nacos配置成功");
               }catch (Exception e){
                   e.printStackTrace();
                   return  false;
               }
           }else{
               SystemMigrationLogger.info("修改tomcat中间件的catalina.sh中nacos配置失败:");
               return false;
           }
            return true;
       }
    }

    private static String querySourceNginxPortSql = "select ip,port from around_server_migration where deleted =0 and type ='nginx'";

    /**
     * Returns "" when there are no rows. A null port column throws here, and this method does not
     * catch it.
     */
    public static  String getSourceNginxPort(){
        List<Map<String,Object>> souceNgList = jdbcTemplate.queryForList(querySourceNginxPortSql);
        if(null != souceNgList && souceNgList.size() >0){
            Map<String,Object> map = souceNgList.get(0);
            if(null != map && map.size() >0){
                String port = map.get("port").toString();
                SystemMigrationLogger.info("获取到源Nginx端口为:"+port);
                if (null != port && port.length() > 0) {
                    return port;
                }
            }
        }
        SystemMigrationLogger.info("获取源nginx端口失败，"+querySourceNginxPortSql +"，查询到的结果异常");
        return "";
    }


    /**
     *  批量替换配置方法
     */
    public static boolean replaceFileStr(String filePath,String sourceStr,String targetStr){
        // Missing files count as success and return true, so callers treat an absent script as
        // having nothing to replace. Otherwise the whole file is read into memory and every
        // literal occurrence of sourceStr is replaced (String.replace, not a regex). sourceStr
        // must be non-empty, because an empty target makes String.replace insert targetStr between
        // every character.
        if(new File(filePath).exists() && new File(filePath).isFile()) {

            try {
                FileReader fis = new FileReader(filePath);
                char[] data = new char[1024];
                int rn = 0;
                StringBuilder sb = new StringBuilder();
                while ((rn = fis.read(data)) > 0) { // 循环读取
                    String str = String.valueOf(data, 0, rn);
                    sb.append(str);
                }
                fis.close();
                String str = sb.toString();
                str = str.replace(sourceStr, targetStr);

                // FileWriter truncates the file when it opens, so the read has to finish and close
                // before this point; the content survives only in sb.
                FileWriter out = new FileWriter(filePath);
                out.write(str.toCharArray());
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }else{
            SystemMigrationLogger.info("批量替换配置，但配置文件不存在："+filePath);
            return true;
        }

    }

    /**
     * Falls back to the weaver-im row only when no weaver-im-leveldb row exists. A leveldb row
     * with an empty ip returns null without falling back, and a null ip column ends in the catch,
     * which also returns null.
     */
    public static String getLastLevelDbIp(){

        String sql = "select lastIp  as ip from migration_server_message where serverName = 'weaver-im-leveldb'" ;

        try{

            List<Map<String,Object>> levelDbList = jdbcTemplate.queryForList(sql);
            if(null != levelDbList && levelDbList.size() >0){
                Map<String,Object> lastDBMap = levelDbList.get(0);
                String ip = lastDBMap.get("ip").toString();
                if(null != ip && ip.length() >0){
                    return ip;
                }else{
                    return null;
                }
            }else{
                //没有weaver-im-leveldb记录时取weaver-im的ip
                sql = "select lastIp  as ip from migration_server_message where serverName = 'weaver-im'" ;
                levelDbList = jdbcTemplate.queryForList(sql);
                if(null != levelDbList && levelDbList.size() >0){
                    Map<String,Object> lastDBMap = levelDbList.get(0);
                    String ip = lastDBMap.get("ip").toString();
                    if(null != ip && ip.length() >0){
                        return ip;
                    }else{
                        return null;
                    }
                }else{
                    return null;
                }
            }


        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取源环境leveldb信息失败");
            return null;
        }
    }

    /**
     * Both queries select type 'nacos'. The _migration table supplies the source address and
     * around_server supplies the current one.
     */
    private static String query_bak_nginxSql = " select ip,port from around_server_migration where deleted=0 and type='nacos' " ;
    private static String query_now_nginxSql = " select ip,port from around_server where deleted=0 and type='nacos' " ;


    public static Map<String,String> getNacosMap(){
        try{
            List<Map<String,Object>> bakMapList = jdbcTemplate.queryForList(query_bak_nginxSql);
            if (null != bakMapList && bakMapList.size() >0){
                String bak_ip = bakMapList.get(0).get("ip")+"";
                String bak_port = bakMapList.get(0).get("port")+"";
                Map<String,String> resultMap = new HashMap<>();
                resultMap.put("lastNacosUrl",bak_ip+":"+bak_port);

                List<Map<String,Object>> nowMapList = jdbcTemplate.queryForList(query_now_nginxSql);
                String now_ip = nowMapList.get(0).get("ip")+"";
                String now_port = nowMapList.get(0).get("port")+"";
                resultMap.put("nowNacosUrl",now_ip+":"+now_port);
                return resultMap;

            }else{
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
            SystemMigrationLogger.info("获取新老nacos地址失败");
            return null;
        }
    }


}
