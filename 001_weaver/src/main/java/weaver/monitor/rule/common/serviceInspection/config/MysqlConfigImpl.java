/*
 * Reads the MySQL instances listed in the mysqlSeting table and connects to each with the url,
 * name and paw columns of its row. It runs SHOW VARIABLES for eight server settings and returns
 * one StaticConfig row per variable found, tagged with the instance url.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.DBUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * @use 获取mysql配置
 */
public class MysqlConfigImpl implements Config {
    /**
     * SHOW VARIABLES returns the columns Variable_name and Value, which are read below; a listed
     * name the server does not know is simply absent from the result.
     */
    public static String SHOW_VARIABLES = "SHOW VARIABLES WHERE variable_name IN " +
            "('slow_query_log','max_connections','slow_launch_time','log_bin','binlog_format'," +
            "'innodb_buffer_pool_size','max_allowed_packet','innodb_log_buffer_size');";

    /**
     * Resolved once, when the class is initialized, and shared by every instance.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public String groupName() {
        return "Mysql配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        //1.获取mysql配置
        List<Map<String, Object>> maps = jdbcTemplate.queryForList("select id, url,mysqlname,sourceIP,name ,major,paw from mysqlSeting where isNow!=0");
        // The query keeps only rows whose isNow is non-zero, and SQL comparison also drops NULL;
        // with no rows, the empty list is returned.
        if(!maps.isEmpty()) {
            for (Map<String, Object> map : maps) {
                // Concatenating with an empty string turns a missing column into the text "null"
                // instead of throwing.
                String url = map.get("url") + "";
                String paw = map.get("paw") + "";
                String name = map.get("name") + "";
                // Each row is queried with its own connection details and the driver class named
                // here, so instances with different settings are handled in one pass.
                List<Map<String, Object>> result =DBUtil.getInstance().executeSql(SHOW_VARIABLES, "com.mysql.jdbc.Driver", url, name, paw);

                //2.拼装返回数据
                for (Map m : result) {
                    resultList.add(
                            new StaticConfig(
                                    url,
                                    "Mysql",
                                    "mysql_config",
                                    m.get("Variable_name").toString(),
                                    m.get("Value").toString()));
                }
            }
        }
        return resultList;
    }
}
