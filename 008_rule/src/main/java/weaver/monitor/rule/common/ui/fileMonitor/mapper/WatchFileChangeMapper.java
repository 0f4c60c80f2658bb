/*
 * Records file-change events in the WATCH_FILE_CHANGE table through a shared Spring JdbcTemplate,
 * and checks whether a matching change was already stored near the current time. Loading the class
 * creates the table if it is missing and tries to index type, ip and changeDate, the columns the
 * duplicate check filters on. insertFileChange writes one row per entity. checkRecordExist counts
 * rows inside a two-minute window built from formatted timestamp strings.
 */
package weaver.monitor.rule.common.ui.fileMonitor.mapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.fileMonitor.entity.WatchFileChangeEntity;
import weaver.monitor.rule.common.ui.fileMonitor.util.FileMonitorUtil;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.util.SpringContextUtil;

public class WatchFileChangeMapper {
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    public static String tableName="WATCH_FILE_CHANGE";
    private String insertSql = " insert into  WATCH_FILE_CHANGE ( serverName,fileName,filePath,type,ip,serverId,changeDate,bakField) values(?,?,?,?,?,?,?,?) ";

    private static String createSql = "CREATE TABLE "+tableName+"( id  int auto_increment primary key, serverName varchar(256), " +
            "fileName varchar(256), filePath varchar(600), type VARCHAR(10) , ip VARCHAR(64) , serverId VARCHAR(128) ," +
            "changeDate  VARCHAR(128) , bakField VARCHAR(10)    )";

    /**
     * Tri-state cache: null means not yet asked. It is reset to null at the end of static
     * initialization, so the first getStandAlone call queries NacosService.
     */
    public static Boolean standAloneFlag;
    static {
        if(!FileMonitorUtil.checkTableExists(tableName)){
            //不存在创建表
            ToolUpgradeLogger.info("开始初始化创建"+tableName+"表createSql:"+createSql);
            try {
                jdbcTemplate.execute(createSql);
                ToolUpgradeLogger.info("创建"+tableName+"成功");
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("创建"+tableName+"表报错:"+e.toString());
            }
        }

        try {
            // Attempted on every class load, even when the table already existed; any error is
            // caught and logged so class initialization still completes.
            jdbcTemplate.execute("CREATE INDEX idx_"+tableName+"2"+" ON "+tableName+"(type,ip,changeDate)");
        } catch (Exception e) {
            e.printStackTrace();
            ToolUpgradeLogger.info("创建索引报错:"+e.toString());
        }
        standAloneFlag = null;
    }

    /**
     * Asks NacosService only on the first call, then returns the cached value for the life of the
     * class.
     */
    public static boolean getStandAlone(){
        if(null!=standAloneFlag){
            return standAloneFlag.booleanValue();
        }
        if(NacosService.isStandAlone()){
            standAloneFlag =true;
        }else{
            standAloneFlag =false;
        }
        return standAloneFlag.booleanValue();
    }

    public  boolean insertFileChange(WatchFileChangeEntity entity){
        String filePath = entity.getFilePath();
        // Both substrings must appear; such paths are skipped but still reported as stored by
        // returning true.
        if(null!=filePath && filePath.contains("apps") &&filePath.contains("unzip_systemei")  ){
            //迁入迁出模块要求过滤的文件不入库，直接返回
            ToolUpgradeLogger.info("迁入迁出模块要求过滤的文件"+filePath);
            return true;
        }

        // Returns false only when the insert throws; the error is printed and logged.
        try {
            jdbcTemplate.update(insertSql,new Object[]{entity.getServerName(),entity.getFileName(),entity.getFilePath(),entity.getType(),entity.getIp(),entity.getServerId(),
                    entity.getChangeDate(),entity.getBakField()});
            return true;
        }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("执行插入FILE_MONITOR_DETAIL表脚本出现异常:"+e.toString());
        }
        return false;
    }

    public static boolean checkRecordExist(WatchFileChangeEntity entity){
        // changeDate is a text column, so the range test compares strings, which works because
        // both bounds use the fixed-width yyyy-MM-dd HH:mm:ss format. Example: at 12:00:00 it
        // counts rows whose changeDate lies strictly between 11:59:00 and 12:01:00.
        String checkExistSql = " select count(1) as totalNum from "+tableName+" where type =? and filePath=? and ip =? and changeDate < ? and changeDate>? ";
        List<Map<String,Object>> mapList = jdbcTemplate.queryForList(checkExistSql,entity.getType(),entity.getFilePath(),entity.getIp(),
                getFrontDayStr(),getLastTenSecondStr());
        if(null!=mapList && mapList.size()>0){
            for(Map<String,Object> map : mapList){
                // Only the first row's count decides the result; a count of zero gives false.
                String totalNum = map.get("totalNum")+"";
                if(null!=totalNum && totalNum.length()>0){
                    return Integer.parseInt(totalNum)>0;
                }
            }
        }
        return false;

    }

    private static String getLastTenSecondStr(){
        String timestrformart = "yyyy'-'MM'-'dd' 'HH:mm:ss";
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        Calendar calendar = Calendar.getInstance();
        // Time 60 seconds before now, used as the exclusive lower bound.
        calendar.add(Calendar.SECOND,-1*60);
        return SDF.format(calendar.getTime());
    }

    private static String getFrontDayStr(){
        String timestrformart = "yyyy'-'MM'-'dd' 'HH:mm:ss";
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        Calendar calendar = Calendar.getInstance();
        // Time 60 seconds after now, used as the exclusive upper bound.
        calendar.add(Calendar.SECOND,60);
        return SDF.format(calendar.getTime());
    }

}
