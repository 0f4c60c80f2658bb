package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.ui.manage.ServerInstallDbInfoManager;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.manage.SqlFileLogInfoManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.JdbcUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.FileUtil;

public class InitNewDBService extends InstallBaseService {

    /**
     * OceanBase(oracle模式)创建用户与授权sql
     */
    private List<String> oboracleUserAndRightSql(String taskId, String dbName, List<String> sqlList) {
        String passWordByDB = getPassWordByDB(dbName, taskId);
        // The password is double-quoted so Oracle keeps its case and special characters. The
        // database name doubles as the unquoted user name.
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY \"" + passWordByDB + "\" DEFAULT TABLESPACE ecology ;");
        sqlList.add("grant connect,resource to " + dbName + ";");
        sqlList.add("grant create view to " + dbName + ";");
        // As in the Oracle variant, the eteams user alone is left without SELECT ANY TABLE.
        if (!isEteams(taskId, dbName)) {
            sqlList.add("GRANT SELECT ANY TABLE TO " + dbName + ";");
        }
        return sqlList;
    }

    /**
     * OceanBase(mysql模式)创建用户、数据库与授权sql
     */
    private void getOB(String dbType, String taskId, List<String> sqlList, List<String> dbList, String eteams) {
        List<String> userList = ServerInstallDbInfoManager.getInstance().getUserList(taskId);
        if (ObjectUtils.isEmpty(userList)) {
            userList.add(DBUtil.getDbMappingUser("eteams", taskId));
            userList.add(DBUtil.getDbMappingUser("ecology", taskId));
            if (ServiceUtil.haveIm(taskId)) {
                userList.add(DBUtil.getDbMappingUser("imapp", taskId));
            }
            if (ServiceUtil.haveNacos(taskId)) {
                userList.add(DBUtil.getNacosUserName(taskId));
            }
        }
        // Duplicates are dropped so that mapped names falling on the same user never produce two
        // CREATE USER lines for it.
        List<String> collect = userList.stream().distinct().collect(Collectors.toList());
        for (String s : collect) {
            sqlList.add("CREATE USER '" + s + "'@'%' IDENTIFIED  BY '" + getPassWordByUser(s, taskId) + "';");
        }
        // 1073741824 bytes is 1 GiB (2^30). A max_user_connections of 0 means no per-user limit.
        sqlList.add("set global max_allowed_packet=1073741824;");
        sqlList.add("set global max_connections = 2000;");
        sqlList.add("set global max_user_connections = 0;");
        sqlList.add("");
        sqlList.add("");
        // When isAdd holds and IM is present, the IM user also gets DML on the eteams database of
        // the last successful task, not of this one.
        if (isAdd(taskId) && ServiceUtil.haveIm(taskId)) {
            String imUser = DBUtil.getDbMappingUser("imapp", taskId);
            sqlList.add("CREATE USER '" + imUser + "'@'%' IDENTIFIED  BY '" + getPassWordByUser(imUser, taskId) + "';");
            String successTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
            sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE ON `" + DBUtil.getDbMappingUser("eteams", successTaskId)
                    + "`.* TO '" + DBUtil.getDbMappingUser("imapp", taskId) + "'@'%';");
        }
        String dbsql = "CREATE DATABASE `${dbName}` /*!40100 DEFAULT CHARACTER SET utf8 */;";
        for (String dbName : dbList) {
            sqlList.add(dbsql.replace("${dbName}", dbName));
            sqlList.add(getMysqlRightSql(dbName, dbType, taskId));
            // Besides its owner, the eteams database gets DML grants for the ecology user, and for
            // the IM user when IM is present.
            if (dbName.equals(eteams)) {
                sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE ON `" + dbName + "`.* TO '"
                        + DBUtil.getDbMappingUser("ecology", taskId) + "'@'%';");
                if (ServiceUtil.haveIm(taskId)) {
                    sqlList.add("GRANT SELECT,INSERT,UPDATE,DELETE ON `" + dbName + "`.* TO '"
                            + DBUtil.getDbMappingUser("imapp", taskId) + "'@'%';");
                }
            }
            sqlList.add("");
        }
    }

    private String getOBRightSql(String dbName, String dbType, String taskId) {
        String eteams = getMappingDB("eteams", taskId);
        String dbIm = getMappingDB("db_im", taskId);
        String user = "";
        String rightSql = "";
        // These grants name fixed accounts ('eteams', 'imapp', 'ecology'), not mapped user names.
        if (eteams.equals(dbName)) {
            rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX, DROP,ALTER,CREATE VIEW ON `" + eteams
                    + "`.*TO 'eteams'@'%';";
        } else if (dbIm.equals(dbName)) {
            rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW ON `" + dbName
                    + "`.* TO 'imapp'@'%';";
        } else {
            user = "ecology";
            rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX,DROP,ALTER,CREATE VIEW ON `" + dbName
                    + "`.* TO 'ecology'@'%';";
        }
        return rightSql;
    }

    private String getMysqlRightSql(String dbName, String dbType, String taskId) {
        getMappingDB("eteams", taskId);
        getMappingDB("db_im", taskId);
        String user = DBUtil.getUserName(dbName, taskId, dbType);
        // This grant adds TRIGGER and CREATE TEMPORARY TABLES on top of the OceanBase grants. The
        // grantee comes from DBUtil.getUserName for this database.
        String rightSql = "GRANT SELECT,INSERT,UPDATE,DELETE,CREATE,INDEX, DROP,ALTER,CREATE VIEW,TRIGGER,CREATE TEMPORARY TABLES ON `"
                + dbName + "`.*TO '" + user + "'@'%';";
        return rightSql;
    }

    private List<String> getMysqlUserSql(String dbType, String taskId) {
        List<String> sql = new ArrayList<>();
        // The authentication plugin is fixed here rather than left to the server default, which on
        // MySQL 8 is caching_sha2_password.
        sql.add("CREATE USER 'eteams'@'%' IDENTIFIED WITH mysql_native_password BY '"
                + getPassWordByUser("eteams", taskId) + "';");
        sql.add("CREATE USER 'ecology'@'%' IDENTIFIED WITH mysql_native_password BY '"
                + getPassWordByUser("ecology", taskId) + "';");
        sql.add("CREATE USER 'imapp'@'%' IDENTIFIED WITH mysql_native_password BY '"
                + getPassWordByUser("imapp", taskId) + "';");
        sql.add("set global max_allowed_packet=1073741824;");
        sql.add("set global max_connections = 2000;");
        sql.add("set global max_user_connections = 0;");
        return sql;
    }

    /**
     * oracle表空间、用户与授权sql，带说明
     */
    private List<String> getOracle(String taskId, List<String> dbNames, List<String> sqlList) {
        // These lines are instructions for the DBA, not SQL. The output is a guide to adapt, not a
        // script to run as is.
        sqlList.add("说明：");
        sqlList.add("1. create tablespace 的文件目录/oradata/data 是个例子,实际客户环境默认的数据目录可以通过下面的sql 查出来");
        sqlList.add(" sqlplus \"/as sysdba\" ");
        sqlList.add(" select FILE_NAME from dba_data_files ; ");
        sqlList.add("");
        sqlList.add("2. 建议和客户确认未来规划的数据文件存放目录，是否和查询出来的一致，需用实际目录替换/oradata/data");
        sqlList.add("-- 范例：sysdba身份登录oa数据库，执行如下操作，创建ecology表空间和用户,ecology 这里创建8个文件，实际可以增加或减少");
        sqlList.add("  sqlplus \"/as sysdba\" ");
        sqlList.add("");
        // Eight files of 512M make an initial 4096M (4 GB) tablespace, with each file growing 16M
        // at a time and no maximum.
        sqlList.add("create tablespace ecology datafile '/oradata/data/ecology01.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology02.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology03.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology04.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology05.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology06.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology07.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("alter tablespace ecology add datafile '/oradata/data/ecology08.dbf' size 512M AutoExtend On Next 16M maxsize unlimited;");
        sqlList.add("");
        sqlList.add("--取消密码过期限制\nOracle出于安全考虑，新建的用户默认180天密码会过期,需要过期前重新设置数据库及OA配置的账号密码，否则无法使用;\n无特殊安全要求情况下，可以去掉此设置，参考\nsqlplus \"/as sysdba\"\nalter profile default limit PASSWORD_LIFE_TIME unlimited;\nalter profile default limit  FAILED_LOGIN_ATTEMPTS unlimited;\n\n注：如果客户有安全要求：如强制定期修改密码、错误登录锁定等，不要进行上面的修改，按客户安全规范要求来");
        sqlList.add("");
        for (String dbName : dbNames) {
            oracleUserAndRightSql(taskId, dbName, sqlList);
            sqlList.add("");
        }
        return sqlList;
    }

    private List<String> oracleUserAndRightSql(String taskId, String dbName, List<String> sqlList) {
        String passWordByDB = getPassWordByDB(dbName, taskId);
        sqlList.add("CREATE USER " + dbName + " IDENTIFIED BY \"" + passWordByDB
                + "\" DEFAULT TABLESPACE ecology TEMPORARY TABLESPACE Temp;");
        sqlList.add("grant connect,resource to " + dbName + ";");
        sqlList.add("alter user " + dbName + " quota unlimited on ecology;");
        sqlList.add("grant create view to " + dbName + ";");
        sqlList.add("GRANT SELECT ON SYS.V_$DATABASE TO " + dbName + ";");
        sqlList.add("grant select_catalog_role to " + dbName + ";");
        // Every user except the eteams one receives SELECT ANY TABLE.
        if (!isEteams(taskId, dbName)) {
            sqlList.add("GRANT SELECT ANY TABLE TO " + dbName + ";");
        }
        return sqlList;
    }

    /**
     * 执行其它用户的权限脚本:独立部署时还需给ecology、im库授权，以及特殊权限
     */
    public boolean runOtherRightSql(String taskId) {

        if (checkSkip("runOtherRightSql", taskId)) {
            return true;
        }
        String orgindbType = getDBType(taskId);
        if (StringUtils.isEmpty(orgindbType)) {
            return true;
        }
        String dbType = DBTypeEnum.typeOf(orgindbType).dbtype();

        // Only Oracle and PG base types, ST included, need these extra grants. Every other type
        // returns true without recording the step.
        if (!DBTypeEnum.ORACLE.dbtype().equals(dbType) && !DBTypeEnum.PG.dbtype().equals(dbType)) {
            return true;
        }
        // ST keeps its original type string, unlike the other types, because dbType selects which
        // standalone grant scripts DBUtil returns below.
        if (DBTypeEnum.ST.orgindbType().equals(orgindbType)) {
            dbType = DBTypeEnum.ST.orgindbType();
        }
        String finalDB = getFinalDB("eteams",taskId);
        List<Map<String, Object>> maps = SqlFileLogInfoManager.getInstance().queryDBIdByName(taskId, finalDB);

        if (maps == null || maps.size() == 0) {
            writeLog("未查到eteams库："+finalDB+",对应的脚本信息");
            return true;
        }
        //给定一个初始化的sql, 把sql 中的需要进行映射的地方进行改造下。
        String source = InstallConstant.SQL_PATH + "grant.sql";
        String target = InstallConstant.SQL_PATH + "right" + File.separator + "other.sql";
        //生成一个新的权限sql
        getGrantSqlFile(taskId,source, target);
        for (Map<String, Object> map : maps) {
            String dbId = (String) map.get("db_id");
            ConnectionDb connectionDb = ConnectionDbManager.getInstance().queryById(dbId);
            String mappingDB = getMappingDB("eteams",taskId);
            // The stored connection is pointed at the mapped eteams database. It logs in as the
            // account of the same name, with that account's password.
            connectionDb.setDbName(mappingDB);
            connectionDb.setAccount(mappingDB);
            connectionDb.setPassword(getPassWordByDB(mappingDB,taskId));
            JdbcUtil.initDatasource(connectionDb);
            MyScriptRunner runner = null;
            try (Connection connection = JdbcUtil.getConnection();) {
                runner = new MyScriptRunner(connection);
                // The generated other.sql is sent statement by statement, and errors are logged
                // beside it in other.sql.log. The standalone scripts below are sent as one full
                // script instead.
                runner.setSendFullScript(false);
                runner.setErrorLogPath(target + ".log");
                Reader read = new FileReader(target);
                runner.runScript(read);
                writeLog("right","","执行权限sql："+target);

                // Standalone installs grant on the ecology database, and on the IM database when
                // IM is present. A renamed eteams database is added on top of that.
                List<String> needRightDbs = new ArrayList<>();
                if(isStandAlone(taskId)){
                    needRightDbs.add(DBUtil.getFinalDB(taskId,"ecology"));
                    if (ServiceUtil.haveIm(taskId)){
                        needRightDbs.add(DBUtil.getFinalDB(taskId,"db_im"));
                    }
                }

                String eteamsRightDb = needGrantOtherEteamsRight(taskId);
                if (StringUtils.isNotBlank(eteamsRightDb)){
                    needRightDbs.add(eteamsRightDb);
                }
                for (String dbName : needRightDbs) {
                    runner.setSendFullScript(true);

                    //大写的eteams
                    String eteams = getMappingDB("eteams",taskId).toUpperCase();
                    String ecology = getFinalDB(dbName,taskId);
                    // The two script paths differ only in the boolean flag. Both scripts run
                    // before the check, so the check sees the combined result.
                    String upperRightSqlPath = DBUtil.getStandAloneRightSql(eteams, dbType, ecology, true);
                    Reader aloneRight = new FileReader(upperRightSqlPath);
                    runner.runScript(aloneRight);

                    String lowerRightSqlPath = DBUtil.getStandAloneRightSql(eteams, dbType, ecology, false);
                    Reader aloneRight2 = new FileReader(lowerRightSqlPath);
                    runner.runScript(aloneRight2);

                    // A failed check returns false before updateSuccessStep, so the step is
                    // recorded only when every connection and every listed database passes.
                    boolean b = DBUtil.checkStandAloneRight(connection, dbName, dbType);
                    if (!b) {
                        writeLog("right","","dbName="+dbName+"执行权限sql结果失败");
                        return false;
                    }
                }
            } catch (Exception e) {
                writeErrorLog("执行权限脚本失败，原因：",e);
                return false;
            } finally {
                if (runner != null) {
                    runner.closeConnection();
                }
            }

        }
        updateSuccessStep("runOtherRightSql", taskId);
        return true;
    }


    /**
     * eteams的库因为映射修改等等原因，导致权限需要执行的地方
     */
    public String needGrantOtherEteamsRight(String taskId) {
        String finalDB = DBUtil.getFinalDB(taskId, "eteams");
        String mappingDB = DBUtil.getMappingDB("eteams", taskId);
        writeLog("right","","eteams库修改后的名称为："+ mappingDB + "," +
                "eteams库最终的名称为："+finalDB);
        // An empty result means no extra grants. For example, mapping "eteams" with final
        // "eteams_new" returns "eteams_new".
        if (mappingDB.equals(finalDB)) {
            return "";
        }
        return finalDB;
    }


    /**
     * 生成迁移用的删权授权sql
     */
    public boolean getGrantSqlFile(String taskId,String source, String target) {
        List<String> lineContend = FileUtil.getLineContend(new File(source), "utf-8");

        String eteams = getFinalDB("eteams",taskId);
        String my = getFinalDB("ec_weaver_my",taskId);
        String i18n = getFinalDB("ec_i18n",taskId);
        //替换用的
        List<String> sqlList = new ArrayList<>();

        for (String s : lineContend) {
            // Each line gets the mapped names swapped in. "eteams." is replaced only with its dot
            // and the other two only with a trailing semicolon, so a bare "eteams" is left
            // unchanged. For example, with eteams mapped to e10, "grant select on eteams.t to x;"
            // becomes "grant select on e10.t to x;".
            String replace = s.replace("eteams.", (eteams + ".")).replace("weaver_my;", (my + ";")).replace("i18n;", (i18n + ";"));
            sqlList.add(replace);
        }

        // A blank target falls back to source + ".new". The result reports whether the file
        // exists, not whether this write produced it.
        target = StringUtils.isBlank(target) ? (source + ".new") : target;
        try {
            FileUtil.writeToFile(target, sqlList);

        } catch (IOException e) {
            writeErrorLog("生成特殊权限文件失败,原因：",e);
            return false;
        }
        File file = new File(target);
        return file.exists();
    }



    /**
     * 创建用户与授权相关sql。
     */
    private List<String> getDM(String dbtype, String taskId , List<String> dbNames, List<String> sqlList) {
        // The notes start with "--" so the DM output stays runnable as SQL. The per-user blocks
        // come first, then DM.sql with mapped names.
        sqlList.add("--说明：");
        sqlList.add("--#1.如下根据OA涉及的用户，分别单独创建了一个同名表空间文件，仅供参考使用，如若客户或达梦厂商有其它规范要求，按他们的规范来（我们只要求用户权限不能少）。");
        sqlList.add("--#2.E10初始化完成后，务必联系达梦数据库厂商部署统计信息自动收集计划");
        sqlList.add("");
        for (String dbName : dbNames) {
            dmUserAndRightSql(dbtype, taskId, dbName, sqlList);
            sqlList.add("");
        }

        //额外的授权
        String filePath = InstallConstant.SQL_PATH + "DM" + ".sql";
        List<String> lineContend = FileUtil.getLineContend(new File(filePath), "utf-8");
        String eteams = getFinalDB("eteams",taskId);
        String my = getFinalDB("weaver_my",taskId);
        String i18n = getFinalDB("i18n",taskId);
        for (String s : lineContend) {
            String replace = s.replace("eteams.", (eteams + ".")).replace("weaver_my;", (my + ";")).replace("i18n;", (i18n + ";"));
            sqlList.add(replace);
        }

        return sqlList;
    }


}
