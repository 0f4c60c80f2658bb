/*
 * Stores and edits one global configuration record in a global_config table through a Spring
 * JdbcTemplate, creating the table when the class loads. Each public method takes a request
 * parameter map and returns a JSONObject whose status starts false and becomes true only when the
 * SQL succeeds. Any exception is caught, logged and reported through msg. The create method
 * inserts the record only when the table is empty, then sends a triggerTaskStateInit action to
 * every e10-front server, either in-process or over HTTP. The query method reads the stored
 * record, and update, delete and clean change or remove it by id.
 */
package weaver.monitor.rule.common.ui.services.multipath;

import com.alibaba.fastjson.JSONObject;
import com.weaver.common.distribution.genid.IdGenerator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.base.frontend.util.MonitorUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.FrontInfo;
import weaver.monitor.rule.common.ui.services.multipath.util.MultiPathLogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 全局配置
 * 
 */
public class GloabalConfigServcice {

    /**
     * Shared by all instances and the static block below; obtained once from the MultiPathLogUtil
     * singleton.
     */
    private static MultiPathLogUtil logger = MultiPathLogUtil.getInstance();

    /**
     * Looked up from the Spring context when the class initializes. Static initializers run in
     * textual order, so this field is assigned before the static block uses it to create the
     * table.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {

        // Creates the table on first use; if it already exists the failure is only logged
        try {

            // Every exception is caught and logged here, not just "table exists", so a failed
            // create does not stop class loading.
            jdbcTemplate.execute("CREATE TABLE global_config ("
                    + "id bigint NOT NULL,"
                    + "name varchar(255) DEFAULT NULL,"
                    + "deploy_state tinyint(1) DEFAULT NULL,"
                    + "base_project_path varchar(255) NOT NULL,"
                    + "resource_second_path varchar(255) DEFAULT NULL,"
                    + "system_verseion varchar(255) DEFAULT NULL,"
                    + "file_types varchar(255) DEFAULT NULL,"
                    + "public_domainstatic varchar(255) DEFAULT NULL, "
                    + "public_urlstatic varchar(255) DEFAULT NULL,"
                    + "public_domainfile_locale varchar(255) DEFAULT NULL,"
                    + "public_domainfile_source varchar(255) DEFAULT NULL,"
                    + "public_domainfile_ecode varchar(255) DEFAULT NULL,"
                    + "public_domainapi varchar(255) DEFAULT NULL,"
                    + "public_urlapi varchar(255) DEFAULT NULL,"
                    + "create_time datetime DEFAULT NULL,"
                    + "update_time datetime DEFAULT NULL,"

                    + "title varchar(255) DEFAULT NULL," + "nginx_conf_path varchar(255) DEFAULT NULL,"
                    + "enable_wx int DEFAULT NULL," + "wx_script longtext DEFAULT NULL,"
                    + "wx_script_old longtext DEFAULT NULL,"

                    + "public_url varchar(255) DEFAULT NULL,"
                    + "public_urlfile_source varchar(255) DEFAULT NULL,"
                    + "public_urllink_origin varchar(255) DEFAULT NULL,"
                    + "is_multipath CHAR(1) DEFAULT 'n', " + "is_multidomain CHAR(1) DEFAULT 'n',"
                    + "PRIMARY KEY (id)" + ")");
        } catch (Exception e) {
            logger.info("GloabalConfigServcice create table global_config: " + e.getMessage());
        }

    }

    /**
     * The params argument is not read. Because the select has no ORDER BY, the row returned when
     * several exist is whichever the database lists first.
     */
    public Object query(Map<String, Object> params) {

        JSONObject result = new JSONObject();
        result.put("status", false);

        try {

            // An empty table yields an empty list, so data stays null while status still ends
            // true.
            List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from global_config");

            result.put("data", null);
            if (Objects.nonNull(list) && list.size() > 0) {

                Map<String, Object> objectMap = list.get(0);
                // The id is replaced in the returned row map by its String form, so a stored 123
                // comes back as "123".
                String id = String.valueOf(objectMap.get("id"));
                objectMap.put("id", id);

                result.put("data", objectMap);

            }

            result.put("status", true);

        } catch (Exception e) {
            logger.error("GloabalConfigServcice query error", e);
            result.put("msg", "exception");
        }

        return result;
    }

    /**
     * Steps run in this order: refuse if any row exists, require front info, insert, then trigger
     * each front server. Only the first step keeps a second insert out, so this path creates at
     * most one row.
     */
    public Object create(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);

        try {

            List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from global_config");

            if (Objects.nonNull(list) && list.size() > 0) {
                result.put("msg", "已存在相关配置");
                return result;
            }

            List<FrontInfo> frontInfoList = ServiceUtil.getFrontInfoList();
            // Servers are fetched before the front-info check. A null or empty server list does
            // not stop the insert; it only skips the trigger loop.
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE)
                    .getServerInfosByServerName("e10-front");
            if (Objects.isNull(frontInfoList) || frontInfoList.size() <= 0) {
                result.put("msg", "frontInfoList is null");
                return result;
            }

            // Only the first FrontInfo is used. Its install path becomes base_project_path, while
            // its build path is what the triggered servers receive.
            FrontInfo frontInfo = frontInfoList.get(0);

            String fileTypes = nullToString(params.get("fileTypes"));
            String name = "multipath";
            String publicUrlstatic = nullToString(params.get("publicUrlstatic"));
            String systemVerseion = "e10";
            String publicUrlapi = nullToString(params.get("publicUrlapi"));
            String publicUrlfileSource = nullToString(params.get("publicUrlfileSource"));
            String public_domainapi = nullToString(params.get("publicDomainapi"));
            String public_domainstatic = nullToString(params.get("publicDomainstatic"));
            String wxScript = nullToString(params.get("wxScript"));
            String publicDomainfileEcode = nullToString(params.get("publicDomainfileEcode"));

            int deployState = 0;

            int ebableWx = 0; // 1:true / 0:false
            // A non-numeric enableWx such as "yes" makes Integer.valueOf throw. The outer catch
            // then reports 出现异常 before any row is inserted.
            String wx = nullToString(params.get("enableWx"));
            if (StringUtils.isNotBlank(wx)) {
                ebableWx = Integer.valueOf(wx).intValue();
            }

            // A blank or missing fileTypes falls back to this default list.
            if (StringUtils.isBlank(fileTypes)) {
                fileTypes = "html,htm,css";
            }

            // The id column has no auto-increment, so the key must be generated before the insert.
            long id = IdGenerator.generate();

            String title = nullToString(params.get("title"));
            // The statement lists 17 columns with 17 placeholders (16 plus the trailing one). The
            // arguments passed to update must follow exactly this column order.
            String sql =
                    "insert into global_config (id,name,deploy_state,base_project_path,"
                            + "system_verseion,file_types,"
                            + "title,"
                            + "public_urlstatic,public_urlapi,"
                            + "public_urlfile_source,"
                            + "enable_wx,"
                            + "create_time,update_time,public_domainapi,public_domainstatic,wx_script,"
                            + "public_domainfile_ecode"
                    + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
                            + ",?" + ")";

            // The two nowTimestamp calls build separate Timestamp values, so create_time and
            // update_time can differ by a millisecond.
            jdbcTemplate.update(sql, id, name, deployState, frontInfo.getInstallPath(), systemVerseion, fileTypes, title,
                    publicUrlstatic, publicUrlapi, publicUrlfileSource, ebableWx, nowTimestamp(), nowTimestamp(),
                    public_domainapi, public_domainstatic, wxScript,
                    publicDomainfileEcode
            );

            // The row is committed from here on. If a trigger call below throws, the row stays
            // inserted while status remains false and msg reports 出现异常.
            result.put("code", 200);

            if (Objects.nonNull(serverInfoList) && serverInfoList.size() > 0) {

                // The same parameter map is built once and reused for every server in the loop.
                Map<String, Object> newParams = new HashMap<>();
                newParams.put("baseProjectPath", frontInfo.getBuildPath());

                for (int i = 0; i < serverInfoList.size(); i++) {

                    // When MonitorUtil.isMonitor is true for the server's IP, the action runs in
                    // this process through MultiPathService. Otherwise it is posted to that IP,
                    // and the response is only logged.
                    boolean monitor = MonitorUtil.isMonitor(serverInfoList.get(i).getMachineInfo().getIp());

                    if (monitor) {
                        new MultiPathService().trigger(newParams, "triggerTaskStateInit");
                    } else {
                        String res = weaver.monitor.rule.common.connect.HttpClient.doPostSecurityByIp(
                                "triggerTaskStateInit", "e-monitor-robot-e10",
                                serverInfoList.get(i).getMachineInfo().getIp(), newParams, 600000, 5 * 1000);
                        logger.info(">>>>>>>> triggerTaskStateInit : "
                                + serverInfoList.get(i).getMachineInfo().getIp() + " " + res);
                    }
                }

            }

            result.put("status", true);
            result.put("id", id);

        } catch (Exception e) {
            logger.error("GloabalConfigServcice.create error", e);
            result.put("msg", "出现异常");
        }

        return result;
    }

    public void asyncRequest(String action, ServerInfo serverInfo, Map<String, Object> newParams) {

    }

    /**
     * Every listed column is written on each call, so a missing parameter overwrites the stored
     * value with "" instead of leaving it unchanged. Only enable_wx is left unchanged when its
     * parameter is blank.
     */
    public Object update(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);

        try {

            // The id is bound as given, with no conversion, both here and in delete and clean.
            Object id = params.get("id");

            if (Objects.isNull(id)) {
                result.put("msg", "id 不能为空");
                return result;
            }

            String name = nullToString(params.get("name"));
            String publicUrlstatic = nullToString(params.get("publicUrlstatic"));
            String publicUrlapi = nullToString(params.get("publicUrlapi"));
            String publicUrlfileSource = nullToString(params.get("publicUrlfileSource"));

            String title = nullToString(params.get("title"));

            String publicDomainapi = nullToString(params.get("publicDomainapi"));
            String publicDomainstatic = nullToString(params.get("publicDomainstatic"));
            String isMultipath = nullToString(params.get("isMultipath"));
            String isMultidomain = nullToString(params.get("isMultidomain"));

            String publicDomainfileEcode = nullToString(params.get("publicDomainfileEcode"));

            String publicDomainfileSource = nullToString(params.get("publicDomainfileSource"));
            String publicDomainfileLocale = nullToString(params.get("publicDomainfileLocale"));

            int ebableWx = 0; // 1:true / 0:false
            String wx = nullToString(params.get("enableWx"));

            String wxScript = nullToString(params.get("wxScript"));
            // Values are bound as parameters in the order their columns are appended
            List<Object> args = new ArrayList<>();
            String sql = "update global_config set ";

            sql += " title = ?,";
            args.add(title);

            if (StringUtils.isNotBlank(title)) {
            }

            sql += " name = ?,";
            args.add(name);
            if (StringUtils.isNotBlank(name)) {
            }

            sql += " public_urlstatic = ?,";
            args.add(publicUrlstatic);
            if (StringUtils.isNotBlank(publicUrlstatic)) {
            }

            sql += " public_urlfile_source = ?,";
            args.add(publicUrlfileSource);
            if (StringUtils.isNotBlank(publicUrlfileSource)) {
            }

            sql += " public_urlapi = ?,";
            args.add(publicUrlapi);
            if (StringUtils.isNotBlank(publicUrlapi)) {
            }

            sql += " public_domainstatic = ?,";
            args.add(publicDomainstatic);
            if (StringUtils.isNotBlank(publicDomainstatic)) {
            }

            sql += " public_domainapi = ?,";
            args.add(publicDomainapi);

            sql += " public_domainfile_ecode = ?,";
            args.add(publicDomainfileEcode);

            sql += " public_domainfile_locale = ?,";
            args.add(publicDomainfileLocale);
            sql += " public_domainfile_source = ?,";
            args.add(publicDomainfileSource);

            if (StringUtils.isNotBlank(publicDomainapi)) {
            }

            sql += " is_multipath = ?,";
            args.add(isMultipath);
            sql += " is_multidomain = ?,";
            args.add(isMultidomain);

            // enable_wx is written as a literal, not a placeholder, so args needs no entry for it.
            // Any non-zero number maps to 1; for example "2" stores 1 and "0" stores 0.
            if (StringUtils.isNotBlank(wx)) {
                ebableWx = Integer.valueOf(wx).intValue();
                if (0 == ebableWx) {
                    sql += "enable_wx = 0,";
                } else {
                    sql += "enable_wx = 1,";

                }
            }

            // wx_script is always appended last, so a trailing comma is always present for the cut
            // below.
            sql += " wx_script = ?,";
            args.add(wxScript);

            // drop the trailing comma
            sql = sql.substring(0, sql.length() - 1);

            // The id is added last to args because its placeholder comes last in the statement.
            sql += " where id = ?";
            args.add(id);

            jdbcTemplate.update(sql, args.toArray());

            result.put("status", true);

        } catch (Exception e) {
            logger.error("GloabalConfigServcice.update error", e);
            result.put("msg", "出现异常");
        }

        return result;
    }

    /**
     * Removing a row lets create insert again. A missing id is rejected, but an id matching no row
     * still returns status true, since the affected-row count is not checked.
     */
    public Object delete(Map<String, Object> params) {
        JSONObject result = new JSONObject();
        result.put("status", false);

        try {

            Object id = params.get("id");

            if (Objects.isNull(id)) {
                result.put("msg", "id 不能为空");
                return result;
            }

            jdbcTemplate.update("delete from global_config where id = ?", new Object[] {id});

            result.put("status", true);

        } catch (Exception e) {
            logger.error("GloabalConfigServcice.delete error", e);
            result.put("msg", "出现异常");
        }

        return result;
    }

    /**
     * clean data
     */
    public Object clean(Map<String, Object> params) {
        // Runs the same delete by id as delete; only the failure message differs.
        JSONObject result = new JSONObject();
        result.put("status", false);

        try {

            Object id = params.get("id");

            if (Objects.isNull(id)) {
                result.put("msg", "id 不能为空");
                return result;
            }

            jdbcTemplate.update("delete from global_config where id = ?", new Object[] {id});

            result.put("status", true);

        } catch (Exception e) {
            logger.error("GloabalConfigServcice.delete error", e);
            result.put("msg", "GloabalConfigServcice clean ");
        }

        return result;
    }

    /**
     * Returns "" for null and String.valueOf otherwise, so 5 becomes "5". Missing parameters are
     * therefore stored as empty strings, not SQL NULL.
     */
    public String nullToString(Object param) {

        String paramStr = "";

        paramStr = Objects.isNull(param) ? "" : String.valueOf(param);

        return paramStr;
    }

    /**
     * Builds a fresh timestamp from the current system time in milliseconds for each call.
     */
    public Timestamp nowTimestamp() {

        return new Timestamp(System.currentTimeMillis());
    }

}
