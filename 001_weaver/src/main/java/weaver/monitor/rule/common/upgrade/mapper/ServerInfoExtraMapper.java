/*
 * Stores extra server records in the SERVER_INFO_EXTRA table of the database behind the shared
 * JdbcTemplate, and supplies the DDL that UpBaseMapper's table-creation methods run for it. Rows
 * are never physically removed. insertInEm writes enable=1, deleteInEm sets it to 0, and every
 * query filters on enable=1, so a deleted row drops out of all reads. Each query turns rows into
 * ServerInfoExtra objects through the same row mapper.
 */
package weaver.monitor.rule.common.upgrade.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.monitor.common.TimeUtil;
import weaver.monitor.rule.common.upgrade.entity.ServerInfoExtra;
import weaver.monitor.util.SpringContextUtil;

@Component
public class ServerInfoExtraMapper extends UpBaseMapper {

    /**
     * Fetched once when the class loads, so the Spring context must already be available at that
     * point; all instances share it.
     */
    private static JdbcTemplate jdbcTemplate= SpringContextUtil.getBean(JdbcTemplate.class);
    private static final Logger logger = Logger.getLogger(ServerInfoExtraMapper.class);
    /**
     * UpBaseMapper.getFiled reads this reflectively through Class.getField, which sees only public
     * fields. This name and sqlmap must therefore stay public static for createTableInEm and its
     * siblings to find them.
     */
    public static String tableName = "SERVER_INFO_EXTRA";

    /**
     * Binds the fourteen columns in the same order as the placeholder list. create_time comes from
     * TimeUtil at insert time rather than from the bean, and enable is fixed to 1. Returns true
     * when the update reports at least one affected row. Any failure, such as a duplicate id, is
     * rethrown as a plain Exception whose message carries the original exception text.
     */
    public boolean insertInEm(ServerInfoExtra bean) throws Exception {

        try {
            boolean success = jdbcTemplate.update(
                    "insert into " + tableName + "(id,from_server_id,server_name,show_name,package_name,machine_id" +
                            ",server_port,server_type,install_path,project_type,root_dir,server_dir,create_time,enable) " +
                            "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            bean.getId(),
                            bean.getFromServerId(),
                            bean.getServerName(),
                            bean.getShowName(),
                            bean.getPackageName(),
                            bean.getMachineId(),
                            bean.getServerPort(),
                            bean.getServerType(),
                            bean.getInstallPath(),
                            bean.getProjectType(),
                            bean.getRootDir(),
                            bean.getServerDir(),
                            TimeUtil.getCurrentTimeString(),
                            1
                    }) > 0;
            return  success;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！"+e);
        }

    };



    /**
     * Soft delete: the row stays in the table with enable=0, which hides it from every query here.
     * Returns false when no row has that id.
     */
    public boolean deleteInEm(String id) throws Exception {
        try {
            boolean success = jdbcTemplate.update("update " + tableName + " set enable=0 where id=?", new Object[]{id}) > 0;
            return  success;
        } catch (Exception e) {
            throw new Exception("更新表！"+tableName+"记录出现异常："+e);
        }

    };

    /**
     * Returns a list rather than a single bean; an empty list means no enabled row has that id.
     * Errors are printed and replaced by an Exception that carries no original cause.
     */
    public List<ServerInfoExtra> queryById(String serverId) throws Exception {
        String sql = "select * from " + tableName + " where enable=1 and id=?";
        try {
            List<ServerInfoExtra> list = jdbcTemplate.query(sql, new Object[]{serverId}, serverInfoExtraRowMapper) ;
            return  list;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("查询升级进程数据失败！");
        }
    };

    /**
     * Unlike queryById, exceptions from the query propagate unchanged.
     */
    public List<ServerInfoExtra> queryByServerName(String serverName) {
        String sql = "select * from " + tableName + " where enable=1 and server_name=?";
        try {
            List<ServerInfoExtra> list = jdbcTemplate.query(sql, new Object[]{serverName}, serverInfoExtraRowMapper) ;
            return  list;
        } catch (Exception e) {
            throw  e;
        }
    };

    /**
     * Both conditions must match. A null argument binds SQL NULL, which an equality never matches,
     * so the result is then empty.
     */
    public List<ServerInfoExtra> queryByServerNameAndFromServerId(String serverName, String fromServerId) {
        String sql = "select * from " + tableName + " where enable=1 and server_name=? and from_server_id=?";
        try {
            List<ServerInfoExtra> list = jdbcTemplate.query(sql, new Object[]{serverName, fromServerId}, serverInfoExtraRowMapper) ;
            return  list;
        } catch (Exception e) {
            throw  e;
        }
    };

    public List<ServerInfoExtra> queryAll() throws Exception {
        String sql = "select * from " + tableName + " where enable=1 ";
        try {
            List<ServerInfoExtra> list = jdbcTemplate.query(sql,new Object[]{}, serverInfoExtraRowMapper) ;
            return  list;
        } catch (Exception e) {
            throw new Exception("查询升级进程数据失败！");
        }
    };


    /**
     * Maps every column that insertInEm writes except create_time and enable. If reading a column
     * fails, the error is logged and null is returned for that row, so the query methods can
     * return lists with null entries.
     */
    private RowMapper<ServerInfoExtra> serverInfoExtraRowMapper =(rs, i) -> {
        try {
            ServerInfoExtra serverInfoExtra = new ServerInfoExtra();
            serverInfoExtra.setId(rs.getString("id"));
            serverInfoExtra.setFromServerId(rs.getString("from_server_id"));
            serverInfoExtra.setServerName(rs.getString("server_name"));
            serverInfoExtra.setShowName(rs.getString("show_name"));
            serverInfoExtra.setPackageName(rs.getString("package_name"));
            serverInfoExtra.setMachineId(rs.getString("machine_id"));
            serverInfoExtra.setServerPort(rs.getString("server_port"));
            serverInfoExtra.setServerType(rs.getString("server_type"));
            serverInfoExtra.setInstallPath(rs.getString("install_path"));
            serverInfoExtra.setRootDir(rs.getString("root_dir"));
            serverInfoExtra.setServerDir(rs.getString("server_dir"));
            serverInfoExtra.setProjectType(rs.getString("project_type"));
            return serverInfoExtra;
        } catch (Exception e) {
            logger.warn("serverInfoExtraRowMapper row mapper error, {}", e.getMessage());
        }
        return null;
    };





    /**
     * Keyed by lower-case database type. UpBaseMapper runs the first statement of a list as the
     * CREATE TABLE and any later ones as follow-up statements.
     */
    public static Map<String,List<String>> sqlmap=new HashMap<String, List<String>>();



    static {

        sqlmap.put("mysql", Arrays.asList(
                "CREATE TABLE " + tableName + "(id varchar(64)  primary key comment 'ID', from_server_id varchar(64)  DEFAULT NULL, server_name varchar(64)  DEFAULT NULL, show_name varchar(64)  DEFAULT NULL, package_name varchar(512)  DEFAULT NULL, machine_id varchar(64)  DEFAULT NULL, server_port varchar(16)  DEFAULT NULL, server_type varchar(16)  DEFAULT NULL, install_path varchar(512)  DEFAULT NULL, project_type varchar(64)  DEFAULT NULL, root_dir varchar(512)  DEFAULT NULL, server_dir varchar(512)  DEFAULT NULL, create_time datetime ,  enable varchar(16)  NOT NULL DEFAULT '0'  )"
                )
        );

        // H2 gets its own copy of the MySQL statement list.
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));

        // The remaining types map to empty lists, so the table-creation loops run nothing for them
        // and still report success.
        sqlmap.put("sqlserver",Arrays.asList(
        ));

        sqlmap.put("oracle",Arrays.asList(
        ) ) ;
        


        sqlmap.put("dm",Arrays.asList(
        ));
        sqlmap.put("st",new ArrayList<String>(
        ) ) ;



        sqlmap.put("pg",Arrays.asList(
        )) ;


    }
}
