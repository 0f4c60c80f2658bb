/*
 * Keeps a record per install path of monitored files in secondev_file_info, and a trail of events
 * in secondev_file_log, through one shared static JdbcTemplate. The lookup by install path returns
 * the md5 of the newest row. addFileInfo uses that lookup to update a recorded path or insert a
 * new one, and checkSyncFlag compares the stored md5 with a fresh one to tell callers whether a
 * change still needs syncing.
 */
package weaver.monitor.rule.common.ui.services.secondev;

import com.weaver.common.distribution.genid.IdGenerator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class SecondevFileService {
    
    /**
     * Resolved once, when the class is initialised, so the Spring context must already exist
     * before any method here is first called.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static String getMd5sumByName(String instalPath) {
        String sql = "select md5sum from secondev_file_info where install_path = ? order by create_time desc";
        List<String> list = jdbcTemplate.queryForList(sql, String.class, instalPath);
        if (list != null && list.size() > 0) {
            // Rows come newest first, so the first element is the latest recorded md5; with no row
            // for the path the empty string is returned.
            return String.valueOf(list.get(0));
        }
        return "";
    }
    
    public static void addFileInfo(String name, String installPath, String md5sum, String createTime) {
        String md5sumByName = getMd5sumByName(installPath);
        
        // A non-empty stored md5 means the path is already recorded, so the row is updated rather
        // than a second one inserted; the name is left unchanged on update.
        if (StringUtils.isNotEmpty(md5sumByName)) {
            updateFileInfo(installPath, md5sum, createTime);
        } else {
            long id = IdGenerator.generate();
            String sql = "insert into secondev_file_info (id,name,install_path,md5sum,create_time) values (?,?,?,?,?)";
            jdbcTemplate.update(sql, new Object[]{id, name, installPath, md5sum, createTime});
        }
        
    }

    public static void updateFileInfo(String installPath, String md5sum, String createTime) {
        // Every row with this install path is overwritten, not just the newest.
        String sql = "update secondev_file_info set md5sum = ?, create_time = ? where install_path = ?";
        jdbcTemplate.update(sql, new Object[]{md5sum, createTime, installPath});
    }

    public static void addFileLog(String name, String installPath, String serviceName, String ip, String md5sum, String op_type, String createTime) {
        long id = IdGenerator.generate();
        String sql = "insert into secondev_file_log (id,name,install_path,md5sum,service_name,server_ip,op_type,create_time) values (?,?,?,?,?,?,?,?)";
        jdbcTemplate.update(sql, new Object[]{id, name, installPath, md5sum, serviceName, ip, op_type, createTime});
    }

    /**
     * 
     * @param installPath 路径
     * @param md5sum      更新对应md5
     */
    public static boolean checkSyncFlag(String installPath , String md5sum) {
        String md5sumByName = getMd5sumByName(installPath);
        // Example: stored md5 a1 and new md5 a1 gives false, so there is nothing to sync; with no
        // stored row the lookup yields an empty string, so an empty md5 passed in also gives
        // false.
        if (StringUtils.equals(md5sumByName, md5sum)) {
            return false;
        }
        return true;
    }

}
