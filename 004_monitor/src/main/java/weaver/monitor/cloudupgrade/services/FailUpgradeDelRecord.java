/*
 * Removes the traces of a failed or cancelled upgrade for one server. setFieldValue scans the
 * task's unzipped package for cloudup*.sql script names under the server's and the public
 * sqlupgrade/Mysql folders, and takes version tokens from the public script names.
 * cleanFailUpgradeRecord drives the run: it fills the three name sets and stops if any set is
 * empty. It then deletes matching files under the sqlexecute data folder, then the monitor's
 * upgrade records, and finally the records in the server's own database. The sets are public
 * instance state shared by every step, so setFieldValue must run before the clear methods.
 */
package weaver.monitor.cloudupgrade.services;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudMonitorRecordSet;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

public class FailUpgradeDelRecord {

    //遍历解压目录获取到的升级脚本名称
    public Set<String> up_sql_nameSet = new HashSet<String>();
    /**
     * setFieldValue replaces ver_sql_nameSet outright when the server folder exists, while
     * up_sql_nameSet and version_serverSet are only ever added to, so reusing one instance also
     * carries names from earlier calls.
     */
    public Set<String> ver_sql_nameSet = new HashSet<String>();
    //从升级脚本名称中截取的版本号，按版本号删除对应记录
    public Set<String> version_serverSet = new HashSet<String>();

    /**
     * packageName is set to the server name and productName is looked up for it;
     * getUpgradeFileName keeps only script names containing one of them, and keeps nothing while
     * either is empty.
     */
    private String packageName="";
    private String productName="";


    /**
     * One record-set helper serves the product and package lookups and every record deletion.
     */
    private CloudMonitorRecordSet monitorRecordSet = new CloudMonitorRecordSet();

    /**
     * 升级失败清除无用的脚本记录-同时删除数据库和文件中记录的数据
     * 记录值：1.up_sql_nameSet/ver_sql_nameSet的名称、version_serverSet版本号--通过setFieldValue方法初始化注入
     *        2.projectName_tableField表字段
     *        3.serverName服务名称
     * @param taskId
     * @param serverName
     */
    public void cleanFailUpgradeRecord(String taskId, String serverName){
        CloudUpgradeLogger.info("升级失败，或者取消升级，清理脚本记录:taskId:"+taskId+"//serverName:"+serverName);
        //设置up_sql_nameSet等集合值
        setFieldValue(taskId,serverName);

        // All three sets must be non-empty, so a package whose scripts yield no version token
        // stops here before any file or record is deleted.
        if(up_sql_nameSet.size()<1 || ver_sql_nameSet.size()<1 || version_serverSet.size()<1){
            CloudUpgradeLogger.info("注入up_sql_nameSet,ver_sql_nameSet,version_serverSe信息失败，存在为空的情况，请清查注入过程setFieldValue方法");
            return;
        }
        //升级脚本记录数据记录处理
        if(up_sql_nameSet.size()<1){
            CloudUpgradeLogger.info("up_sql_nameSet为空,严重异常,无法继续处理脚本记录信息:"+taskId+"//serverName:"+serverName);
            return;
        }
        if(ver_sql_nameSet.size()<1){
            CloudUpgradeLogger.info("ver_sql_nameSet 为空,严重异常,无法继续处理脚本记录信息:"+taskId+"//serverName:"+serverName);
            return;
        }

        for (String upsqlname: up_sql_nameSet) {
            CloudUpgradeLogger.info("cloudup_up.sql需要清理的名称:"+upsqlname);
        }
        for (String versqlname: ver_sql_nameSet) {
            CloudUpgradeLogger.info("cloudup_ver.sql需要清理的名称:"+versqlname);
        }
        for (String version: version_serverSet) {
            CloudUpgradeLogger.info("version_serverSet.sql需要清理的名称:"+version);
        }
        /**
         * 1.删除sqlexecute/ecology/servername/data下的Sql文件
         */
        CloudUpgradeLogger.info("--开始删除sqlexecute/ecology/servername/下的文件");
        // Files are removed before any database record, and a failed file delete does not stop the
        // database steps, because DeleteFile does not report whether File.delete succeeded.
        this.clearDataFile(serverName);
        CloudUpgradeLogger.info("data清理完成，开始对应服务数据库中删除表记录");
        /**
         *   2.删除运维平台和服务数据库中的升级记录
         */
        //包名称和表字段获取
        String projectName_tableField = monitorRecordSet.getPackageNameByServerName(serverName);
        // clearServerDbUpgrade takes only the server name and repeats this package lookup itself.
        this.clearMonitorRecordUpgrade(projectName_tableField);
        CloudUpgradeLogger.info("--删除该服务运维平台升级记录成功");
        this.clearServerDbUpgrade(serverName);
        CloudUpgradeLogger.info("---对应服务数据库中删除表记录成功，开始删除运维平台表记录信息");
    }

    /**
     * 删除运维平台数据库升级记录
     * @param projectName_tableField
     */
    public void clearMonitorRecordUpgrade(String projectName_tableField){
        // For each version, the up and ver names used are the ones containing that version as a
        // substring; when several contain it, the last one met in HashSet order wins, so version
        // 9.1 also matches a name holding 9.10. A version is deleted only when both names are
        // found, and a false return from deleteUpgradeRecord is logged without stopping the loop.
        if(version_serverSet.size()>0){
            for (String version: version_serverSet) {
                if(version.length()<1){
                    CloudUpgradeLogger.info("version_serverSet中未获取到版本号，检查数据");
                    continue;
                }
                String up_sql_name = "";
                String ver_sql_name = "";
                if(up_sql_nameSet.size()>0){
                    for (String sqlName:up_sql_nameSet) {
                        if(sqlName.contains(version)){
                            up_sql_name = sqlName;
                        }
                    }
                }
                if(ver_sql_nameSet.size()>0){
                    for (String sqlName:ver_sql_nameSet) {
                        if(sqlName.contains(version)){
                            ver_sql_name = sqlName;
                        }
                    }
                }

               if(up_sql_name.length()>0 && ver_sql_name.length()>0 && version.length()>0){
                   if(monitorRecordSet.deleteUpgradeRecord(version, up_sql_name, ver_sql_name, projectName_tableField)){
                       CloudUpgradeLogger.info("删除运维平台上的升级信息成功"+"version:"+version+"//up_sql_name:"+up_sql_name+"//ver_sql_name:"+ver_sql_name);
                   }else{
                       CloudUpgradeLogger.info("删除运维平台上的升级信息抛出异常，检查deleteUpgradeRecord方法,"+"version:"+version+"//up_sql_name:"+up_sql_name+"//ver_sql_name:"+ver_sql_name);
                   }
               }else{
                   CloudUpgradeLogger.info("无法删除记录，有数据为空up_sql_name："+up_sql_name+"///ver_sql_name:"+ver_sql_name+"///version:"+version);
               }
            }
        }
    }

    /**
     * 查询对应服务器服务数据库中数据，逐条删除对应的版本信息
     */
    public void clearServerDbUpgrade(String serverName){
        String serverId = "";
        String projectName_tableField = monitorRecordSet.getPackageNameByServerName(serverName);
        try {
            // Only the first ServerInfo registered under this name is used; an empty list makes
            // get(0) throw, and the catch below logs that as a lookup failure and ends the method
            // with nothing deleted.
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
            ServerInfo info = serverInfos.get(0);
                serverId = info.getId();
                if(serverId.length()<1){
                    return;
                }
                if(version_serverSet.size()>0){
                    for (String version: version_serverSet) {
                        if(version.length()<1){
                            CloudUpgradeLogger.info("version_serverSet中未获取到版本号，检查数据");
                            continue;
                        }
                        String up_sql_name = "";
                        String ver_sql_name = "";
                        if(up_sql_nameSet.size()>0){
                            for (String sqlName:up_sql_nameSet) {
                                if(sqlName.contains(version)){
                                    up_sql_name = sqlName;
                                }
                            }
                        }
                        if(ver_sql_nameSet.size()>0){
                            for (String sqlName:ver_sql_nameSet) {
                                if(sqlName.contains(version)){
                                    ver_sql_name = sqlName;
                                }
                            }
                        }

                        // Names are matched as in clearMonitorRecordUpgrade, but the rows are
                        // deleted in the server's own database through delRecordFromServer using
                        // the server id.
                        if(up_sql_name.length()>0 && ver_sql_name.length()>0 && version.length()>0){
                            if(monitorRecordSet.delRecordFromServer( serverId,  up_sql_name, ver_sql_name, version, projectName_tableField)){
                                CloudUpgradeLogger.info("---成功删除对应服务上的版本信息"+"serverId:"+serverId+"///up_sql_name:"+up_sql_name+"///ver_sql_name:"+"///version:"+version);
                            }else{
                                CloudUpgradeLogger.info("---删除对应服务上的版本信息异常，检查delRecordFromServer方法，"+"serverId:"+serverId+"///up_sql_name:"+up_sql_name+"///ver_sql_name:"+"///version:"+version);
                            }
                        }else{
                            CloudUpgradeLogger.info("无法删除记录，有数据为空up_sql_name："+up_sql_name+"///ver_sql_name:"+ver_sql_name+"///version:"+version);
                        }
                    }
                }
            }catch (Exception e){
                CloudUpgradeLogger.info("通过serverName"+serverName+"获取serverInfo抛出异常");
                e.printStackTrace();
        }
    }

    /**
     * 升级失败或取消升级，删除生成的脚本/版本信息文件
     * 在sqlexecute/ecology/servername/data目录下按脚本名称（up_sql_name、ver_sql_name）匹配删除
     */
    public void clearDataFile(String serverName){
        //获取data删除的路径地址
        String sqlExeDir_data = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + serverName + File.separator + "data" ;
        String sqlExeDir_sqlupgrade = CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + serverName + File.separator + "data" ;
        if(up_sql_nameSet.size()>0){
            for (String up_sql_name:up_sql_nameSet) {
                // Names of one character or less are skipped, so an empty name cannot match every
                // file through contains.
                if(up_sql_name.length()>1){
                    CloudUpgradeLogger.info("开始删除"+ CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + serverName + "文件");
                    this.DeleteFile(sqlExeDir_data,up_sql_name);
                    this.DeleteFile(sqlExeDir_sqlupgrade,up_sql_name);
                }
            }
        }
        if(ver_sql_nameSet.size()>0){
            for (String ver_sql_name:ver_sql_nameSet) {
                if(ver_sql_name.length()>1){
                    CloudUpgradeLogger.info("开始删除"+ CloudConstant.sqlExecuteRootPath + File.separator + "ecology" + File.separator + serverName + "文件");
                    this.DeleteFile(sqlExeDir_data,ver_sql_name);
                    this.DeleteFile(sqlExeDir_sqlupgrade,ver_sql_name);
                }
            }
        }
    }


    /*
    * 删除版本（up_sql_name、ver_sql_name）文件
    * */
    public void DeleteFile(String dirPath,String delFileName){
        File targeDir = new File(dirPath);
        // Walks subfolders depth first; within each folder, the scan stops after deleting the
        // first file whose name contains delFileName, so later matches in that same folder remain,
        // while subfolders listed before it have already been searched.
        if(targeDir.exists() && targeDir.isDirectory()){
            File[] files = targeDir.listFiles();
            for (File fi:files) {
                if(fi.isDirectory()){
                    DeleteFile(fi.getAbsolutePath(), delFileName);
                }else if(fi.isFile() && fi.getName().contains(delFileName)){
                    CloudUpgradeLogger.info("升级失败或取消升级,删除版本信息文件"+fi.getName());
                    fi.delete();
                    // This return ends only the current folder's loop; a calling level keeps
                    // scanning its own remaining entries.
                    return;
                }
            }
        }else if(targeDir.exists() && targeDir.isFile() && targeDir.getName().contains(delFileName)){
            CloudUpgradeLogger.info("升级失败或取消升级,删除版本信息文件targeDir"+targeDir.getName());
            targeDir.delete();
        }
    }

    /**
     * 注入up_sql_nameSet和ver_sql_nameSet值
     * 注入packageName和productName值
     */
    public void setFieldValue(String taskId,String serverName){
       // Server scripts are read from <unzip
       // root>/<taskId>/ecology/<serverName>/webapps/ROOT/WEB-INF/classes/sqlupgrade/Mysql and
       // public ones from <unzip root>/<taskId>/ecology/public/sqlupgrade/Mysql; no other database
       // folder is read.
       String unzipServerDir = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId + File.separator + "ecology" + File.separator + serverName + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "sqlupgrade" + File.separator + "Mysql";
       String unzipPublicDir = CloudConstant.CLOUD_UPGRADE_UNZIP_PATH + File.separator + taskId + File.separator + "ecology" + File.separator + "public" + File.separator + "sqlupgrade" + File.separator + "Mysql";

       //以Mysql为例
        this.packageName = serverName;
        // If productName comes back empty, getUpgradeFileName returns nothing, and the size check
        // in cleanFailUpgradeRecord then ends the run.
        this.productName = monitorRecordSet.getProductByServerName(serverName);
        CloudUpgradeLogger.info("packageName:"+this.packageName+"///productName:"+this.productName);

        File serverDir = new File(unzipServerDir);
        File publicDir = new File(unzipPublicDir);
        if(serverDir.exists()&&serverDir.isDirectory()){
            // Every matching cloudup*.sql name for this server goes into ver_sql_nameSet,
            // including names that do not contain _ver.sql.
            this.ver_sql_nameSet = this.getUpgradeFileName(unzipServerDir);
            CloudUpgradeLogger.info("--ver_sql_nameSet.size():"+this.ver_sql_nameSet.size());
        }else{
            CloudUpgradeLogger.info(unzipServerDir+"路径不存在，无法删除记录，请检查解压路径是否异常");
        }

        if(publicDir.exists()&&publicDir.isDirectory()){
            Set<String> tempSet = this.getUpgradeFileName(unzipPublicDir);
            if(null != tempSet && tempSet.size()>0){
                for (String filename:tempSet) {
                    // Public names containing "_ver.sql" are left out, so up_sql_nameSet holds
                    // only the remaining public scripts.
                    if(!filename.contains("_ver.sql")){
                        this.up_sql_nameSet.add(filename);
                    }
                }
            }
            CloudUpgradeLogger.info("up_sql_nameSet.size():"+this.up_sql_nameSet.size());
        }else{
            CloudUpgradeLogger.info(unzipPublicDir+"路径不存在，无法删除记录，请检查解压路径是否异常");
        }


        //按up_sql_name脚本截取版本号
       if(up_sql_nameSet.size()>0){
           for (String up_sql_name:up_sql_nameSet) {
               if(up_sql_name.length()>1 && up_sql_name.contains(".sql")){
                   //按下划线拆分，含"."和数字的部分视为版本号
                   String[] nameArr = up_sql_name.split("_");
                   // Example: "cloudup_x_9.1_up.sql" splits into cloudup, x, 9.1 and up.sql; only
                   // 9.1 has both a dot and a digit, so it becomes a version. For
                   // "cloudup_x_9.1.sql" the kept token is "9.1.sql", and later matching uses that
                   // whole text as the version.
                   if(nameArr.length > 0){
                       for (String version: nameArr) {
                           //判断版本号条件
                           if(version.contains(".") && (version.contains("0") || version.contains("1") || version.contains("2") || version.contains("3") || version.contains("4") || version.contains("5") || version.contains("6") || version.contains("7") || version.contains("8") || version.contains("9"))){
                               this.version_serverSet.add(version);
                               CloudUpgradeLogger.info("version:"+version);
                           }
                       }
                   }
               }
           }
       }
    }
    /**
     * 在解压目录中查找当前服务对应的cloudup*升级脚本
     * 输入路径：解压目录下的.../sqlupgrade/Mysql
     * 输出:Set<String> 升级包中Mysql中的cloudup*脚本
     */
    public Set<String> getUpgradeFileName(String filePath){
        // Looks one level deep: a file directly in filePath, or an entry directly inside one of
        // its subfolders, is kept when its name contains "cloudup", ".sql" and either productName
        // or packageName; deeper folders are not read. The returned set is never null, and it is
        // empty when the folder is missing or any exception occurs.
        Set<String> fileNameSet = new HashSet<String>();
        File serverDir = new File(filePath);
        CloudUpgradeLogger.info("filePath:"+filePath);

        try {
            if(serverDir.exists() && serverDir.isDirectory()){
                File[] sqlTypeDir = serverDir.listFiles();
                if(sqlTypeDir.length>0){
                    for (File fi: sqlTypeDir) {
                        //公共上直接获取cloudup_*脚本判断
                        if(fi.isFile() && fi.getName().contains("cloudup") && fi.getName().contains(".sql")){
                            if(productName.length()>0 && packageName.length()>0 &&(fi.getName().contains(productName) || fi.getName().contains(packageName))){
                                fileNameSet.add(fi.getName());
                            }
                        }else if(fi.isDirectory()){
                            // The filter applies the same name rule as the direct-file branch, but
                            // to every entry in the subfolder, so a sub-entry that is itself a
                            // folder with a matching name is added too.
                            File[] serviceFiles = fi.listFiles(new FileFilter() {
                                public boolean accept(File pathname) {
                                    if(pathname.getName().contains("cloudup") && pathname.getName().contains(".sql")){
                                        if(productName.length()>0 && packageName.length()>0 && (pathname.getName().contains(productName) || pathname.getName().contains(packageName))){
                                            return true;
                                        }else{
                                            return false;
                                        }
                                    }else{
                                        return false;
                                    }
                                }
                            });
                            if(serviceFiles.length>0){
                                for (File file : serviceFiles) {
                                    fileNameSet.add(file.getName());
                                }
                            }
                        }
                    }
                    // Because the set holds bare file names rather than paths, the same name found
                    // in several folders is kept once.
                    CloudUpgradeLogger.info("fileNameSet.size:"+fileNameSet.size());
                    return fileNameSet;
                }else{
                    return fileNameSet;
                }
            }else{
                return fileNameSet;
            }
        }catch (Exception e){
            CloudUpgradeLogger.info("---获取升级版本文件异常getUpgradeFileName"+e.getMessage());
            e.printStackTrace();
            return fileNameSet;
        }
    }

}
