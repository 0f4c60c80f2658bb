/*
 * Stores upgrade package records in the UP_PACKAGE_FILE table through Spring's JdbcTemplate and
 * maps rows back into UpPackageFile beans. The static sqlmap holds, for each database dialect, the
 * DDL statements that create the table and its index on id. Writes go through insertOrUpdateInEm,
 * which updates the live row for a package code or inserts a new one. Deletion only sets the
 * status to DELETED, so the lookups keyed by pgcode or file name leave out that status. refreshId
 * fills in ids for rows that lack one and then tries to make id the primary key, and every query
 * that returns beans reads rows through the shared upPackageRowMapper.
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
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.entity.PackageCategoryEnum;
import weaver.monitor.upgrade.entity.PackageTypeEnum;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * 升级包数据持久化
 */
public class UpPackageFileMapper extends UpBaseMapper {
    /**
     * Looked up once for each mapper instance when it is constructed; every method below runs its
     * SQL through this template.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(UpPackageFileMapper.class);

    /**
     * Concatenated into every statement below, while the values are bound through ? placeholders.
     */
    public static String tableName = "UP_PACKAGE_FILE";

    /**
     * Maps a dialect key such as mysql, oracle or pg to an ordered list of DDL statements; in each
     * list the first entry is the CREATE TABLE and the last is the index on id.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<>();
    static {
        // For MySQL the CREATE TABLE is followed by ALTER statements that add columns one at a
        // time to a table built with an older layout, then the index. The list from Arrays.asList
        // is fixed-size, so adding or removing entries throws UnsupportedOperationException.
        sqlmap.put("mysql", Arrays.asList(new String[] {
                "CREATE TABLE " + tableName +
                        "(id  decimal(20,0) primary key comment 'ID'," +
                        " pgcode VARCHAR(64) comment '补丁包码'," +
                        " pgfilename VARCHAR(150) comment '补丁包名'," +
                        " lable  VARCHAR(25) comment '升级包编号，00000001,0000002...'," +
                        " pgtype VARCHAR(30) comment '补丁包类型 0 上传包  1 已升级历史包 2 服务器上传包'," +
                        " content varchar(300) comment '补丁包内容'," +
                        " pgcategory varchar(18) comment '补丁包所属类型,ecology,emobile,redis...'," +
                        " check_code VARCHAR(200) comment '出包的校验码'," +
                        " md5_code VARCHAR(64) comment 'md5码'," +
                        " pgstatus int comment '补丁包状态,已删除:0 正常的:1 已丢失:2'," +
                        " pglength decimal(20,0) comment '补丁包大小'," +
                        " upgrade_after_install int comment '是否安装后升级 0 否 1 是'," +
                        " sysversion VARCHAR(200) comment '当前包所属的基线版本'," +
                        " create_time datetime, " +
                        " update_time datetime " +
                        "  )",
                " alter table " + tableName + " add id  decimal(20,0) comment 'ID'  first ",
                " alter table " + tableName + " add update_time datetime ",
                " alter table " + tableName + " add pglength  decimal(20,0) ",
                " alter table " + tableName + " add md5_code  VARCHAR(64) ",
                " alter table " + tableName + " add sysversion VARCHAR(200) ",
                " alter table " + tableName + " add upgrade_after_install int ",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        // H2 reuses the MySQL statements; wrapping them in a new ArrayList gives H2 its own list
        // that can grow or shrink without touching the MySQL entry.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver", Arrays.asList(new String[] {
                "CREATE TABLE " + tableName +
                        "(id  bigint primary key ," +
                        " pgcode VARCHAR(64) ," +
                        " pgfilename VARCHAR(150) ," +
                        " lable  VARCHAR(25) ," +
                        " pgtype VARCHAR(30) ," +
                        " content varchar(300) ," +
                        " pgcategory varchar(18) ," +
                        " check_code VARCHAR(200) ," +
                        " md5_code VARCHAR(64) ," +
                        " sysversion VARCHAR(200) ," +
                        " upgrade_after_install int ," +
                        " pgstatus int ," +
                        " pglength bigint ," +
                        " create_time datetime ," +
                        " update_time datetime " +
                        "  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        // Oracle keeps create_time and update_time as varchar2(30) text, where the other dialects
        // use datetime, date or timestamp; the values written are the strings from
        // TimeUtil.getCurrentTimeString().
        sqlmap.put("oracle", Arrays.asList(new String[] {
                "CREATE TABLE " + tableName +
                        "(id number primary key ," +
                        " pgcode VARCHAR2(64) ," +
                        " pgfilename VARCHAR2(150) ," +
                        " lable VARCHAR2(25) ," +
                        " pgtype VARCHAR2(30) ," +
                        " content varchar2(300) ," +
                        " pgcategory varchar2(18) ," +
                        " check_code VARCHAR2(200) ," +
                        " md5_code VARCHAR2(64) ," +
                        " sysversion VARCHAR2(200) ," +
                        " upgrade_after_install int ," +
                        " pgstatus int ," +
                        " pglength number ," +
                        " create_time varchar2(30) ," +
                        " update_time varchar2(30) " +
                        "  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        sqlmap.put("dm", Arrays.asList(new String[] {
                "CREATE TABLE " + tableName +
                        "(id number primary key ," +
                        " pgcode VARCHAR(64) ," +
                        " pgfilename VARCHAR(150) ," +
                        " lable  VARCHAR(25) ," +
                        " pgtype VARCHAR(30) ," +
                        " content varchar(300) ," +
                        " pgcategory varchar(18) ," +
                        " check_code VARCHAR(200) ," +
                        " md5_code VARCHAR(64) ," +
                        " sysversion VARCHAR(200) ," +
                        " upgrade_after_install int ," +
                        " pgstatus int ," +
                        " pglength long ," +
                        " create_time date ," +
                        " update_time date " +
                        "  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        // The st key gets the dm statements in its own copy of the list.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));
        sqlmap.put("pg", Arrays.asList(new String[] {
                "CREATE TABLE " + tableName +
                        "(id  bigint primary key ," +
                        " pgcode VARCHAR(64) ," +
                        " pgfilename VARCHAR(150) ," +
                        " lable  VARCHAR(25) ," +
                        " pgtype VARCHAR(30) ," +
                        " content varchar(300) ," +
                        " pgcategory varchar(18) ," +
                        " check_code VARCHAR(200) ," +
                        " md5_code VARCHAR(64) ," +
                        " sysversion VARCHAR(200) ," +
                        " upgrade_after_install int ," +
                        " pgstatus int ," +
                        " pglength bigint ," +
                        " create_time timestamp, " +
                        " update_time timestamp " +
                        "  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
    }

    /**
     * Upserts by package code: a row counts as existing when it has the same pgcode and a status
     * other than DELETED. If one exists, every such row has its descriptive columns and
     * update_time overwritten, while id, pgcode and create_time keep their values; otherwise a new
     * row is inserted with a generated id and create_time equal to update_time. synchronized keeps
     * the count and the write from interleaving with other synchronized calls on the same
     * instance. Returns true when at least one row was written.
     */
    public synchronized boolean insertOrUpdateInEm(UpPackageFile bean) throws Exception {
        try {
            // Enums are stored as their integer codes; a null enum is written as SQL NULL.
            Integer packageCategory = bean.getPgCategory() == null ? null : bean.getPgCategory().getCode();
            Integer packageType = bean.getPgType() == null ? null : bean.getPgType().getCode();
            Integer packageStatus = bean.getPgStatus() == null ? null : bean.getPgStatus().getCode();
            boolean success = false;
            // A deleted row with the same pgcode does not match, so saving a package again after
            // it was deleted inserts a fresh row beside the old one.
            if (jdbcTemplate.queryForObject("select count(1) from " + tableName + " where pgstatus!=? and pgcode=?",
                    new Object[] { UpPackageFile.PackageStatusEnum.DELETED.getCode(), bean.getPgCode() }, Integer.class) > 0) {
                success = jdbcTemplate.update("update " + tableName +
                                " set pgfilename=?,lable=?,pgtype=?,content=?,pgcategory=?,check_code=?,md5_code=?,sysversion=?,upgrade_after_install=?,pgstatus=?,pglength=?,update_time=?" +
                                " where pgstatus!=? and pgcode=?",
                        new Object[]{bean.getPgFileName(),bean.getLable(),packageType,bean.getContent(),packageCategory,
                                bean.getCheckCode(),bean.getMd5Code(),bean.getSysVersion(),bean.getUpgradeAfterInstall(),
                                packageStatus, bean.getPglength(),TimeUtil.getCurrentTimeString(),
                                 UpPackageFile.PackageStatusEnum.DELETED.getCode(), bean.getPgCode()}) > 0;
            } else {
                success = jdbcTemplate.update("insert into " + tableName +
                                "(id,pgcode,pgfilename,lable,pgtype,content,pgcategory,check_code,md5_code,sysversion,upgrade_after_install,pgstatus,pglength,create_time,update_time)" +
                                " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{generateId(), bean.getPgCode(), bean.getPgFileName(), bean.getLable(), packageType, bean.getContent(),
                                packageCategory, bean.getCheckCode(), bean.getMd5Code(), bean.getSysVersion(), bean.getUpgradeAfterInstall(),
                                packageStatus, bean.getPglength(), TimeUtil.getCurrentTimeString(), TimeUtil.getCurrentTimeString()}) > 0;
            }
            return success;
        } catch (Exception e) {
            // Any failure, including a JDBC one, is rethrown as a plain Exception whose message
            // carries the original exception's text.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Finds the newest non-deleted row for a package under either archive extension. Example: for
     * "a.zip" the two candidates are "a.wes" and "a.zip", and "a.wes" gives the same pair. Rows
     * are sorted by id descending, so the highest id wins. String.replace swaps every occurrence,
     * not only a trailing one, and a null name throws NullPointerException before the try block.
     */
    public synchronized UpPackageFile getLatestPackageInEm(String pgFileName) throws Exception {
        String pgFileNameWes = pgFileName.replace(".zip", ".wes");
        String pgFileNameZip = pgFileName.replace(".wes", ".zip");
        String sql = "select * from " + tableName + " where pgstatus!= ? and (pgfilename=? or pgfilename=?) order by id desc ";
        try {
            List<UpPackageFile> list = jdbcTemplate.query(sql, new Object[]{UpPackageFile.PackageStatusEnum.DELETED.getCode(), pgFileNameWes, pgFileNameZip}, upPackageRowMapper);
            return Util.isEmpty(list) ? null : list.get(0);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Touches only update_time, on non-deleted rows with this pgcode, and returns false when none
     * matched. Database errors come out as Spring's unchecked DataAccessException and are not
     * wrapped.
     */
    public boolean refreshUpdateTime(String pgCode) {
        return jdbcTemplate.update("update " + tableName + " set update_time=? where pgstatus!=? and pgcode=?",
                new Object[]{TimeUtil.getCurrentTimeString(), UpPackageFile.PackageStatusEnum.DELETED.getCode(), pgCode}) > 0;
    }

    /**
     * Returns the first non-deleted row with this pgcode, or null when there is none; with no
     * ORDER BY, the database decides which row comes first when several match.
     */
    public UpPackageFile getByPgCodeInEm(String pgCode) throws Exception {
        String sql = "select * from " + tableName + " where pgstatus!= ? and pgcode=? ";
        try {
            List<UpPackageFile> list = jdbcTemplate.query(sql,
                    new Object[]{UpPackageFile.PackageStatusEnum.DELETED.getCode(), pgCode},
                    upPackageRowMapper);
            if(Util.isEmpty(list)){
                return null;
            } else {
                return list.get(0);
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Same filter as getByPgCodeInEm with the placeholders in the opposite order, so the argument
     * array lists pgCode first.
     */
    public UpPackageFile getByPgcode(String pgCode) throws Exception {
        String sql = "select * from " + tableName + " where  pgcode=? and pgstatus!=?";
        try {
            List<UpPackageFile> list = jdbcTemplate.query(sql,new Object[] {pgCode, UpPackageFile.PackageStatusEnum.DELETED.getCode()},
                    upPackageRowMapper);
            return Util.isEmpty(list) ? null : list.get(0);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * A null status means NORMAL. Unlike the pgcode lookups this matches the status exactly, so
     * passing DELETED returns the soft-deleted rows. Results come with the newest update_time
     * first.
     */
    public List<UpPackageFile> getAllPackagesInEm(UpPackageFile.PackageStatusEnum pgStatus) throws Exception {
        int pgStatusParam = pgStatus == null ? UpPackageFile.PackageStatusEnum.NORMAL.getCode() : pgStatus.getCode();
        String sql = "select * from " + tableName + " where pgstatus= ? order by update_time desc";
        List<UpPackageFile> list = null;
        try {
            list = jdbcTemplate.query(sql, new Object[]{pgStatusParam}, upPackageRowMapper);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return list;
    }

    /**
     * Sets the status on every row with this pgcode, deleted rows included, since there is no
     * status filter; returns true when any row changed.
     */
    public boolean changePacakgeStatusInEm(int pgStatus, String pgCode) throws Exception {
        String sql = "update " + tableName + " set pgstatus =? where pgcode=? ";
        boolean success = false;
        try {
            success = jdbcTemplate.update(sql, new Object[]{pgStatus, pgCode}) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return success;
    }
    /**
     * Soft delete by exact file name: rows stay in the table with status DELETED and drop out of
     * the lookups that exclude that status. Unlike getLatestPackageInEm, this does not swap .zip
     * and .wes.
     */
    public boolean deletePackageByPgFileName(String pgFileName){
        String sql = "update " + tableName + " set pgstatus =? where pgfilename=?";
        return jdbcTemplate.update(sql, new Object[]{UpPackageFile.PackageStatusEnum.DELETED.getCode(),pgFileName}) > 0;
    }


    /**
     * Handles rows that have no id, oldest create_time first, giving each one a generated id; it
     * then tries to make id the primary key.
     */
    public void refreshId(){
        String sql = "select * from " + tableName + "  where id is null order by create_time asc";
        List<UpPackageFile> result = jdbcTemplate.query(sql,new Object[] {}, upPackageRowMapper);
        for(UpPackageFile upf:result){
            if (Util.isBlank(upf.getId())){
                // The update is keyed by pgcode among rows still lacking an id and touches one row,
                // so each row receives its own generated id.
                boolean i  = jdbcTemplate.update("update " + tableName + " set id=? where id is null and pgcode=? limit 1",
                        new Object[]{generateId(),upf.getPgCode()}) > 0;
            }
        }
        // Adding the key fails when one already exists. The failure is caught and logged with its
        // cause, so repeated calls carry on.
        try{
            jdbcTemplate.update("alter table  "+tableName+" add primary key(id)");
        }
        catch (Exception e){
            logger.warn("UpPackageFileMapper add primary key failed ", e);
        }
    }

    /**
     * Any exception while mapping a row is logged and rethrown as an SQLException.
     */
    private RowMapper<UpPackageFile> upPackageRowMapper = (rs, i) -> {
        try {
            // getInt and getLong return 0 for SQL NULL, so a null pgcategory, pgstatus or
            // upgrade_after_install reaches parse or its setter as 0, and a null pglength becomes
            // 0 bytes.
            UpPackageFile p = new UpPackageFile();
            p.setId(rs.getString("id"));
            p.setPgCode(rs.getString("pgcode"));
            p.setPgFileName(rs.getString("pgfilename"));
            p.setLable(rs.getString("lable"));
            // pgtype is read as a string first, so a NULL or blank value leaves the type unset
            // instead of parsing 0.
            if(!Util.isBlank(rs.getString("pgtype"))) {
                p.setPgType(PackageTypeEnum.parse(rs.getInt("pgtype")));
            }
            p.setContent(rs.getString("content"));
            p.setPgCategory(PackageCategoryEnum.parse(rs.getInt("pgcategory")));
            p.setCheckCode(rs.getString("check_code"));
            p.setMd5Code(rs.getString("md5_code"));
            p.setPgStatus(UpPackageFile.PackageStatusEnum.parse(rs.getInt("pgstatus")));
            p.setCreateTime(rs.getString("create_time"));
            p.setPglength(rs.getLong("pglength"));
            p.setUpgradeAfterInstall(rs.getInt("upgrade_after_install"));
            // Display text pairs the formatted size with the raw byte count; for pglength 2048 the
            // text ends with "(2048B)".
            p.setPglengthStr(Util.formatFileSize(p.getPglength()) + "(" + p.getPglength() + "B)");
            return p;
        } catch (Exception e) {
            logger.warn("UpPackageFileMapper row mapper error ", e);
            // Throwing an SQLException lets JdbcTemplate turn it into its own data access
            // exception, which the query methods above then wrap in turn.
            throw new SQLException("UpPackageFileMapper row mapper error", e);
        }
    };



}
