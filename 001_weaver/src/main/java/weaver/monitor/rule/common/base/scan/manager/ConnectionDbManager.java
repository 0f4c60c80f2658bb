/*
 * Reads and writes rows of the CONNECTION_DB table, which holds database connection settings,
 * through a Spring JdbcTemplate, and turns them into ConnectionDb objects or raw column maps.
 * Callers share one instance obtained from getInstance. Rows are found by id, by url, or by ip and
 * port (optionally with default_name), and the two save methods use these lookups to choose
 * between an update and an insert. The enable column ties methods together: updateTypeAndDriver
 * sets it to 1, while deleteByIp only removes rows where it is 0.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.util.SpringContextUtil;

/**
 * 扫描管理-连接设置管理
 */
public class ConnectionDbManager {
    private static final Logger logger = Logger.getLogger(ConnectionDbManager.class);

    /**
     * Looked up once, when the single instance is built, and reused by every query below.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Private so that the holder class creates the only instance.
     */
    private ConnectionDbManager(){}

    public List<ConnectionDb> getAllConnectionInfo() {
        List<Map<String, Object>> rs = jdbcTemplate.queryForList("select * from CONNECTION_DB");
        List<ConnectionDb> connectionDbs = new ArrayList<>();
        for (Map<String, Object> map : rs) {
            // The id is turned into a string by concatenation, so any numeric column type works.
            // Port and the text columns are cast directly, so a column returned as another type
            // throws ClassCastException.
            ConnectionDb connectionDb = new ConnectionDb(
                    map.get("id")+"",(String) map.get("ip"),
                    (Integer)map.get("port"),
                    (String) map.get("url"),
                    (String)map.get("driver"),
                    (String)map.get("db_instance"),
                    (String)map.get("db_name"),
                    (String)map.get("account"),
                    (String)map.get("password"),
                    (String)map.get("db_type"),
                    (String)map.get("enable"));
            connectionDbs.add(connectionDb);
        }

        return connectionDbs;
    }

    public Map<String, Object> getConnInfoById(String id) {
        String sql = "select * from CONNECTION_DB where id=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, id);
        // Throws IndexOutOfBoundsException when no row has this id. If several rows match, the
        // first one returned is used.
        return maps.get(0);
    }

    public ConnectionDb queryById(String id) {
        String sql = "select * from CONNECTION_DB where id=?";
        // BeanPropertyRowMapper matches columns to ConnectionDb properties by name, mapping
        // underscored names such as db_instance to dbInstance. Unlike getConnInfoById, a missing
        // row gives null rather than an exception.
        List<ConnectionDb> query = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ConnectionDb.class), id);
        if (query == null || query.size() == 0) {
            return null;
        }
        return query.get(0);
    }

    public String getIdByUrl(ConnectionDb connectionDb){
        List<Map<String, Object>> rs = jdbcTemplate.queryForList("select id from CONNECTION_DB where url=?",connectionDb.getUrl());
        // Gives the first matching id as a string, or null when no row has this url.
        // saveConnection reads null as "insert".
        if (rs.size() > 0) return rs.get(0).get("id")+"";
        return null;
    }

    private static class ConnectionDbManagerHolder {
        /**
         * The holder class is initialised on the first getInstance call, and the JVM runs that
         * initialisation once, so every caller gets this same object.
         */
        public final static ConnectionDbManager CONNECTION_DB_MANAGER = new ConnectionDbManager();
    }

    public static ConnectionDbManager getInstance() {
        return ConnectionDbManager.ConnectionDbManagerHolder.CONNECTION_DB_MANAGER;
    }

    public boolean saveConnection(ConnectionDb connectionDb){
        // The url is the key here. If any row has it, the update's where url=? rewrites every row
        // with that url. Otherwise a new row is inserted.
        if (StringUtils.isNotBlank(getIdByUrl(connectionDb))){
            try {
                String sql = "update CONNECTION_DB set ip=?,port=?,url=?,driver=?,db_instance=?,db_name=?,account=?,password=?,db_type=?,enable=? where url=?";
                return jdbcTemplate.update(sql,connectionDb.getIp(),connectionDb.getPort(),
                        connectionDb.getUrl(),connectionDb.getDriver(),connectionDb.getDbInstance(),
                        connectionDb.getDbName(),connectionDb.getAccount(),connectionDb.getPassword(),
                        connectionDb.getDbType(),connectionDb.getEnable(),connectionDb.getUrl())>0;
            }catch (Exception e){
                // This path prints the stack trace and returns false, as the insert path does.
                e.printStackTrace();
                return false;
            }
        }
        try {
            // Neither id nor default_name is supplied here, so id is left to the database and
            // default_name stays unset.
            String sql = "insert into CONNECTION_DB (ip,port,url,driver,db_instance,db_name,account,password,db_type,enable) values (?,?,?,?,?,?,?,?,?,?)";
            return jdbcTemplate.update(sql,connectionDb.getIp(),connectionDb.getPort(),
                    connectionDb.getUrl(),connectionDb.getDriver(),connectionDb.getDbInstance(),
                    connectionDb.getDbName(),connectionDb.getAccount(),connectionDb.getPassword(),
                    connectionDb.getDbType(),connectionDb.getEnable())>0;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 保存from配置文件的db信息
     * @param connectionDb
     * @return
     */
    public boolean saveDBConfig(ConnectionDb connectionDb){
        // Matches on ip, port and default_name instead of url, then updates by the id found. The
        // update leaves default_name unchanged, and the insert is the only path here that writes
        // it.
        String dbId = getDBId(connectionDb);
        if (StringUtils.isNotEmpty(dbId)){
            try {
                String updateSql = "update CONNECTION_DB set ip=?,port=?,url=?,driver=?,db_instance=?,db_name=?,account=?,password=?,db_type=?,enable=? where id= ?";
                return jdbcTemplate.update(updateSql,connectionDb.getIp(),connectionDb.getPort(),
                        connectionDb.getUrl(), connectionDb.getDriver(), connectionDb.getDbInstance(),
                        connectionDb.getDbName(), connectionDb.getAccount(),connectionDb.getPassword(),
                        connectionDb.getDbType(), connectionDb.getEnable(), dbId) > 0;
            }catch (Exception e){
                // Both branches turn any exception into false without printing or logging it.
                return false;
            }
        } else {
            try {
                String insertSql = "insert into CONNECTION_DB (ip,port,url,driver,db_instance,db_name," +
                        "default_name,account,password,db_type,enable) values (?,?,?,?,?,?,?,?,?,?,?)";
                return jdbcTemplate.update(insertSql,connectionDb.getIp(),connectionDb.getPort(),
                        connectionDb.getUrl(),connectionDb.getDriver(),connectionDb.getDbInstance(),
                        connectionDb.getDbName(),connectionDb.getDefaultName(),connectionDb.getAccount(),connectionDb.getPassword(),
                        connectionDb.getDbType(),connectionDb.getEnable())>0;
            }catch (Exception e){
                return false;
            }
        }
    }

    public String getDBId(ConnectionDb connectionDb){
        String sql = "select id from CONNECTION_DB where ip=? and port=? and default_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,connectionDb.getIp(),connectionDb.getPort(),connectionDb.getDefaultName());
        if (maps==null || maps.size()==0){
            return null;
        } else {
            // The id is cast to Integer before String.valueOf. For example, an id of 7 gives "7",
            // and a column returned as Long would throw ClassCastException.
            Integer id = (Integer)maps.get(0).get("id");
            return String.valueOf(id);
        }
    }

    /**
     * Works like getDBId but without default_name, so if several rows share this ip and port, the
     * first one returned wins.
     */
    public String getDBIdByIpAndPort(String ip,Integer port){
        String sql = "select id from CONNECTION_DB where ip=? and port = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, ip, port);
        if (maps==null || maps.size()==0){
            return null;
        } else {
            Integer id = (Integer)maps.get(0).get("id");
            return String.valueOf(id);
        }
    }

    public boolean deleteByIp(String ip, int port) {
        // Only disabled rows (enable = 0) are removed. A row that updateTypeAndDriver has set to
        // enable = 1 survives this call.
        String sql = "delete from connection_db where ip = ? and port = ? and enable = 0";
        int update = jdbcTemplate.update(sql, ip, port);
        return update > 0;
    }

    public boolean deleteById(String id) {
        String sql = "delete from connection_db where id = ?";
        int update = jdbcTemplate.update(sql, id);
        return update > 0;
    }

    public boolean updateById(ConnectionDb connectionDb) {
        String sql = "update connection_db\n" +
                "set ip=?,\n" +
                "    port=?,\n" +
                "    url=?,\n" +
                "    driver=?,\n" +
                "    db_instance=?,\n" +
                "    db_name=?,\n" +
                "    account=?,\n" +
                "    password=?,\n" +
                "    db_type=?,\n" +
                "    enable=?\n" +
                "where id = ?";
        // The trailing id binds to the where clause. Every listed column is overwritten with the
        // object's value, including nulls, and default_name is not touched.
        int update = jdbcTemplate.update(sql, connectionDb.getIp(), connectionDb.getPort(), connectionDb.getUrl(),
                connectionDb.getDriver(), connectionDb.getDbInstance(), connectionDb.getDbName(), connectionDb.getAccount(),
                connectionDb.getPassword(), connectionDb.getDbType(), connectionDb.getEnable(), connectionDb.getId());
        return update > 0;
    }

    public boolean updateTypeAndDriver(ConnectionDb connectionDb) {
        // enable is forced to 1 whatever the object holds. The url, account, password and db_name
        // columns keep their stored values.
        String sql = "update connection_db set enable = 1,db_type=?,driver=?,db_instance=?,ip=?,port=? where id = ?";
        int update = jdbcTemplate.update(sql,  connectionDb.getDbType(), connectionDb.getDriver(),
                connectionDb.getDbInstance(), connectionDb.getIp(), connectionDb.getPort(), connectionDb.getId());
        return update > 0;
    }

    public boolean saveSimpleDB(ConnectionDb connectionDb) {

        // Only four columns are written, and other columns are not set here. There is no
        // existing-row check as in saveConnection or saveDBConfig, so repeated calls add one row
        // each.
        String sql = "insert into connection_db (ip,port,db_type,driver) values (?,?,?,?)";
        int update = jdbcTemplate.update(sql,
                connectionDb.getIp(),
                connectionDb.getPort(),
                connectionDb.getDbType(),
                connectionDb.getDriver());
        return update > 0;
    }
}
