/*
 * Builds, for one table, the query that lists its columns and types, choosing the text by
 * comparing dbType with the names of JdbcConstants entries and with the literal "presto". The
 * Oracle-style branches read user_tab_columns and render character types as type(length) and
 * numeric types with a precision as type(precision,scale). The PostgreSQL branch reads
 * pg_attribute joined to pg_type, limited to the table owned by srcDBName. MySQL uses desc and SQL
 * Server calls sp_columns; the name goes into the text unquoted except for MySQL.
 */
package weaver.monitor.rule.common.syncData.utils;

import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.entity.DbType;

/**
 * sql解析
 */
public class SqlParseUtil {

    /**
     * 获取sql表结构语句
     */
    public static String getTableStructureSql(String tablename, String srcDBName, DbType dbType) {
        // Stays empty when no branch matches, and that empty string is what the final return hands
        // back.
        String   sql    = "";
        if(dbType.equals(JdbcConstants.MYSQL.name())) {
            sql = "desc `" + tablename + "`";
            return sql;
        }else if(dbType.equals(JdbcConstants.ORACLE.name())) {
            // Field aliases column_name, the same label MySQL's desc output uses. nvl(data_scale,
            // 0) turns a missing scale into 0, so NUMBER with precision 10 and no scale renders as
            // NUMBER(10,0), while NUMBER with no precision stays NUMBER. Unlike the DM branch, the
            // name is not upper-cased here.
            sql = "SELECT table_name,column_name Field,case\n" +
                    " when data_type like 'VARCHAR%' or data_type like 'CHAR%' " +
                    "or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n" +
                    " data_type || '('||data_length || ')'\n" +
                    " when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n" +
                    " (case\n" +
                    " when data_precision is not null then\n" +
                    " data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n" +
                    " else data_type\n" +
                    " end)\n" +
                    " else\n" +
                    " data_type\n" +
                    " end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n" +
                    " FROM user_tab_columns\n" +
                    " where table_name = '"+tablename+"' order by column_id";
            return sql;
        }else if(dbType.equals(JdbcConstants.SQL_SERVER.name())) {
            // sp_columns takes the bare name as its argument and returns one row per column.
            sql = "sp_columns "+tablename;
            return sql;
        }else if(dbType.equals(JdbcConstants.DM.name())){
            // Upper-cased before it is compared with table_name, so "user_info" is looked up as
            // "USER_INFO".
            tablename= tablename.toUpperCase();
            sql = "SELECT table_name,column_name Field,case\n" +
                    " when data_type like 'VARCHAR%' or data_type like 'CHAR%' " +
                    "or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n" +
                    " data_type || '('||data_length || ')'\n" +
                    " when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n" +
                    " (case\n" +
                    " when data_precision is not null then\n" +
                    " data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n" +
                    " else data_type\n" +
                    " end)\n" +
                    " else\n" +
                    " data_type\n" +
                    " end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n" +
                    " FROM user_tab_columns\n" +
                    " where table_name = '"+tablename+"' order by column_id;";
            return sql;
        }else if(dbType.equals(JdbcConstants.OSCAR.name())){
            // Same upper-casing as the DM branch; this text has no NVARCHAR2 case, so such columns
            // fall through to the bare data_type.
            tablename= tablename.toUpperCase();
            sql = "SELECT table_name,column_name Field,case  when data_type like 'VARCHAR%' or data_type like 'CHAR%'" +
                    "or data_type like 'BPCHAR%' then  data_type || '('||data_length || ')'  when data_type IN" +
                    "('NUMBER','NUMERIC','DECIMAL') then  (case  when data_precision is not null then  data_type " +
                    "|| '(' || data_precision || ',' || nvl(data_scale, 0) || ')'  else data_type  end)  else " +
                    " data_type  end as data_type,data_precision,data_scale,nvl(data_scale, 0)  FROM user_tab_columns " +
                    " where table_name = '"+tablename+"' order by column_id";
            return sql;
        }else if(dbType.equals("presto")){
            // Matched against the literal "presto" rather than a JdbcConstants name; it uses the
            // Oracle query text with the name upper-cased.
            tablename= tablename.toUpperCase();
            sql = "SELECT table_name,column_name Field,case\n" +
                    " when data_type like 'VARCHAR%' or data_type like 'CHAR%' " +
                    "or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n" +
                    " data_type || '('||data_length || ')'\n" +
                    " when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n" +
                    " (case\n" +
                    " when data_precision is not null then\n" +
                    " data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n" +
                    " else data_type\n" +
                    " end)\n" +
                    " else\n" +
                    " data_type\n" +
                    " end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n" +
                    " FROM user_tab_columns\n" +
                    " where table_name = '"+tablename+"' order by column_id";
            return sql;
        }else if(dbType.equals(JdbcConstants.POSTGRESQL.name())){
            // Lower-cased because relname is compared exactly. The scalar subquery must find at
            // most one pg_class row with that name owned by srcDBName. DATA_TYPE joins typname
            // with the parenthesised part of format_type, so varchar with a 20 modifier becomes
            // varchar(20). attnum > 0 skips system columns.
            tablename = tablename.toLowerCase();
            sql = "SELECT \n" +
                    " A.attnum,\n" +
                    "\t( SELECT description FROM pg_catalog.pg_description WHERE objoid = A.attrelid AND objsubid = A.attnum ) AS descript,\n" +
                    "\tA.attname as Field,\n" +
                    "\tconcat_ws('',t.typname,SUBSTRING(format_type(a.atttypid,a.atttypmod) from '\\(.*\\)')) as DATA_TYPE,\n" +
                    "\tA.atttypmod AS data_type \n" +
                    "FROM\n" +
                    "\tpg_catalog.pg_attribute A, pg_type t\n" +
                    "WHERE\n" +
                    "\t1 = 1 \n" +
                    "\tAND A.attrelid = ( SELECT pc.oid FROM pg_class pc,pg_user pu WHERE pc.relowner=pu.usesysid and  relname = '"+tablename+"' and usename='"+srcDBName+"' ) \n" +
                    "\tAND A.attnum > 0 \n" +
                    "\tAND NOT A.attisdropped \n" +
                    "\tAND A.atttypid = t.oid \n" +
                    "ORDER BY\n" +
                    "\tA.attnum;";
            return sql;
        }
        // Reached only when no branch matched; the result is "" rather than null.
        return sql;
    }


}
