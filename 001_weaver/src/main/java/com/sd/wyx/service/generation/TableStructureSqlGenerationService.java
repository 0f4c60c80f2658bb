package com.sd.wyx.service.generation;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.constants.TableIndexEnum;
import com.sd.wyx.entity.ColumnInfo;
import com.sd.wyx.entity.ColumnInfoSyncSql;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.entity.IndexFieldMeta;
import com.sd.wyx.entity.IndexInfo;
import com.sd.wyx.entity.TableStructureCompareResult;
import com.sd.wyx.entity.TableStructureInfo;
import com.sd.wyx.entity.TableStructureSqlGenerationResult;
import com.sd.wyx.entity.TableStructureSyncSql;
import com.sd.wyx.log.Logger;
import com.sd.wyx.log.LoggerType;
import com.sd.wyx.utils.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * 由表结构比较结果生成同步语句（MySQL）：在目标库执行后，目标库的表、字段及字段上的索引与源库一致。
 * 缺少的表按源库 SHOW CREATE TABLE 建表；多出的表删除；缺少的字段新增、多出的字段删除、结构不一致的字段按源库定义修改，
 * 并补齐涉及该字段的索引差异。
 */
public class TableStructureSqlGenerationService {
    private static final Logger sqlLogger = Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);

    private static final Pattern NUMERIC_TYPE = Pattern.compile(
            "^(tinyint|smallint|mediumint|int|integer|bigint|decimal|numeric|float|double|real|bit|bool|boolean)\\b.*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?$");

    private TableStructureSqlGenerationService() {
    }

    private static class Holder {
        private static final TableStructureSqlGenerationService HOLDER = new TableStructureSqlGenerationService();
    }

    public static TableStructureSqlGenerationService getInstance() {
        return Holder.HOLDER;
    }

    /**
     * @param compareResult        以 srcDataSourceInfo 为基准、与 targetDataSourceInfo 比较的结果
     * @param srcDataSourceInfo    源库
     * @param targetDataSourceInfo 目标库（语句在此库执行）
     */
    public TableStructureSqlGenerationResult generationTableStructureSyncSql(TableStructureCompareResult compareResult,
                                                                             DataSourceInfo srcDataSourceInfo,
                                                                             DataSourceInfo targetDataSourceInfo) throws Exception {
        if (srcDataSourceInfo.getDbType() != DBType.MYSQL || targetDataSourceInfo.getDbType() != DBType.MYSQL) {
            throw new UnsupportedOperationException("表结构同步语句只支持 MySQL");
        }
        DataSource srcDs = dataSource(srcDataSourceInfo);
        DataSource targetDs = dataSource(targetDataSourceInfo);
        String srcDb = srcDataSourceInfo.getDatasourceName();
        String targetDb = targetDataSourceInfo.getDatasourceName();

        TableStructureSqlGenerationResult result = new TableStructureSqlGenerationResult();

        List<TableStructureSyncSql> addTables = new ArrayList<>();
        for (TableStructureInfo table : compareResult.getLackOfTables()) {
            addTables.add(TableStructureSyncSql.builder().database(targetDb).table(table.getTableName())
                    .sql(showCreateTable(srcDs, srcDb, table.getTableName())).build());
        }
        result.setAddTables(addTables);

        List<TableStructureSyncSql> dropTables = new ArrayList<>();
        for (TableStructureInfo table : compareResult.getAddedTables()) {
            dropTables.add(TableStructureSyncSql.builder().database(targetDb).table(table.getTableName())
                    .sql("DROP TABLE " + quote(table.getTableName())).build());
        }
        result.setDropTables(dropTables);

        // 已处理的索引（表.索引名），同一索引只生成一次
        Set<String> handledIndexes = new HashSet<>();
        Map<String, List<IndexInfo>> srcIndexCache = new LinkedHashMap<>();
        Map<String, List<IndexInfo>> targetIndexCache = new LinkedHashMap<>();

        result.setAddColumns(group(targetDb, compareResult.getLackOfColumns(), column -> {
            List<String> sqls = new ArrayList<>();
            sqls.add("ALTER TABLE " + quote(column.getTable()) + " ADD COLUMN " + columnDefinition(column));
            sqls.addAll(indexSqls(column, srcDs, srcDb, targetDs, targetDb, srcIndexCache, targetIndexCache, handledIndexes));
            return sqls;
        }));

        result.setDropColumns(group(targetDb, compareResult.getAddedColumns(), column -> {
            List<String> sqls = new ArrayList<>();
            sqls.add("ALTER TABLE " + quote(column.getTable()) + " DROP COLUMN " + quote(column.getField()));
            return sqls;
        }));

        List<ColumnInfo> modified = compareResult.getModifiedColumns();
        result.setModifyColumns(group(targetDb, modified, column -> {
            List<String> sqls = new ArrayList<>();
            sqls.add("ALTER TABLE " + quote(column.getTable()) + " MODIFY COLUMN " + columnDefinition(column));
            sqls.addAll(indexSqls(column, srcDs, srcDb, targetDs, targetDb, srcIndexCache, targetIndexCache, handledIndexes));
            return sqls;
        }));
        return result;
    }

    private interface SqlBuilder {
        List<String> build(ColumnInfo column) throws SQLException;
    }

    /**
     * 按表分组，每个字段一条 ColumnInfoSyncSql，保持比较结果中的顺序
     */
    private List<TableStructureSyncSql> group(String targetDb, List<ColumnInfo> columns, SqlBuilder builder) throws SQLException {
        Map<String, TableStructureSyncSql> byTable = new LinkedHashMap<>();
        for (ColumnInfo column : columns) {
            TableStructureSyncSql tableSql = byTable.computeIfAbsent(column.getTable().toLowerCase(),
                    k -> TableStructureSyncSql.builder().database(targetDb).table(column.getTable()).build());
            List<String> sqls = builder.build(column);
            sqls.forEach(sql -> sqlLogger.info("表结构同步SQL:{}", sql));
            tableSql.getColumnInfoSyncSqls().add(ColumnInfoSyncSql.builder()
                    .database(targetDb).table(column.getTable()).column(column.getField()).sqls(sqls).build());
        }
        return new ArrayList<>(byTable.values());
    }

    /**
     * 涉及该字段的索引：源库有而目标库没有（或定义不同）的建立，目标库有而源库没有的删除
     */
    private List<String> indexSqls(ColumnInfo column, DataSource srcDs, String srcDb, DataSource targetDs, String targetDb,
                                   Map<String, List<IndexInfo>> srcCache, Map<String, List<IndexInfo>> targetCache,
                                   Set<String> handled) throws SQLException {
        String table = column.getTable();
        List<IndexInfo> srcIndexes = cached(srcCache, table, t -> readIndexes(srcDs, srcDb, t));
        List<IndexInfo> targetIndexes = cached(targetCache, table, t -> readIndexes(targetDs, targetDb, t));
        List<String> sqls = new ArrayList<>();
        for (IndexInfo src : srcIndexes) {
            if (!touches(src, column) || !handled.add(table.toLowerCase() + "." + src.getIndexName().toLowerCase())) {
                continue;
            }
            IndexInfo target = byName(targetIndexes, src.getIndexName());
            if (target != null && sameIndex(src, target)) {
                continue;
            }
            if (target != null) {
                sqls.add(dropIndex(table, target));
            }
            sqls.add(addIndex(table, src));
        }
        for (IndexInfo target : targetIndexes) {
            if (touches(target, column) && byName(srcIndexes, target.getIndexName()) == null
                    && handled.add(table.toLowerCase() + "." + target.getIndexName().toLowerCase())) {
                sqls.add(dropIndex(table, target));
            }
        }
        return sqls;
    }

    private interface IndexReader {
        List<IndexInfo> read(String table) throws SQLException;
    }

    private static List<IndexInfo> cached(Map<String, List<IndexInfo>> cache, String table, IndexReader reader) throws SQLException {
        List<IndexInfo> indexes = cache.get(table.toLowerCase());
        if (indexes == null) {
            indexes = reader.read(table);
            cache.put(table.toLowerCase(), indexes);
        }
        return indexes;
    }

    private static List<IndexInfo> readIndexes(DataSource ds, String db, String table) throws SQLException {
        String sql = "SELECT INDEX_NAME, NON_UNIQUE, SEQ_IN_INDEX, COLUMN_NAME, COLLATION, INDEX_TYPE "
                + "FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY INDEX_NAME, SEQ_IN_INDEX";
        Map<String, IndexInfo> indexes = new LinkedHashMap<>();
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, db);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("INDEX_NAME");
                    String indexType = rs.getString("INDEX_TYPE");
                    TableIndexEnum type = "PRIMARY".equalsIgnoreCase(name) ? TableIndexEnum.PRIMARY
                            : "FULLTEXT".equalsIgnoreCase(indexType) ? TableIndexEnum.FULLTEXT
                            : "SPATIAL".equalsIgnoreCase(indexType) ? TableIndexEnum.SPATIAL
                            : rs.getInt("NON_UNIQUE") == 0 ? TableIndexEnum.UNIQUE : TableIndexEnum.NORMAL;
                    IndexInfo index = indexes.computeIfAbsent(name, n -> IndexInfo.builder().database(db).table(table)
                            .indexName(n).indexType(type).indexFields(new ArrayList<>()).build());
                    index.getIndexFields().add(IndexFieldMeta.builder().database(db).table(table).indexName(name)
                            .fieldName(rs.getString("COLUMN_NAME")).ordinalPosition(rs.getInt("SEQ_IN_INDEX"))
                            .isAscOrder(!"D".equalsIgnoreCase(rs.getString("COLLATION"))).build());
                }
            }
        }
        return new ArrayList<>(indexes.values());
    }

    private static boolean touches(IndexInfo index, ColumnInfo column) {
        return index.getIndexFields().stream().anyMatch(f -> f.getFieldName() != null && f.getFieldName().equalsIgnoreCase(column.getField()));
    }

    private static IndexInfo byName(List<IndexInfo> indexes, String name) {
        return indexes.stream().filter(i -> i.getIndexName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static boolean sameIndex(IndexInfo a, IndexInfo b) {
        return a.getIndexType() == b.getIndexType() && fieldList(a).equals(fieldList(b));
    }

    private static List<String> fieldList(IndexInfo index) {
        return index.getIndexFields().stream()
                .map(f -> f.getFieldName().toLowerCase() + (Boolean.FALSE.equals(f.getIsAscOrder()) ? " DESC" : ""))
                .collect(Collectors.toList());
    }

    private static String dropIndex(String table, IndexInfo index) {
        return "ALTER TABLE " + quote(table) + (index.getIndexType() == TableIndexEnum.PRIMARY
                ? " DROP PRIMARY KEY" : " DROP INDEX " + quote(index.getIndexName()));
    }

    private static String addIndex(String table, IndexInfo index) {
        String fields = index.getIndexFields().stream()
                .map(f -> quote(f.getFieldName()) + (Boolean.FALSE.equals(f.getIsAscOrder()) ? " DESC" : ""))
                .collect(Collectors.joining(","));
        String head;
        switch (index.getIndexType()) {
            case PRIMARY: return "ALTER TABLE " + quote(table) + " ADD PRIMARY KEY (" + fields + ")";
            case UNIQUE: head = " ADD UNIQUE INDEX "; break;
            case FULLTEXT: head = " ADD FULLTEXT INDEX "; break;
            case SPATIAL: head = " ADD SPATIAL INDEX "; break;
            default: head = " ADD INDEX "; break;
        }
        return "ALTER TABLE " + quote(table) + head + quote(index.getIndexName()) + " (" + fields + ")";
    }

    /**
     * 字段定义：名称 类型 [NOT] NULL [DEFAULT ..] [附加属性] [COMMENT ..]
     */
    private static String columnDefinition(ColumnInfo column) {
        StringBuilder sb = new StringBuilder(quote(column.getField())).append(' ').append(column.getType());
        sb.append("NO".equalsIgnoreCase(column.getIsNull()) ? " NOT NULL" : " NULL");
        String extra = column.getExtra() == null ? "" : column.getExtra().replaceAll("(?i)DEFAULT_GENERATED", "").trim();
        String def = defaultClause(column, column.getExtra() != null && column.getExtra().toUpperCase().contains("DEFAULT_GENERATED"));
        if (def != null) {
            sb.append(" DEFAULT ").append(def);
        }
        if (!extra.isEmpty()) {
            sb.append(' ').append(extra);
        }
        if (column.getComment() != null && !column.getComment().isEmpty()) {
            sb.append(" COMMENT ").append(literal(column.getComment()));
        }
        return sb.toString();
    }

    /**
     * information_schema 的默认值：MySQL 给出未加引号的值，MariaDB 给出带引号的字符串、NULL 写作 "NULL"、
     * 表达式原样；都换成可写进 DDL 的形式，没有默认值时返回 null
     */
    private static String defaultClause(ColumnInfo column, boolean generated) {
        String def = column.getDefaultValue();
        if (def == null || "NULL".equals(def)) {
            return null;
        }
        if (def.startsWith("'") || generated || NUMBER.matcher(def).matches() && NUMERIC_TYPE.matcher(column.getType()).matches()
                || def.contains("(") || def.equalsIgnoreCase("CURRENT_TIMESTAMP")) {
            return def;
        }
        return literal(def);
    }

    private static String literal(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    private static String showCreateTable(DataSource ds, String db, String table) throws SQLException {
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(
                "SHOW CREATE TABLE " + quote(db) + "." + quote(table)); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("读取建表语句失败: " + db + "." + table);
            }
            return rs.getString(2);
        }
    }

    private static DataSource dataSource(DataSourceInfo info) throws Exception {
        return DBUtil.createdDataSource(info.getDriver(), info.getUrl(), info.getUsername(), info.getPassword(), info.getDatasourceName());
    }
}
