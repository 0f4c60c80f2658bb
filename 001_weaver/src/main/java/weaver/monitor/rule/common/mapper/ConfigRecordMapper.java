/*
 * Stores and searches configuration key/value records, each tagged with a data id, in a
 * Config_Record table through a JdbcTemplate taken from the Spring context. The static initializer
 * creates the table when the class first loads if the existence check reports it missing. After
 * that, instances can empty the table, insert single records, or run a filtered, paged search that
 * returns one page of rows together with the total match count.
 */
package weaver.monitor.rule.common.mapper;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.entity.ConfigRecord;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

public class ConfigRecordMapper {
    /**
     * Looked up from the Spring context during class initialization, so the context must already
     * be running the first time this class is touched.
     */
    private static final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String CREATE_TABLE_SQL = "CREATE TABLE Config_Record (\n" +
            "id INT auto_increment PRIMARY KEY,\n" +
            "data_id VARCHAR (64),\n" +
            "config_key VARCHAR (1024),\n" +
            "config_value LONGTEXT \n" +
            ")";

    static {
        // Runs once per class load, before any instance method. A creation failure is only logged,
        // so later calls can still reach a table that does not exist.
        if(!BakupTool.checkTableExists("Config_Record")){
            try{
                jdbcTemplate.execute(CREATE_TABLE_SQL);
            }catch (Exception e){
                LoggerUtil.writeErrorLog(e,"创建Config_Record表失败");
            }
        }
    }

    /**
    * @Description: 清空表
    */
    public void clearTable(){
        String sql = "TRUNCATE TABLE config_record;";
        // Failures are logged and swallowed, so callers get no signal when the table was not
        // emptied.
        try {
            jdbcTemplate.execute(sql);
        }catch (Exception e){
            LoggerUtil.writeErrorLog(e,"清空config_record表抛出异常");
        }
    }

    /**
    * @Description: 插入数据
     */
    public boolean insertTable(ConfigRecord configRecord){
        // The id column is left out so that auto_increment assigns it.
        String sql = "insert into config_record(data_id,config_key,config_value) values(?,?,?)";
        try {
            jdbcTemplate.update(sql, configRecord.getDataId(), configRecord.getConfigKey(), configRecord.getConfigValue());
            // True means only that the update call threw nothing; the affected row count is not
            // checked.
            return true;
        }catch (Exception e){
            LoggerUtil.writeErrorLog(e,"更新config_record表抛出异常");
            return false;
        }
    }

    /**
     * Each non-empty filter becomes a LIKE condition, and the conditions are joined with AND. Null
     * or empty filters are skipped, so passing no filters pages through every row. currentPage
     * starts at 1, and both paging arguments are unboxed, so a null value throws.
     */
    public Map<String,Object> queryRecord(String dataId, String key, String value, Integer currentPage, Integer pageSize){
        String baseSql = "SELECT * FROM config_record";
        List<Object> params = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        if(StrUtil.isNotEmpty(dataId)){
            conditions.add("data_id LIKE ?");
            // Wrapping the value in % makes the condition a contains-match rather than an exact
            // match.
            params.add("%" + dataId + "%");
        }
        if(StrUtil.isNotEmpty(key)){
            conditions.add("config_key LIKE ?");
            params.add("%" + key + "%");
        }
        if(StrUtil.isNotEmpty(value)){
            conditions.add("config_value LIKE ?");
            params.add("%" + value + "%");
        }
        if(!conditions.isEmpty()){
            baseSql +=" WHERE " + String.join(" AND ", conditions);
        }
        // The count wraps the filtered query in a subquery and runs with the filter params only,
        // before the LIMIT params are added, so totalSize counts every match and not just the
        // current page.
        String countSql = "SELECT COUNT(*) FROM (" + baseSql + ") count_table";
        int totalSize = jdbcTemplate.queryForObject(countSql, params.toArray(), Integer.class);

        // For example, currentPage 3 with pageSize 10 gives startRow 20, which returns the 21st to
        // 30th matches.
        int startRow = (currentPage - 1) * pageSize;
        baseSql += " LIMIT ?, ?";
        // Offset and size are appended after the filter values so they line up with the two
        // trailing placeholders.
        params.add(startRow);
        params.add(pageSize);

        List<ConfigRecord> records = jdbcTemplate.query(baseSql, params.toArray(), (rs, rowNum) -> {
            ConfigRecord record = new ConfigRecord();
            record.setId(rs.getString("id"));
            record.setDataId(rs.getString("data_id"));
            record.setConfigKey(rs.getString("config_key"));
            record.setConfigValue(rs.getString("config_value"));
            return record;
        });
        // Callers read the page rows under "data" and the match count under "totalSize".
        Map<String, Object> map = new HashMap<>();
        map.put("data",records);
        map.put("totalSize",totalSize);
        return map;
    }
}
