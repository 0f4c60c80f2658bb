/*
 * Stores the comma-joined lists of deleted history entries and jar names in
 * UP_PACKAGE_FILE_DETAIL, keyed by patch package code and server name. insertOrUpdateInEm joins
 * the lists and either updates the row for that pair or inserts a new one. getInEm reads the row
 * back, and the row mapper splits the text into lists again. sqlmap carries DDL only for mysql and
 * h2, including statements that change the two list columns of an existing table to MEDIUMTEXT.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.UpPackageFileDetail;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class UpPackageFileDetailMapper extends UpBaseMapper {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(UpPackageFileDetailMapper.class);
    public static String tableName= "UP_PACKAGE_FILE_DETAIL";
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE " + tableName + "(id  decimal(20,0) primary key , pgcode VARCHAR(64) , server_name VARCHAR(180) , delHis MEDIUMTEXT, jarList MEDIUMTEXT, create_time datetime, update_time datetime  )", " create index " + tableName + "_index_id ON " + tableName + "(id)", " alter table " + tableName + " modify delHis MEDIUMTEXT ", " alter table " + tableName + " modify jarList MEDIUMTEXT "));

        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
    }

    /**
     * Synchronized on this instance so the count check and the write run without another call on
     * the same object in between.
     */
    public synchronized boolean insertOrUpdateInEm(UpPackageFileDetail bean) throws Exception {
        try{
            boolean success;
            // A list that Util.isEmpty treats as empty is stored as an empty string, which the
            // mapper turns back into a null list.
            String delHis = Util.isEmpty(bean.getDelHis())?"":String.join(",", bean.getDelHis());
            String jarList = Util.isEmpty(bean.getJarList())?"":String.join(",", bean.getJarList());
            String sql = "select count(1) from "+tableName+" where  pgcode=? and server_name=?";
            int count = jdbcTemplate.queryForObject(sql, new Object[]{bean.getPgCode(),bean.getServerName()}, Integer.class);
            // For an existing pair only the two lists and update_time change, and create_time
            // keeps its insert value; a new pair gets create_time but no update_time.
            if(count>0){
                success = jdbcTemplate.update("update "+tableName+" set delHis=?,jarList=?,update_time=? where pgcode=? and server_name=?", new Object[]{delHis,jarList,TimeUtil.getCurrentTimeString(),bean.getPgCode(),bean.getServerName()})>0;
            }else{
                success = jdbcTemplate.update("insert into "+tableName+"(id,pgcode,server_name,delHis,jarList,create_time) values(?,?,?,?,?,?)", new Object[]{generateId(), bean.getPgCode(), bean.getServerName(),delHis,jarList,TimeUtil.getCurrentTimeString()})>0;
            }
            return success;
        }catch(Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public UpPackageFileDetail getInEm(String pgCode, String serverName) throws Exception {
        String sql = "select * from "+tableName+" where  pgcode=? and server_name=?";
        try {
            List<UpPackageFileDetail> list = jdbcTemplate.query(sql, new Object[]{pgCode, serverName}, upPackageDetailRowMapper);
            // With no match the result is null; otherwise the first row returned is used.
            if(Util.isEmpty(list)) return null;
            return list.get(0);
        }catch(Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    private RowMapper<UpPackageFileDetail> upPackageDetailRowMapper = (rs, rowNum) -> {
        try{
            UpPackageFileDetail p = new UpPackageFileDetail();
            p.setId(rs.getString("id"));
            p.setPgCode(rs.getString("pgcode"));
            String delHis = Util.null2String(rs.getString("delHis"));
            String jarList = Util.null2String(rs.getString("jarList"));
            // Splitting on commas rebuilds the lists, so an element that contains a comma comes
            // back as two elements; blank text gives null rather than an empty list.
            p.setDelHis(Util.isBlank(delHis) ? null : Arrays.asList(delHis.split(",")));
            p.setJarList(Util.isBlank(jarList) ? null : Arrays.asList(jarList.split(",")));
            // server_name and update_time are not read, so the mapped object does not get them.
            p.setCreateTime(rs.getString("create_time"));
            return p;
        }catch(Exception e){
            logger.warn("upPackageDetailRowMapper row mapper error ", e);
            throw new SQLException("upPackageDetailRowMapper row mapper error", e);
        }
    };
}
