/*
 * Stores and edits the file-monitor whitelist in the FILE_MONITOR_WHITELIST table, where each row
 * holds server names, directories and file names as text values. Loading the class creates the
 * table if it is missing and seeds two default rows when no active row exists. It then tops up a
 * fixed set of built-in entries, adding each only if checkRecordExist finds no matching row.
 * Instance methods list active rows, insert rows, update rows by id and mark rows deleted with the
 * flag '1' instead of removing them. Listing and the seeding check read that flag, while
 * checkRecordExist ignores it.
 */
package weaver.monitor.rule.common.ui.fileMonitor.mapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.ui.fileMonitor.entity.WhiteList;
import weaver.monitor.rule.common.ui.fileMonitor.util.FileMonitorUtil;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class WhiteListMapper {
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    public static String tableName="FILE_MONITOR_WHITELIST";
    private static String createSql = "CREATE TABLE "+tableName+"( id  int auto_increment primary key, serverNameList varchar(512), " +
            "dirList varchar(512), fileNameList varchar(1024), deleted VARCHAR(10) , createTime VARCHAR(64) , bakField  VARCHAR(10)  )";

    /**
     * Insert statement used by insertWhiteList; it is assigned at the end of the static block,
     * outside the try, so it is set even when seeding fails.
     */
    private static String insertTableDat ;
    static {
        if(!FileMonitorUtil.checkTableExists(tableName)){
            try {
                ToolUpgradeLogger.info("开始初始化创建"+tableName+"表createSql:"+createSql);
                jdbcTemplate.execute(createSql);
                ToolUpgradeLogger.info("创建FILE_MONITOR_DETAIL表成功");
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("初始化白名单表相关报错:"+e.toString());
            }
        }
        try {
            // The defaults from initWhiteList go only into an empty or fully deleted table, while
            // insertBasicData runs on every load and relies on its own per-row checks. An
            // exception from either is printed and does not stop class loading.
            if(!judgeExistRecord()){
                initWhiteList();
            }
            insertBasicData();
        }catch (Exception e){
            e.printStackTrace();

        }

        insertTableDat = " insert into  FILE_MONITOR_WHITELIST ( serverNameList,dirList,fileNameList,deleted,createTime,bakField) values(?,?,?,?,?,?) ";
    }



    /**
     * Counts only rows whose deleted flag is '0' and returns true when at least one exists; an
     * empty result gives false.
     */
    public static boolean judgeExistRecord(){
        String sql = " select count(1) as totalNum from "+tableName+" where  deleted = '0'  " ;
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(sql);
        if(null!=mapList && mapList.size()>0){
            for(Map<String,Object> map : mapList){
                String totalNum = map.get("totalNum")+"";
                if(null!=totalNum && totalNum.length()>0){
                    return Integer.parseInt(totalNum)>0;
                }
            }
        }
        return false;
    }


    public List<WhiteList> getWhiteList(){
        // Only active rows, newest createTime first; null or empty list columns are left unset on
        // the WhiteList.
        String sql = " select id ,serverNameList,dirList,fileNameList  from "+tableName+" where deleted = 0 order by createTime desc ";
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(sql);
        List<WhiteList> list = new ArrayList<>();
        if(null!=mapList && mapList.size()>0){
            for(Map<String,Object> map : mapList){
                String id = map.get("id")+"";
                // A null column stays null here instead of becoming the text "null" that plain
                // concatenation would give.
                String serverNameList = map.get("serverNameList")==null ? null : map.get("serverNameList")+"";
                String dirList = map.get("dirList")==null ? null : map.get("dirList")+"";
                String fileNameList = map.get("fileNameList")==null ? null : map.get("fileNameList")+"";
                WhiteList white = new WhiteList();
                white.setId(id);
                if(null!=serverNameList && serverNameList.length()>0){
                    white.setServerNameList(serverNameList);
                }
                if(null!=dirList && dirList.length()>0){
                    white.setDirList(dirList);
                }
                if(null!=fileNameList && fileNameList.length()>0){
                    white.setFileNameList(fileNameList);
                }
                list.add(white);
            }
        }
        return list;
    }

    private static void initWhiteList(){
        // Uses the platform separator, so this row reads WEB-INF\lib on Windows and WEB-INF/lib
        // elsewhere, unlike the slash-only paths in insertBasicData.
        String dirList1 = "WEB-INF"+File.separator+"lib";
        String fileNameList1 = "_seconddev";
        // Two file names share one row as a single comma-joined value.
        String fileNameList2 = "allinone-merge-rpcservice.properties,applicationContext-&secondev-dubbo.xml";
        String insertSql = " insert into  FILE_MONITOR_WHITELIST ( serverNameList,dirList,fileNameList,deleted,createTime,bakField) values(?,?,?,?,?,?) ";
        try{
            // Both rows get an empty server list, deleted '0' and bakField '0'; if the first
            // insert throws, the second is skipped.
            jdbcTemplate.update(insertSql,new Object[]{"",dirList1,fileNameList1,"0", TimeUtil.getCurrentTimeString(), "0"});
            jdbcTemplate.update(insertSql,new Object[]{"","",fileNameList2,"0", TimeUtil.getCurrentTimeString(), "0"});
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("插入文件变动白名单语句报错:"+e.toString());
        }
    }

    /**
     * All built-in rows sit in one try block, so the first exception stops the rest from being
     * added. Each row is first checked with checkRecordExist, which also counts deleted rows, so a
     * built-in entry the user deleted is not added again.
     */
    public static void insertBasicData(){
        String insertSql = " insert into  FILE_MONITOR_WHITELIST ( serverNameList,dirList,fileNameList,deleted,createTime,bakField) values(?,?,?,?,?,?) ";
        try {
            //2条
            String secondFileName = "_secondev";
            if(!checkRecordExist("","",secondFileName)){
                jdbcTemplate.update(insertSql,new Object[]{"","",secondFileName,"0", TimeUtil.getCurrentTimeString(), "0"});
            }
            String applicationFileName = "application.properties";
            if(!checkRecordExist("","",applicationFileName)){
                jdbcTemplate.update(insertSql,new Object[]{"","",applicationFileName,"0", TimeUtil.getCurrentTimeString(), "0"});
            }
            //optimizer
            String optimizer_serverName = "weaver-convert-topdf-service";
            // The name from MicroServerManager is used for both the match and the insert, so the
            // check and the stored row agree.
            optimizer_serverName = MicroServerManager.getInstance().getFinalServiceName(optimizer_serverName);

            String optimizer_dir = "WEB-INF/convertFiles";
            // A null file name leaves that column out of the match, so any row with this server
            // and directory counts as existing.
            if(!checkRecordExist(optimizer_serverName,optimizer_dir,null)){
                jdbcTemplate.update(insertSql,new Object[]{optimizer_serverName,optimizer_dir,"","0", TimeUtil.getCurrentTimeString(), "0"});
            }
            //customer
            String customer_serverName = "weaver-customer-service-service";
            customer_serverName = MicroServerManager.getInstance().getFinalServiceName(customer_serverName);
            String customer_dir = "webapps/ROOT/json";
            if(!checkRecordExist(customer_serverName,customer_dir,null)){
                jdbcTemplate.update(insertSql,new Object[]{customer_serverName,customer_dir,"","0", TimeUtil.getCurrentTimeString(), "0"});
            }
            //security
            String security_serverName = "weaver-security-framework-service";
            security_serverName = MicroServerManager.getInstance().getFinalServiceName(security_serverName);
            String security_dir = "WEB-INF/myclasses";
            if(!checkRecordExist(security_serverName,security_dir,null)){
                jdbcTemplate.update(insertSql,new Object[]{security_serverName,security_dir,"","0", TimeUtil.getCurrentTimeString(), "0"});
            }
            //ebuilder
            String ebuilder_serverName = "weaver-ebuilder-form-service";
            ebuilder_serverName = MicroServerManager.getInstance().getFinalServiceName(ebuilder_serverName);
            // Both directories are stored as one comma-joined value and matched as that exact
            // string.
            String ebuilder_dir = "WEB-INF/classes/ebuilder/form/objstruct,WEB-INF/classes/ebuilder/form/api  ";
            if(!checkRecordExist(ebuilder_serverName,ebuilder_dir,null)){
                jdbcTemplate.update(insertSql,new Object[]{ebuilder_serverName,ebuilder_dir,"","0", TimeUtil.getCurrentTimeString(), "0"});
            }
            //doc
            String doc_serverName = "weaver-doc-service";
            doc_serverName = MicroServerManager.getInstance().getFinalServiceName(doc_serverName);
            String doc_dir = "WEB-INF/classes/static/templates";
            if(!checkRecordExist(doc_serverName,doc_dir,null)){
                jdbcTemplate.update(insertSql,new Object[]{doc_serverName,doc_dir,"","0", TimeUtil.getCurrentTimeString(), "0"});
            }

            //目录2条
            String sencoddev_dir = "com/weaver/seconddev";
            String sencodev_dir = "com/weaver/secondev";
            // A null server name turns the first condition into 1 = 1, so these directory rows
            // match whatever server value a row has.
            if(!checkRecordExist(null,sencoddev_dir,null)){
                jdbcTemplate.update(insertSql,new Object[]{"",sencoddev_dir,"","0", TimeUtil.getCurrentTimeString(), "0"});
            }
            if(!checkRecordExist(null,sencodev_dir,null)){
                jdbcTemplate.update(insertSql,new Object[]{"",sencodev_dir,"","0", TimeUtil.getCurrentTimeString(), "0"});
            }
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("初始化白名单出现异常");
        }

    }
    //已经存在记录

    public static boolean checkRecordExist(String serverNmme,String dirPath,String fileName){
        // Builds the WHERE clause from whichever arguments are non-empty and starts with 1 = 1
        // when no server name is given, so later conditions can always begin with and. Example:
        // ("", "", "_secondev") yields where 1 = 1 and fileNameList=? with one bound value. A
        // query error is logged and reported as false.
        String sql = "select count(1) as recordExist from "+tableName +" where ";
        List<Object> args = new ArrayList<>();
        if(null!=serverNmme && serverNmme.length()>0){
            sql +=" serverNameList =?";
            args.add(serverNmme);
        }else{
            sql += " 1 = 1";
        }
        if(null!=dirPath && dirPath.length()>0){
            sql +=" and dirList =?";
            args.add(dirPath);
        }
        if(null!=fileName && fileName.length()>0){
            sql +=" and fileNameList=?";
            args.add(fileName);
        }
        try{
            List<Map<String,Object>> list = jdbcTemplate.queryForList(sql,args.toArray());
            if(null!=list && list.size()>0){
                if(Integer.parseInt(list.get(0).get("recordExist").toString())>0){
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("获取是否已有白名单信息抛出异常:"+e.toString());
        }
        return false;
    }

    /**
     * Always stores deleted '0', bakField '0' and the current time, ignoring any such values on
     * the argument; returns false only if the insert throws.
     */
    public boolean insertWhiteList(WhiteList list){
        try {
            jdbcTemplate.update(insertTableDat,new Object[]{list.getServerNameList(),list.getDirList(),list.getFileNameList(),"0",TimeUtil.getCurrentTimeString(),"0"});
            return  true;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("插入白名单数据抛出异常:"+e.toString());
        }

        return false;
    }

    //逻辑删除
    public boolean deleteWhiteList(String id){
        // The row stays in the table with deleted '1', which hides it from getWhiteList and
        // judgeExistRecord but not from checkRecordExist. Returns true even when no row has this
        // id, since the update count is not checked.
        String sql = "update FILE_MONITOR_WHITELIST set deleted = '1' where id =?";
        try {
            jdbcTemplate.update(sql,id);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("逻辑删除抛出异常:"+e.toString());
        }
        return false;
    }

    //编辑更新
    public boolean updateWhiteList(WhiteList list){
        // Overwrites all three list columns, writing SQL NULL where the entity field is null, and
        // keeps deleted and createTime. Returns true whether or not a row matched the id.
        String updateSql = " update FILE_MONITOR_WHITELIST set serverNameList =? ,dirList=? ,fileNameList=? where id =?";
        try {
            jdbcTemplate.update(updateSql,list.getServerNameList(),list.getDirList(),list.getFileNameList(),list.getId());
            return true;
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("编辑更新白名单抛出异常:"+e.toString());
        }
        return false;
    }



}
