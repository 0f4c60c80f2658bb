/*
 * Reads schema metadata from a source database through JDBC and Spring's JdbcTemplate, choosing a
 * dialect-specific query for each database type: column structure with a primary-key mark, table
 * names, row counts, a unique key column, table existence, and MySQL index and trigger DDL. The
 * methods are independent and each branches on the DbType it is given, and a type without a branch
 * body falls through to an empty list, null or false. Methods taking a DataSource use the caller's
 * pool. Methods taking a DataSourceInfo build a Druid pool from its driver, URL and credentials on
 * every call and use its datasource name as the schema or owner.
 */
package weaver.monitor.rule.common.syncData.utils;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.entity.DataSourceInfo;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.rule.common.syncData.entity.SyncDataTask;
import weaver.monitor.rule.common.syncData.entity.TableStruInfo;

import static weaver.monitor.rule.common.syncData.constants.JdbcConstants.DM;
import static weaver.monitor.rule.common.syncData.constants.JdbcConstants.MYSQL;
import static weaver.monitor.rule.common.syncData.constants.JdbcConstants.ORACLE;
import static weaver.monitor.rule.common.syncData.constants.JdbcConstants.OSCAR;
import static weaver.monitor.rule.common.syncData.constants.JdbcConstants.POSTGRESQL;
import static weaver.monitor.rule.common.syncData.constants.JdbcConstants.SQL_SERVER;

/**
 * Stateless holder of static helpers: it has no fields, so calls share nothing but the data
 * sources passed in.
 */
public class DataBaseParseUtil {



    /**
     * Takes the database type from the task and passes the source data source's name as the schema
     * name for the structure SQL builder.
     */
    public static List<TableStruInfo> getTableStruValue(String sourcetableName, DataSource dataSource, SyncDataTask syncDataTask) throws SQLException {
        return getTableStruValue(sourcetableName, dataSource, syncDataTask.getDbType(),syncDataTask.getSrcDataSourceInfo().getDatasourceName());
    }

    /**
     * Builds one TableStruInfo per column, in the order the structure query returns them. Every
     * dialect except MySQL first runs a primary-key lookup and marks the matching column with key
     * PRI; only MySQL fills nullability and default. The finally block closes the connection,
     * statement and last result set even when a query throws, and the SQLException still reaches
     * the caller. An unmatched type yields an empty list.
     */
    public static List<TableStruInfo> getTableStruValue(String sourcetableName, DataSource dataSource, DbType dbType,String dbName)
            throws SQLException {
        List<TableStruInfo> columeStrList = new ArrayList<>();
        Connection conn=null;
        Statement stat = null;
        ResultSet rs = null;
        try{
            // One connection serves both the key lookup and the structure query of each branch.
            conn = dataSource.getConnection();
            stat = conn.createStatement();
            // The structure SQL is built once from the name as passed, before any branch changes
            // its case, and the column labels read below must match what this builder produces for
            // each dialect.
            String sql = SqlParseUtil.getTableStructureSql(sourcetableName,dbName,dbType);
            if (dbType.equals(MYSQL)){
                rs = stat.executeQuery(sql);
                while (rs.next()) {
                    // The labels Field, Type, Null, Default and Key are read as the builder's
                    // MySQL query names them.
                    String field = rs.getString("Field");
                    String type = rs.getString("Type");
                    String isNull = rs.getString("Null");
                    String defaultValue = rs.getString("Default");
                    String key = rs.getString("Key");
                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    tableStruInfo.setDefauleValue(defaultValue);
                    // indexed (non-primary) columns are always treated as nullable
                    if(key.equals("MUL")||key.equals("UNI")){
                        tableStruInfo.setIsNull("YES");
                    }else{
                        tableStruInfo.setIsNull(isNull);
                    }
                    // Key is stored as returned, so a caller may see PRI, MUL, UNI or whatever
                    // else the query reports. Example: Key UNI with Null NO is stored as isNull
                    // YES and key UNI.
                    tableStruInfo.setKye(key);
                    columeStrList.add(tableStruInfo);
                }
            }else if (dbType.equals(ORACLE)){
                String pkField = "";
                // Upper-casing comes after the structure SQL was built, so it affects only the key
                // lookup, matching Oracle's dictionary, which stores unquoted names in upper case.
                sourcetableName = sourcetableName.toUpperCase();
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                // The key lookup runs first, and its result set is closed explicitly because rs is
                // then reassigned to the structure query; the finally block closes only whichever
                // result set rs holds last.
                try (PreparedStatement keyStat = conn.prepareStatement(getKeySql)) {
                    keyStat.setString(1, sourcetableName);
                    rs = keyStat.executeQuery();
                    while (rs.next()) {
                        // With a composite key each row overwrites pkField, so only the last
                        // returned key column gets marked, and a table without a primary key
                        // leaves every column unmarked.
                        pkField = rs.getString("KEY");
                    }
                    rs.close();
                }
                rs = stat.executeQuery(sql);
                while (rs.next()) {
                    String field = rs.getString("Field");
                    // Only name and type are set for this dialect, and nullability and default
                    // stay unset on the TableStruInfo.
                    String type = rs.getString("DATA_TYPE");
                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    // Compared ignoring case, so a column name returned in a different case still
                    // matches the key column.
                    if (field.equalsIgnoreCase(pkField)){
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }else if (dbType.equals(SQL_SERVER)){
                String pkField = "";
                // Only primary-key constraints are read, so the column marked PRI is the last
                // primary-key column returned.
                String getKeySql = "SELECT k.COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS c ON k.CONSTRAINT_NAME = c.CONSTRAINT_NAME AND k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA where c.CONSTRAINT_TYPE = 'PRIMARY KEY' AND k.TABLE_NAME = ?";
                try (PreparedStatement keyStat = conn.prepareStatement(getKeySql)) {
                    // The table name is bound as given here, with no case change, unlike the
                    // Oracle-style branches.
                    keyStat.setString(1, sourcetableName);
                    rs = keyStat.executeQuery();
                    while (rs.next()) {
                        pkField = rs.getString("COLUMN_NAME");
                    }
                    rs.close();
                }
                rs = stat.executeQuery(sql);
                while (rs.next()) {
                    String field = rs.getString("COLUMN_NAME");
                    String type = rs.getString("TYPE_NAME");
                    String precision = rs.getString("PRECISION");
                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    // datetime and bigint are stored bare, and every other type gets PRECISION
                    // appended. Example: varchar with precision 50 becomes varchar(50), and int
                    // with precision 10 becomes int(10).
                    if (type.equalsIgnoreCase("datetime") || type.equalsIgnoreCase("bigint")){
                        tableStruInfo.setType(type);
                    }else{
                        tableStruInfo.setType(type+"("+precision+")");
                    }
                    if (field.equalsIgnoreCase(pkField)){
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }else if (dbType.equals(DM)){
                String pkField = "";
                // Same upper-cased dictionary lookup and column mapping as the Oracle branch.
                sourcetableName = sourcetableName.toUpperCase();
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                try (PreparedStatement keyStat = conn.prepareStatement(getKeySql)) {
                    keyStat.setString(1, sourcetableName);
                    rs = keyStat.executeQuery();
                    while (rs.next()) {
                        pkField = rs.getString("KEY");
                    }
                    rs.close();
                }
                rs = stat.executeQuery(sql);
                while (rs.next()) {
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");
                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)){
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }else if (dbType.equals(OSCAR)){
                String pkField = "";
                // OSCAR uses the same Oracle-style key lookup and column mapping.
                sourcetableName = sourcetableName.toUpperCase();
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                try (PreparedStatement keyStat = conn.prepareStatement(getKeySql)) {
                    keyStat.setString(1, sourcetableName);
                    rs = keyStat.executeQuery();
                    while (rs.next()) {
                        pkField = rs.getString("KEY");
                    }
                    rs.close();
                }
                rs = stat.executeQuery(sql);
                while (rs.next()) {
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");
                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)){
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }else if (dbType.equals("presto")){
                String pkField = "";
                // Same Oracle-style key lookup and column mapping as the DM and OSCAR branches.
                sourcetableName = sourcetableName.toUpperCase();
                String getKeySql = "select a.column_name key\n" +
                        "from user_cons_columns a, user_constraints b \n" +
                        "where a.constraint_name = b.constraint_name \n" +
                        "and b.constraint_type = 'P' and a.table_name = ?";
                try (PreparedStatement keyStat = conn.prepareStatement(getKeySql)) {
                    keyStat.setString(1, sourcetableName);
                    rs = keyStat.executeQuery();
                    while (rs.next()) {
                        pkField = rs.getString("KEY");
                    }
                    rs.close();
                }
                rs = stat.executeQuery(sql);
                while (rs.next()) {
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");
                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)){
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }else if (dbType.equals(JdbcConstants.POSTGRESQL)){
                String pkField = "";
                // Lower-cased because PostgreSQL folds unquoted identifiers to lower case, which
                // is how pg_class.relname holds them; as in the Oracle branch, this happens after
                // the structure SQL was built.
                sourcetableName = sourcetableName.toLowerCase();
                // conkey[1] picks the first column of the primary-key constraint, so a composite
                // key reports only that column. relname is not schema-qualified, so same-named
                // tables in several schemas each return a row and the last one wins.
                String getKeySql = "SELECT\n" +
                        "\tpg_attribute.attname AS KEY \n" +
                        "FROM\n" +
                        "\tpg_constraint\n" +
                        "\tINNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\n" +
                        "\tINNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid \n" +
                        "\tAND pg_attribute.attnum = pg_constraint.conkey [ 1 ]\n" +
                        "\tINNER JOIN pg_type ON pg_type.oid = pg_attribute.atttypid \n" +
                        "WHERE\n" +
                        "\tpg_class.relname = ? \n" +
                        "\tAND pg_constraint.contype = 'p'\n";
                try (PreparedStatement keyStat = conn.prepareStatement(getKeySql)) {
                    keyStat.setString(1, sourcetableName);
                    rs = keyStat.executeQuery();
                    while (rs.next()) {
                        pkField = rs.getString("KEY");
                    }
                    rs.close();
                }
                rs = stat.executeQuery(sql);
                while (rs.next()) {
                    String field = rs.getString("Field");
                    String type = rs.getString("DATA_TYPE");
                    TableStruInfo tableStruInfo = new TableStruInfo();
                    tableStruInfo.setField(field);
                    tableStruInfo.setType(type);
                    if (field.equalsIgnoreCase(pkField)){
                        tableStruInfo.setKye("PRI");
                    }
                    columeStrList.add(tableStruInfo);
                }
            }

        } finally {
            // Closed in reverse order of opening, and each is null-checked because an earlier
            // exception may leave later resources unopened.
            if(rs!=null){
                rs.close();
            }
            if(stat!=null){
                stat.close();
            }
            if(conn!=null){
                conn.close();
            }
        }
        return columeStrList;
    }

    /**
     * Lists the table names in one schema or owner for the given dialect. Failures are caught and
     * printed, and since the query is the only step that can throw, a failed query yields an empty
     * list instead of an exception. SQL Server, presto and unmatched types also return an empty
     * list.
     */
    public static List<String> getAllTableNames(String dbName, DataSource dataSource,DbType dbType){
        List<String> mrs = new ArrayList<>();
        try {
            // A fresh JdbcTemplate over the caller's pool, which obtains and releases a connection
            // for each query.
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            if(dbType.equals(MYSQL)){
                String sql = "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName);
                for (Map<String, Object> m : rs) {
                    // Spring returns each row as a case-insensitive map, so the key's case need
                    // not match the column label; concatenation turns the value into text for the
                    // filter.
                    String tableName  = m.get("TABLE_NAME") + "";
                    // Names containing (deleted) and empty names are skipped, and every branch
                    // applies the same filter.
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            }else if(dbType.equals(ORACLE)){
                // all_tables lists the tables the connected user can see, narrowed here by owner.
                String sql = "SELECT TABLE_NAME FROM all_tables WHERE OWNER = ? ORDER BY TABLE_NAME";
                // Oracle, DM and OSCAR match the owner upper-cased.
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName.toUpperCase());
                for (Map<String, Object> m : rs) {
                    String tableName  = m.get("TABLE_NAME") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            }else if(dbType.equals(SQL_SERVER)){
            }else if(dbType.equals(DM)){
                String sql = "select table_name from all_tables where owner=? ORDER BY table_name";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,dbName.toUpperCase());
                for (Map<String, Object> m : rs) {
                    // The lower-case key works because Spring's row maps ignore case.
                    String tableName  = m.get("table_name") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            }else if(dbType.equals(OSCAR)){
                String sql = "select TABLE_NAME from all_tables where owner=? ORDER BY table_name";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,dbName.toUpperCase());
                for (Map<String, Object> m : rs) {
                    String tableName  = m.get("TABLE_NAME") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            }else if(dbType.equals("presto")){
            }else if(dbType.equals(POSTGRESQL)){
                // This query has no ORDER BY, so unlike the other branches, the names come in the
                // server's order.
                String sql="SELECT tablename FROM pg_tables WHERE schemaname = ?";
                List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql, dbName);
                for (Map<String, Object> m : rs) {
                    String tableName  = m.get("tablename") + "";
                    if (!tableName.contains("(deleted)") && !tableName.equals("")) {
                        mrs.add(tableName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mrs;
    }

    /**
     * Counts rows with select count(*) on the table name as formatted for the dialect by
     * SqlFormatUtil. It returns null, not zero, when the type has no branch (SQL Server, presto or
     * unmatched) or when the query fails, so callers must tell null apart from 0.
     */
    public static Long getTableCount(String tableName, DataSource dataSource, DbType dbType){
        try {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            if(dbType.equals(MYSQL)){
                // The name is concatenated into the SQL because identifiers cannot be bind
                // parameters, so any quoting depends on SqlFormatUtil.
                String sql = "select count(*) from " + SqlFormatUtil.mysqlFormatTableName(tableName);
                // queryForObject expects exactly one row, which count(*) always returns.
                return jdbcTemplate.queryForObject(sql, Long.class);
            }else if(dbType.equals(ORACLE)){
                String sql = "select count(*) from " + SqlFormatUtil.oracleFormatTableName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            }else if(dbType.equals(SQL_SERVER)){
            }else if(dbType.equals(DM)){
                String sql = "select count(*) from " + SqlFormatUtil.dmFormatTableName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            }else if(dbType.equals(OSCAR)){
                String sql = "select count(*) from " + SqlFormatUtil.oscarFormatTableName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            }else if(dbType.equals("presto")){
            }else if(dbType.equals(POSTGRESQL)){
                String sql = "select count(*) from " + SqlFormatUtil.postgresqlFormatTableName(tableName);
                return jdbcTemplate.queryForObject(sql, Long.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }


    /**
     * Finds one column name backed by a unique index. It returns null when there is none, when the
     * type is unsupported, or on any error. Each call builds a Druid pool from sourceDB through
     * DBUtil and queries through it.
     */
    public static String getTableUniqueKey(String tableName, DataSourceInfo sourceDB, DbType dbType){
        try {
            // The cast requires DBUtil to return a DruidDataSource; any other class raises a
            // ClassCastException, which is caught and gives null.
            DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(), sourceDB.getUsername(), sourceDB.getPassword(),sourceDB.getDatasourceName());
            JdbcTemplate jdbcTemplate = new JdbcTemplate(druidDataSource);

            if(dbType.equals(MYSQL)){
                // Non_unique=0 keeps only unique indexes, the primary key included.
                String sql = "show index from " + SqlFormatUtil.mysqlFormatTableName(tableName) + " where Non_unique=0";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql);
                if (sqlRs!=null&&sqlRs.size()>0){
                    // prefer the primary key, otherwise take the last unique index column
                    for (Map<String,Object> index: sqlRs){
                        // The lower-case keys match SHOW INDEX's Key_name and Column_name through
                        // Spring's case-insensitive maps. Example: rows (uk_code, code), (PRIMARY,
                        // id) return id, and rows (uk_code, code), (uk_no, no) return no.
                        if (index.get("key_name").equals("PRIMARY")){
                            return index.get("column_name").toString();
                        }
                        rs = index.get("column_name").toString();
                    }

                }
                return rs;
            }else if(dbType.equals(ORACLE)){
                // Filters by table name only, not by owner, so it covers the connected user's
                // indexes; the name is upper-cased for the dictionary.
                String sql = "select t.column_name from user_ind_columns t,user_indexes i where t.index_name=i.index_name and t.table_name=i.table_name and i.uniqueness='UNIQUE' and t.table_name=?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
                if (sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String,Object> index: sqlRs){
                        // Each row overwrites rs, so the last unique index column returned wins,
                        // and a multi-column index yields only one of its columns.
                        rs = index.get("COLUMN_NAME").toString();
                    }
                }
                return rs;
            }else if(dbType.equals(SQL_SERVER)){
            }else if(dbType.equals(DM)){
                String sql = "select t.column_name from user_ind_columns t,user_indexes i where t.index_name=i.index_name and t.table_name=i.table_name and i.uniqueness='UNIQUE' and t.table_name=?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
                if (sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String,Object> index: sqlRs){
                        // Same last-row-wins rule as the Oracle branch; the lower-case key relies
                        // on the case-insensitive row map.
                        rs = index.get("column_name").toString();
                    }
                }
                return rs;
            }else if(dbType.equals(OSCAR)){
                String sql = "select t.COLUMN_NAME from user_ind_columns t,user_indexes i where t.index_name=i.index_name and t.table_name=i.table_name and i.uniqueness='UNIQUE' and t.table_name=?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName.toUpperCase());
                if (sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String,Object> index: sqlRs){
                        rs = index.get("COLUMN_NAME").toString();
                    }
                }
                return rs;
            }else if(dbType.equals("presto")){
            }else if(dbType.equals(POSTGRESQL)){
                // pg_indexes is filtered by table name only, across schemas, and the name is not
                // case-changed, so it must be passed as stored.
                String sql="select * from pg_indexes where tablename = ?";
                String rs = null;
                List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql, tableName);
                if (sqlRs!=null&&sqlRs.size()>0){
                    for (Map<String,Object> index: sqlRs){
                        String indexdef= (String) index.get("indexdef");
                        // the column list is the part in parentheses of the index definition
                        if (indexdef!=null&&indexdef.toUpperCase().contains("UNIQUE INDEX")){
                            // Example: CREATE UNIQUE INDEX t_pkey ON public.t USING btree (id)
                            // gives id, and a two-column index on (a, b) gives the text a, b. The
                            // last unique index in the list wins.
                            rs = indexdef.split("\\(")[1].split("\\)")[0].trim();
                        }
                    }
                }
                return rs;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }


    /**
     * Reports whether the table exists under the schema or owner named by sourceDB's datasource
     * name, by checking that a catalog count is above zero. Unlike the other lookups, it lets
     * exceptions through to the caller. SQL Server, presto and unmatched types give false.
     */
    public static boolean isIncludeTable(String tableName, DataSourceInfo sourceDB, DbType dbType) throws Exception{
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(), sourceDB.getUsername(), sourceDB.getPassword(),sourceDB.getDatasourceName());
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if(dbType.equals(MYSQL)){
            String sql = "select count(*) from information_schema.tables where table_name=? and table_schema=?";
            // The Object[] arguments bind in order: table name first, then schema.
            return jdbcTemplate.queryForObject(sql, new Object[]{tableName,sourceDB.getDatasourceName()},Integer.class)>0;
        }else if(dbType.equals(ORACLE)){
            String sql="SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            // Only the owner is upper-cased; the table name is bound as given, so it must already
            // be in the stored case.
            return jdbcTemplate.queryForObject(sql, new Object[]{tableName,sourceDB.getDatasourceName().toUpperCase()},Integer.class)>0;
        }else if(dbType.equals(SQL_SERVER)){
        }else if(dbType.equals(DM)){
            String sql="SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            return jdbcTemplate.queryForObject(sql, new Object[]{tableName,sourceDB.getDatasourceName().toUpperCase()},Integer.class)>0;
        }else if(dbType.equals(OSCAR)){
            String sql="SELECT count(*) FROM all_tables WHERE TABLE_NAME=? and OWNER=?";
            return jdbcTemplate.queryForObject(sql, new Object[]{tableName,sourceDB.getDatasourceName().toUpperCase()},Integer.class)>0;
        }else if(dbType.equals("presto")){
        }else if(dbType.equals(POSTGRESQL)){
            String sql="SELECT count(*) FROM pg_tables WHERE tablename=? and schemaname = ?";
            return jdbcTemplate.queryForObject(sql, new Object[]{tableName,sourceDB.getDatasourceName()},Integer.class)>0;
        }
        return false;
    }

    /**
     * For MySQL, generates one ALTER TABLE ... ADD INDEX statement per non-primary index of the
     * source table, qualified with the target database name so the DDL can run against the target.
     * Every other type returns null rather than an empty list.
     */
    public static List<String> getTableIndexSqls(String tableName, DataSourceInfo sourceDB, DataSourceInfo targetDB, DbType dbType) throws Exception{
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(), sourceDB.getUsername(), sourceDB.getPassword(),sourceDB.getDatasourceName());
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if(dbType.equals(MYSQL)){
            // GROUP BY gives one statement per index, and GROUP_CONCAT joins its columns in
            // seq_in_index order with a backtick-comma-backtick separator. Example: index idx_ab
            // on (a, b) of table t with target tgt gives ALTER TABLE `tgt`.`t` ADD INDEX `idx_ab`
            // (`a`,`b`);
            String sql =
                    "SELECT CONCAT('ALTER TABLE `',?,'`.`',table_name,'` ADD INDEX `',index_name,'` (`',GROUP_CONCAT(column_name ORDER BY seq_in_index SEPARATOR '`,`'), '`);') AS 'query'\n" +
                    "FROM information_schema.statistics\n" +
                    "WHERE table_schema = ? AND table_name=? AND index_name != 'PRIMARY'\n" +
                    "GROUP BY table_name, index_name;";
            // Binding order matters: the first placeholder sits inside CONCAT and takes the target
            // name, then come the source schema and the table name.
            return jdbcTemplate.queryForList(sql, new Object[]{targetDB.getDatasourceName(),sourceDB.getDatasourceName(),tableName},String.class);
        }else if(dbType.equals(ORACLE)){
        }else if(dbType.equals(SQL_SERVER)){
        }else if(dbType.equals(DM)){
        }else if(dbType.equals(OSCAR)){
        }else if(dbType.equals("presto")){
        }else if(dbType.equals(POSTGRESQL)){
        }
        return null;
    }

    /**
     * For MySQL, rebuilds a CREATE TRIGGER statement for each trigger on the table from
     * information_schema.triggers in the source schema; other types return null.
     */
    public static List<String> getTableTriggers(String tableName, DataSourceInfo sourceDB, DbType dbType) throws Exception{
        DruidDataSource druidDataSource = (DruidDataSource) DBUtil.createdDataSource(sourceDB.getDriver(), sourceDB.getUrl(), sourceDB.getUsername(), sourceDB.getPassword(),sourceDB.getDatasourceName());
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(druidDataSource);
        if(dbType.equals(MYSQL)){
            // The statement names the table without a schema, so it applies to whichever database
            // the executing connection uses, and each statement ends with a semicolon.
            String sql = "SELECT CONCAT('CREATE TRIGGER ', TRIGGER_NAME, ' ', ACTION_TIMING, ' ', EVENT_MANIPULATION, ' ON ', EVENT_OBJECT_TABLE, ' FOR EACH ROW ', ACTION_STATEMENT, ';') AS trigger_statement\n" +
                    "FROM information_schema.triggers\n" +
                    "WHERE trigger_schema = ? AND EVENT_OBJECT_TABLE=?;";
            return jdbcTemplate.queryForList(sql, new Object[]{sourceDB.getDatasourceName(),tableName},String.class);
        }else if(dbType.equals(ORACLE)){
        }else if(dbType.equals(SQL_SERVER)){
        }else if(dbType.equals(DM)){
        }else if(dbType.equals(OSCAR)){
        }else if(dbType.equals("presto")){
        }else if(dbType.equals(POSTGRESQL)){
        }
        return null;
    }


}
