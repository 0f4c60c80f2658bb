/*
 * Resets the container deployment's server records, then stores the given server directories and
 * checks the result. formatServerData first runs FORMAT_SQL, which copies four tables into
 * _bak_rqh backups, empties server_machine and the server-info table, and restores rows from the
 * backup. It then updates or creates one ServerInfo per map entry and hands each to
 * reverseTriggerStorage. getCheck runs two count queries. If they fail, the SQL list runs once
 * more with errors ignored, and the second check's result is returned. One shared instance is
 * built lazily through a holder class.
 */
package weaver.monitor.rule.common.base.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

public class ContainerServerInfoHelper {

    /**
     * Chosen once at class load from the deployment mode; every statement below that names the
     * server-info table uses it.
     */
    private static final String SERVER_INFO_TABLE_NAME = ContainerUtil.isNewContainerDeploy() ? "up_server_info" : "server_info";

    /**
     * Order matters: backups are taken before the deletes, because the later inserts read from the
     * backups. On a database that is neither H2 nor MySQL, only the delete, insert and update
     * statements are added.
     */
    private static final List<String> FORMAT_SQL = new ArrayList<String>() {
        {
            if (JdbcTemplateUtil.DataBaseName.isH2()) {
                //h2
                //备份旧表/删除旧表
                add("drop table server_machine_bak_rqh;");
                add("create table server_machine_bak_rqh as select * from server_machine;");
                add("drop table server_info_bak_rqh;");
                add("create table server_info_bak_rqh as select * from " + SERVER_INFO_TABLE_NAME);
                add("drop table machine_info_bak_rqh;");
                add("create table machine_info_bak_rqh as select * from machine_info;");
                add("drop table monitoragent_bak_rqh;");
                add("create table monitoragent_bak_rqh as select * from monitoragent;");
            } else if (JdbcTemplateUtil.DataBaseName.isMysql()) {
                //mysql
                //备份旧表/删除旧表
                add("drop table server_machine_bak_rqh;");
                add("create table server_machine_bak_rqh like server_machine;");
                add("insert into server_machine_bak_rqh select * from server_machine;");
                add("drop table server_info_bak_rqh;");
                add("create table server_info_bak_rqh like " + SERVER_INFO_TABLE_NAME);
                add("insert into server_info_bak_rqh select * from " + SERVER_INFO_TABLE_NAME);
                add("drop table machine_info_bak_rqh;");
                add("create table machine_info_bak_rqh like machine_info;");
                add("insert into machine_info_bak_rqh select * from machine_info;");
                add("drop table monitoragent_bak_rqh;");
                add("create table monitoragent_bak_rqh like monitoragent;");
                add("insert into monitoragent_bak_rqh select * from monitoragent;");
            }


            add("delete from server_machine;");
            add("delete from " + SERVER_INFO_TABLE_NAME);

            //微服务/微前台只留一行，其它不动
            add("insert into server_machine select * from server_machine_bak_rqh where id in (select min(id) from server_machine_bak_rqh where (server_type='E10_MICRO' or server_name='e10-front') and status=4 group by server_name)");
            add("insert into server_machine select * from server_machine_bak_rqh where server_type<>'E10_MICRO' and server_name<>'e10-front';");
            // Points every kept micro-service row at one fixed machine_id, which testSql1 later
            // checks.
            add("update server_machine set machine_id='4a2d64d6-458d-4b37-98fd-045fd4ad22a5' where server_type='E10_MICRO' or server_name='e10-front';");
        }
    };

    //存在E10微服务和E10微前台两条数据即可。
    private static final String testSql = "select count(*) num from server_machine where (server_type='E10_MICRO' or server_name='e10-front') and deleted=0 and enable=1 and status=4 group by server_name order by num desc limit 1;";
    /**
     * Counts rows in the micro-service group whose machine_id differs from the fixed one; the
     * check needs 0.
     */
    private static final String testSql1 = "select count(*) num\n" +
            "from server_machine\n" +
            "where (server_type = 'E10_MICRO'\n" +
            "    or server_name = 'e10-front')\n" +
            "  and machine_id <> '4a2d64d6-458d-4b37-98fd-045fd4ad22a5'\n" +
            "order by num\n" +
            "limit 1;";

    private static final Logger logger = Logger.getLogger(ContainerServerInfoHelper.class);
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private final ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    /**
     * 单例模式
     */
    private ContainerServerInfoHelper() {

    }

    /**
     * The nested class is initialised only on the first getInstance call, so that call creates the
     * instance.
     */
    private static class ContainerServerInfoHelperHolder {
        private static final ContainerServerInfoHelper HOLDER = new ContainerServerInfoHelper();
    }

    public static ContainerServerInfoHelper getInstance() {
        return ContainerServerInfoHelperHolder.HOLDER;
    }

    /**
     * Keys are server names and values are directories cast to String. Synchronized so that two
     * calls on the shared instance cannot reset the tables at the same time.
     */
    public synchronized boolean formatServerData(Map<String, Object> map) {

        Integer count = jdbcTemplate.queryForObject("select count(*) from server_machine;", Integer.class);
        // Stops with fewer than two rows, before any table is dropped or emptied.
        if (count == null || count < 2) {
            throw new BaseException("11100", "server_machine表为空，请检查");
        }

        //删表、备份表
        for (String sql : FORMAT_SQL) {
            try {
                jdbcTemplate.execute(sql);
            } catch (Exception e) {
                logger.error("Sql报错" + sql, e);
                // Only failed drops of backup tables are tolerated; any other failure is rethrown,
                // and the statements before it stay applied.
                if (sql.contains("drop") && sql.contains("_bak_rqh")) {
                    continue;
                }
                throw e;
            }
        }

        //写入新数据
        for (String serverName : map.keySet()) {
            ServerInfo serverInfo = new ServerInfo();
            List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName(serverName);
            // A name with several existing records is logged and skipped.
            if (serverInfos.size() > 1) {
                logger.error("容器化环境处理服务数据错误!");
                continue;
            } else if (serverInfos.size() == 1) {
                serverInfo = serverInfos.get(0);
                serverInfo.setServerDir((String) map.get(serverName));
            } else {
                // New id is a random UUID in lower case with its hyphens removed, giving 32 hex
                // characters.
                serverInfo.setId(UUID.randomUUID().toString().toLowerCase().replace("-", ""));
                serverInfo.setServerName(serverName);
                serverInfo.setServerDir((String) map.get(serverName));
                // New servers are tied to the local machine.
                serverInfo.setMachineInfo(MachineInfoManager.getInstance().getLocalMachine());
            }
            serverInfoManager.reverseTriggerStorage(serverInfo);
        }

        boolean check = getCheck();
        if (!check) {
            //校验未通过，重新执行一遍表处理
            for (String sql : FORMAT_SQL) {
                try {
                    jdbcTemplate.execute(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        check = getCheck();
        return check;
    }

    private boolean getCheck() {
        // Both default to 0, so if the first query throws, the check fails.
        int check = 0;
        int check1 = 0;

        try {
            check = jdbcTemplate.queryForObject(testSql, Integer.class);
        } catch (Exception e) {
        }

        try {
            check1 = jdbcTemplate.queryForObject(testSql1, Integer.class);
        } catch (Exception e) {
        }

        // Counts of 1 and 0 pass; 2 and 0, or 1 and 3, fail.
        return check == 1 && check1 == 0;
    }
}
