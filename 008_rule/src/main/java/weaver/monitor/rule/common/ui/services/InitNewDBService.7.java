package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;

public class InitNewDBService extends InstallBaseService {


    /**
     * 对于达梦新增用户和基本授权
     */
    private List<String> dmUserAndRightSql(String dbtype, String taskId, String dbName, List<String> sqlList) {

        String passWordByDB = getPassWordByDB(dbName, taskId);
        // This appends to the caller's list and returns that same list. Unlike the nacos DM
        // branch, it also grants soi.
        sqlList.add("create tablespace " + dbName + " datafile '" + dbName.toUpperCase() + ".DBF' size 512 autoextend on next 32;");
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY  \"" + passWordByDB + "\" default tablespace " + dbName + " default index tablespace " + dbName + ";");
        sqlList.add("grant resource,public,soi to " + dbName + ";");
        sqlList.add("grant select on sys.v$dm_ini to " + dbName + ";");
        sqlList.add("grant select any table to " + dbName + ";");
        return sqlList;
    }

    /**
     * nacos生成用户及权限脚本
     */
    private List<String> NacosUserAndRightSql(String dbtype, String taskId) {
        String dbName = DBUtil.getNacosDbName(taskId);
        String userName = DBUtil.getNacosUserName(taskId);
        String passWord = getPassWordByDB(dbName, taskId);
        List<String> sqlList = new ArrayList<>();
        // The first matching branch wins. ST, DM and OB are compared as raw dbtype against
        // orgindbType, while the rest use the normalized typeOf(...).dbtype(). An unmatched type
        // returns an empty list.
        if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.PG.dbtype())) {
            sqlList.add("CREATE ROLE " + dbName + " PASSWORD '" + passWord + "' login VALID UNTIL 'infinity'; ");
            sqlList.add("CREATE SCHEMA " + dbName + "  AUTHORIZATION " + dbName + "; ");
            sqlList.add("ALTER USER " + dbName + " SET SEARCH_PATH TO " + dbName + ",public;");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.OG.dbtype())) {
            sqlList.add("CREATE ROLE " + dbName + " PASSWORD '" + passWord + "' login VALID UNTIL 'infinity'; ");
            sqlList.add("CREATE SCHEMA " + dbName + "  AUTHORIZATION " + dbName + "; ");
            sqlList.add("ALTER USER " + dbName + " SET SEARCH_PATH TO " + dbName + ",public;");
            sqlList.add("alter system set password_encryption_type to 2;");
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.ST.orgindbType())) {
            sqlList.add("create user " + dbName + " with password '" + passWord + "';");
            sqlList.add("grant select any table to " + dbName + "; ");
            sqlList.add("grant execute any procedure to " + dbName + ";");
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.DM.orgindbType())) {
            sqlList.add("create tablespace " + dbName + " datafile '" + dbName.toUpperCase() + ".DBF' size 512 autoextend on next 32;");
            sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY  \"" + passWord + "\" default tablespace " + dbName + " default index tablespace " + dbName + ";");
            sqlList.add("grant resource,public to " + dbName + ";");
            sqlList.add("grant select on sys.v$dm_ini to " + dbName + ";");
            sqlList.add("grant select any table to " + dbName + ";");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.ORACLE.dbtype())) {
            sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY \"" + passWord + "\" DEFAULT TABLESPACE ecology TEMPORARY TABLESPACE Temp;");
            sqlList.add("grant connect,resource to " + dbName + ";");
            sqlList.add("alter user " + dbName + " quota unlimited on ecology;");
            sqlList.add("grant create view to " + dbName + ";");
            sqlList.add("GRANT SELECT ON V_$DATABASE TO " + dbName + ";");
            sqlList.add("grant select_catalog_role to " + dbName + ";");
        } else if (dbtype.equalsIgnoreCase(DBTypeEnum.OB.orgindbType())) {
            // MySQL-style branches use userName for the account but dbName for the database. The
            // other branches use dbName as both user and schema.
            sqlList.add("CREATE USER '" + userName + "'@'%' IDENTIFIED  BY '" + passWord + "';");
            sqlList.add("CREATE DATABASE `" + dbName + "` /*!40100 DEFAULT CHARACTER SET utf8 */;");
            sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW  ON `" + dbName + "`.* TO '" + userName + "'@'%';");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.MYSQL.dbtype())) {
            sqlList.add("CREATE USER '" + userName + "'@'%' IDENTIFIED WITH mysql_native_password BY '" + passWord + "';");
            sqlList.add("CREATE DATABASE `" + dbName + "` /*!40100 DEFAULT CHARACTER SET utf8 */;");
            sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW,CREATE TEMPORARY TABLES ON `" + dbName + "`.* TO '" + userName + "'@'%';");
        } else if (DBTypeEnum.typeOf(dbtype).dbtype().equalsIgnoreCase(DBTypeEnum.SQLSERVER.dbtype())) {
            sqlList.add("CREATE DATABASE [" + dbName + "]");
            // GO is a client batch separator, not T-SQL, so this script must run in a tool that
            // splits on it. It also lets USE see the database created in the previous batch.
            sqlList.add("GO");
            sqlList.add("USE [" + dbName + "]");
            sqlList.add("GO");
            sqlList.add("CREATE LOGIN [" + userName + "] WITH PASSWORD='" + passWord + "', DEFAULT_DATABASE=[" + dbName + "], DEFAULT_LANGUAGE=[\u7b80\u4f53\u4e2d\u6587], CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF");
            sqlList.add("GO");
            sqlList.add("ALTER LOGIN [" + userName + "] ENABLE");
            sqlList.add("GO");
            sqlList.add("CREATE USER  [" + userName + "] FOR LOGIN " + dbName);
            sqlList.add("GO");
            sqlList.add("EXEC sp_addsrvrolemember @loginame = N'" + dbName + "', @rolename = N'processadmin'");
            sqlList.add("GO");
            sqlList.add("EXEC sp_addrolemember N'db_datareader', N'" + dbName + "'");
            sqlList.add("GO");
            sqlList.add("EXEC sp_addrolemember N'db_ddladmin', N'" + dbName + "'");
            sqlList.add("GO");
            sqlList.add("EXEC sp_addrolemember N'db_datawriter', N'" + dbName + "'");
            sqlList.add("GO");
        }
        return sqlList;
    }


    private List<String> oracleUserAndRightSql(String dbtype, String taskId, String dbName, List<String> sqlList) {

        String passWordByDB = getPassWordByDB(dbName, taskId);
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY " + passWordByDB + " DEFAULT TABLESPACE users TEMPORARY TABLESPACE Temp;");
        sqlList.add("grant connect,resource to " + dbName + ";");
        sqlList.add("alter user " + dbName + " quota unlimited on users;");
        sqlList.add("grant create view to " + dbName + ";");

        // The data pump export role is granted to every user except the eteams one.
        if (!isEteams(taskId, dbName)) {
            sqlList.add("grant DATAPUMP_EXP_FULL_DATABASE  to " + dbName + ";");
        }
        return sqlList;
    }


    //=======================SQLServer独有====================================


    /**
     * sqlserver生成sql
     */
    private void getSqlserverSql(List<String> sqlList, List<String> dbList, String taskId) {
        // Logins are created before the databases because the per-database CREATE USER ... FOR
        // LOGIN statements need those logins to exist already.
        sqlserverUserAndRightSql(sqlList, taskId);
        sqlserverDBSqlNew(sqlList, dbList, taskId);
    }

    /**
     * sqlserver专用
     */
    private void sqlserverUserAndRightSql(List<String> sqlList, String taskId) {
        String userSql = "USE [master]\n" +
                "GO\n" +
                "CREATE LOGIN [username] WITH PASSWORD='password', DEFAULT_DATABASE=[master], DEFAULT_LANGUAGE=[\u7b80\u4f53\u4e2d\u6587], CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF\n" +
                "GO\n" +
                "ALTER LOGIN [username] ENABLE\n" +
                "GO\n" +
                "EXEC sp_addsrvrolemember @loginame = N'username', @rolename = N'processadmin'\n" +
                "GO";
        //获取用户
        List<String> userList = ServerInstallDbInfoManager.getInstance().getUserList(taskId);
        if (ObjectUtils.isEmpty(userList)) {
            // When no users are stored, a default list is built. Here eteams and ecology are added
            // only for a normal task.
            if (isNormal(taskId)) {
                userList.add(DBUtil.getDbMappingUser("eteams", taskId));
                userList.add(DBUtil.getDbMappingUser("ecology", taskId));
            }
            if (ServiceUtil.haveIm(taskId)) {
                userList.add(DBUtil.getDbMappingUser("imapp", taskId));
            }
            if (ServiceUtil.haveNacos(taskId)) {
                // For nacos the database name also serves as the login name.
                userList.add(DBUtil.getNacosDbName(taskId));
            }
        }
        //去重作用
        List<String> collect = userList.stream().distinct().collect(Collectors.toList());
        for (String s : collect) {
            // String.replace is case-sensitive, so the PASSWORD keyword survives and only the
            // quoted lowercase placeholder takes the password. User names are substituted first,
            // so they must not contain the lowercase text "password".
            sqlList.add(userSql.replace("username", s).replace("password", getPassWordByUser(s, taskId)));
            sqlList.add("");
        }
    }

    /**
     * sqlserver专用
     */
    private void sqlserverDBSql(List<String> sqlList, List<String> dbList, String taskId) {
        String eteamsSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                "GO\n" +
                "CREATE USER [" + DBUtil.getDbMappingUser("eteams", taskId) + "] FOR LOGIN [" + DBUtil.getDbMappingUser("eteams", taskId) + "]\n" +
                "GO\n" +
                "CREATE USER [" + DBUtil.getDbMappingUser("ecology", taskId) + "] FOR LOGIN [" + DBUtil.getDbMappingUser("ecology", taskId) + "]\n" +
                "GO\n" +
                "CREATE USER [" + DBUtil.getDbMappingUser("imapp", taskId) + "] FOR LOGIN [" + DBUtil.getDbMappingUser("imapp", taskId) + "]\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'" + DBUtil.getDbMappingUser("ecology", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'" + DBUtil.getDbMappingUser("ecology", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'" + DBUtil.getDbMappingUser("imapp", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'" + DBUtil.getDbMappingUser("imapp", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_ddladmin', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n" +
                "GO";


        //创建库的sql
        String dbSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                "GO\n" +
                "CREATE USER [username] FOR LOGIN [username]\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_ddladmin', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'[username]'\n" +
                "GO";

        //使用回滚提交关闭快照隔离级别的语句

        String rollbackSql = "USE [master]\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET SINGLE_USER WITH ROLLBACK IMMEDIATE \n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET READ_COMMITTED_SNAPSHOT ON\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET MULTI_USER\n" +
                "GO";

        String eteams = getMappingDB("eteams", taskId);
        for (String dbName : dbList) {
            //生成sql拼接
            if (eteams.equals(dbName)) {
                // The eteams database gets the shared-user script. All users in it must already
                // have logins.
                sqlList.add(eteamsSql.replace("dbName", dbName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            } else {
                String userName = getUserName(dbName, taskId);
                sqlList.add(dbSql.replace("dbName", dbName).replace("[username]", userName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            }
            sqlList.add("");
        }
    }

    /**
     * sqlserver专用
     */
    private void sqlserverDBSqlNew(List<String> sqlList, List<String> dbList, String taskId) {
        // When no users are stored, eteams and ecology are always added here, while imapp and
        // nacos are added only when those services are present.
        List<String> userList = ServerInstallDbInfoManager.getInstance().getUserList(taskId);
        if (ObjectUtils.isEmpty(userList)) {
            userList.add(DBUtil.getDbMappingUser("eteams", taskId));
            userList.add(DBUtil.getDbMappingUser("ecology", taskId));
            if (ServiceUtil.haveIm(taskId)) {
                userList.add(DBUtil.getDbMappingUser("imapp", taskId));
            }
            if (ServiceUtil.haveNacos(taskId)) {
                userList.add(DBUtil.getNacosDbName(taskId));
            }
        }
        //去重作用
        List<String> collect = userList.stream().distinct().collect(Collectors.toList());
        //创建角色
        String roleSql = "";
        for (String s : collect) {
            // Each user fragment starts with GO, so the first one also closes the USE batch above.
            // For users a and b the result is USE [db], GO, CREATE USER [a]..., GO, CREATE USER
            // [b]..., then the grants, then the final GO.
            roleSql += "GO\n" +
                    "CREATE USER [" + s + "] FOR LOGIN [" + s + "]\n";
        }

        //给角色权限
        String rightSql = "";
        String eteamsUser = DBUtil.getDbMappingUser("eteams", taskId);
        for (String s : collect) {
            // Only the eteams user gets db_ddladmin in the eteams database. Every listed user gets
            // reader and writer there.
            if (s.equals(eteamsUser)) {
                rightSql += "GO\n" +
                        "EXEC sp_addrolemember N'db_ddladmin', N'" + DBUtil.getDbMappingUser("eteams", taskId) + "'\n";
            }
            rightSql += "GO\n" +
                    "EXEC sp_addrolemember N'db_datareader', N'" + s + "'\n" +
                    "GO\n" +
                    "EXEC sp_addrolemember N'db_datawriter', N'" + s + "'\n";
        }

        String eteamsSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                roleSql +
                rightSql +
                "GO";


        //创建库的sql
        String dbSql = "CREATE DATABASE [dbName]\n" +
                "GO\n" +
                "USE [dbName]\n" +
                "GO\n" +
                "CREATE USER [username] FOR LOGIN [username]\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_ddladmin', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datareader', N'[username]'\n" +
                "GO\n" +
                "EXEC sp_addrolemember N'db_datawriter', N'[username]'\n" +
                "GO";

        //使用回滚提交关闭快照隔离级别的语句

        String rollbackSql = "USE [master]\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET SINGLE_USER WITH ROLLBACK IMMEDIATE \n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET READ_COMMITTED_SNAPSHOT ON\n" +
                "GO\n" +
                "ALTER DATABASE [dbName] SET MULTI_USER\n" +
                "GO";

        String eteams = getMappingDB("eteams", taskId);
        for (String dbName : dbList) {
            //生成sql拼接
            if (eteams.equals(dbName)) {
                sqlList.add(eteamsSql.replace("dbName", dbName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            } else {
                String userName = getUserName(dbName, taskId);
                // The "[username]" placeholder is replaced together with its brackets, so for user
                // u the script reads CREATE USER u FOR LOGIN u and N'u' inside the role calls. A
                // bracket-free name is therefore a precondition here.
                sqlList.add(dbSql.replace("dbName", dbName).replace("[username]", userName));
                sqlList.add(rollbackSql.replace("dbName", dbName));
            }
            sqlList.add("");
        }
    }


    //=======================postgre独有===========================================================================================

    /**
     * pgsql 生成sql
     */
    private void getPostgreSql(List<String> sqlList, List<String> dbList, String taskId) {
        //拼接sql

        //创建库
        String dbSql = "create database ecology10 with ENCODING='utf8';";
        sqlList.add(dbSql);
        sqlList.add("");

        //切换库
        String changeDB = "\\c ecology10";
        // \c is a psql/gsql meta-command, so the generated script must run in that client. The
        // casts and schemas that follow land in ecology10.
        sqlList.add(changeDB);
        sqlList.add("");

        // Implicit text and character to number casts let string columns compare with numbers
        // without explicit casts. They exist per database, and a rerun fails because they already
        // exist.
        String castSql = "CREATE CAST (character AS double precision) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character AS integer) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character AS numeric) WITH INOUT AS IMPLICIT; \n" +
                "CREATE CAST (text AS double precision) WITH INOUT AS IMPLICIT; \n" +
                "CREATE CAST (text AS integer) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (text AS numeric) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character varying AS double precision) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character varying AS integer) WITH INOUT AS IMPLICIT;\n" +
                "CREATE CAST (character varying AS numeric) WITH INOUT AS IMPLICIT;";
        sqlList.add(castSql);
        sqlList.add("");


        //用户及基本授权
        getPgUserAndRightSql(sqlList, dbList, taskId);
    }

    /**
     * opengauss专用
     */
    private void getOpengaussSql(List<String> sqlList, List<String> dbList, String taskId) {
        //拼接sql

        //创建库
        String dbSql = "create database ecology10 with dbcompatibility ='pg' ENCODING='utf8';";
        // dbcompatibility 'pg' selects PostgreSQL-style behaviour. The Oracle-compatible variant
        // below uses 'A'.
        sqlList.add(dbSql);
        sqlList.add("");

        //切换库
        String changeDB = "\\c ecology10";
        sqlList.add(changeDB);
        sqlList.add("");
        //用户及基本授权
        getPgUserAndRightSql(sqlList, dbList, taskId);
    }

    /**
     * opengauss oracle兼容专用
     */
    private void getOpengaussOracleSql(List<String> sqlList, List<String> dbList, String taskId) {
        //拼接sql

        //创建库
        String dbSql = "create database ecology10 with dbcompatibility ='A' ENCODING='utf8';";
        sqlList.add(dbSql);
        sqlList.add("");

        //切换库
        String changeDB = "\\c ecology10";
        sqlList.add(changeDB);
        sqlList.add("");
        //用户及基本授权
        getPgUserAndRightSql(sqlList, dbList, taskId);
    }

    /**
     * pg和gauss的用户权限脚本
     */
    private void getPgUserAndRightSql(List<String> sqlList, List<String> dbList, String taskId) {
        String userSql = "CREATE ROLE ${username} PASSWORD '${password}' login VALID UNTIL 'infinity'; \n" +
                "CREATE SCHEMA ${username} AUTHORIZATION ${username}; \n" +
                "ALTER USER ${username} SET SEARCH_PATH TO ${username},public;";
        String rightSql = "grant usage on schema eteams to ${username}; \n" +
                "grant select on all tables in schema eteams to ${username}; \n" +
                "alter default privileges for user eteams in schema eteams grant select on tables to ${username};";

        String aloneRight = "grant usage on schema [eteams] to [ecology];\n" +
                "grant select,insert,update,delete on all tables in schema [eteams] to [ecology];\n" +
                "alter default privileges for user [eteams]  in schema [eteams] grant select,insert,update,delete on tables to [ecology];";

        for (String dbName : dbList) {
            //用户密码获取
            String passWordByDB = getPassWordByDB(dbName, taskId);

            // Each database becomes a login role plus a schema of the same name owned by it. The
            // search path makes unqualified names resolve there first. VALID UNTIL 'infinity'
            // keeps the password from expiring.
            sqlList.add(userSql.replace("${username}", dbName).replace("${password}", passWordByDB));

            String eteams = getMappingDB("eteams", taskId);
            String dbIm = getFinalDB("db_im", taskId);
            String ecology = getFinalDB("ecology", taskId);
            //pg授权
            if (!eteams.equals(dbName)) {
                if (!isStandAlone(taskId)) {
                    // Every occurrence of "eteams" is replaced, including the role in "for user
                    // eteams". The eteams schema and its owning role must therefore share one
                    // name, which userSql guarantees. For example, with eteams mapped to
                    // e10_eteams, flow gets usage on schema e10_eteams.
                    sqlList.add(rightSql.replace("eteams", eteams).replace("${username}", (dbName)));
                    sqlList.add("");
                } else {
                    if (dbIm.equals(dbName) || ecology.equals(dbName)) {
                        String replace = aloneRight.replace("[eteams]", eteams).replace("[ecology]", dbName);
                        sqlList.add(replace);
                        sqlList.add("");
                    } else {
                        sqlList.add(rightSql.replace("eteams", eteams).replace("${username}", (dbName)));
                        sqlList.add("");
                    }
                }
            }
        }
        // Mutual read access between the flow and weaver_wfp schemas is granted only outside
        // standalone mode, after all roles and schemas exist.
        if (!isStandAlone(taskId)) {
            //flow和wfp互查
            String flowToWfp = "grant usage on schema [flow] to [weaver_wfp];\n" +
                    "grant select on all tables in schema [flow] to [weaver_wfp];\n" +
                    "alter default privileges for user [flow] in schema [flow] grant select on tables to [weaver_wfp];\n" +
                    "grant usage on schema [weaver_wfp] to [flow];\n" +
                    "grant select on all tables in schema [weaver_wfp] to [flow];\n" +
                    "alter default privileges for user [weaver_wfp] in schema [weaver_wfp] grant select on tables to [flow];";
            String flow = getFinalDB("ec_flow", taskId);
            String weaverWfp = getFinalDB("ec_weaver_wfp", taskId);
            flowToWfp = flowToWfp.replace("[flow]", flow).replace("[weaver_wfp]", weaverWfp);
            sqlList.add(flowToWfp);
        }
    }

    //===========================================================================

    /**
     * 神通独有
     */
    private void getST(List<String> sqlList, List<String> dbList, String taskId) {
        //用户授权脚本
        String sql = "create user ${username} with password '${password}'; \n" +
                "grant select any table to ${username}; \n" +
                "grant execute any procedure to ${username};";

        // One user is created per database name, each with that database's own password.
        for (String dbName : dbList) {
            sqlList.add(sql.replace("${username}", dbName).replace("${password}", getPassWordByDB(dbName, taskId)));
            sqlList.add("");
        }
    }

    /**
     * 同步脚本
     * onlyData 是否只同步数据
     **/
    public void syncUpSqlFileByTid(String taskId, String isContinue, boolean onlyData) {


        //查询脚本还没上传的库
        List<Map<String, Object>> maps = SqlFileLogInfoManager.getInstance().queryAllDB(taskId, 1);

        // When nothing is pending, the method returns before the log is touched, even for a fresh
        // start.
        if (maps == null || maps.size() == 0) {
            return;
        }
        //判断当前是否是断点继续
        if (StringUtils.isNotBlank(isContinue) && "0".equals(isContinue)) {
            SqlFileLogInfoManager.getInstance().deleteUpSqlFileLog();
        }
        //按照顺序执行的
        for (Map<String, Object> map : maps) {
            //获取数据库名字
            String dbName = (String) map.get("db_name");
            syncUpSqlFileByName(taskId, dbName, onlyData);
        }

    }
}
