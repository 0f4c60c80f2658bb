/*
 * Integration tests of table structure sync. Each test builds NAME_src and NAME_dst from DDL,
 * compares them, runs every generated statement on the target and expects a second compare to find
 * no difference left. syncAndCompare drives those steps, statements flattens the generation result
 * into runnable SQL, and count checks one extra fact in information_schema. Without
 * TEST_MARIADB_PORT the tests are skipped through an assumption instead of failing.
 */
package com.sd.wyx.service.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.entity.TableStructureCompareResult;
import com.sd.wyx.entity.TableStructureSqlGenerationResult;
import com.sd.wyx.entity.TableStructureSyncSql;
import com.sd.wyx.service.compare.TableStructureCompareService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Compares two schemas on the private MariaDB that .ci/run starts (TEST_MARIADB_PORT, user sync/sync),
 * runs the generated SQL on the target and compares again.
 */
class TableStructureSqlGenerationServiceTest {

    private static final String PORT = System.getenv("TEST_MARIADB_PORT");

    @Test
    void columnAndIndexDifferenceIsSynced() throws Exception {
        // The doubled quote is SQL escaping, so the default is it's, and the generated column
        // statement has to carry that quote correctly.
        String[] src = {"CREATE TABLE t (id INT PRIMARY KEY, code VARCHAR(20) NOT NULL,"
                + " name VARCHAR(50) DEFAULT 'it''s', KEY idx_code (code))"};
        // The target lacks the name column and the idx_code index.
        String[] dst = {"CREATE TABLE t (id INT PRIMARY KEY, code VARCHAR(20) NOT NULL)"};
        syncAndCompare("cols", src, dst);
        // Checks the index directly, by name, on the target schema.
        assertEquals(1, count("SELECT COUNT(*) FROM information_schema.STATISTICS"
                + " WHERE TABLE_SCHEMA = 'cols_dst' AND TABLE_NAME = 't' AND INDEX_NAME = 'idx_code'"));
    }

    @Test
    void missingTableIsCreatedAndExtraTableAndColumnDropped() throws Exception {
        String[] src = {"CREATE TABLE a (id INT PRIMARY KEY)", "CREATE TABLE b (id INT, v DECIMAL(10,2))"};
        // The target has an extra column on a and an extra table c, and it lacks the source's
        // table b.
        String[] dst = {"CREATE TABLE a (id INT PRIMARY KEY, extra INT)", "CREATE TABLE c (id INT)"};
        syncAndCompare("tabs", src, dst);
        assertEquals(0, count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'tabs_dst' AND TABLE_NAME = 'c'"));
    }

    private void syncAndCompare(String name, String[] srcDdl, String[] dstDdl) throws Exception {
        Assumptions.assumeTrue(PORT != null, "TEST_MARIADB_PORT not set");
        // An empty schema name connects without a default database, so both test databases can be
        // dropped and created.
        try (Connection conn = connect(""); Statement st = conn.createStatement()) {
            for (String db : new String[]{name + "_src", name + "_dst"}) {
                // Dropping first lets a rerun start from nothing.
                st.execute("DROP DATABASE IF EXISTS " + db);
                st.execute("CREATE DATABASE " + db);
            }
            for (String ddl : srcDdl) {
                // Qualifies the table with the test schema, turning CREATE TABLE t into CREATE
                // TABLE cols_src.t.
                st.execute(ddl.replace("CREATE TABLE ", "CREATE TABLE " + name + "_src."));
            }
            for (String ddl : dstDdl) {
                st.execute(ddl.replace("CREATE TABLE ", "CREATE TABLE " + name + "_dst."));
            }
        }
        DataSourceInfo src = info(name + "_src");
        DataSourceInfo dst = info(name + "_dst");
        TableStructureCompareResult before = TableStructureCompareService.getInstance().compareTableStructure(src, dst);
        // Guards against a pass with nothing to do: there must be a difference before the
        // generated SQL runs.
        assertTrue(before.changed() || !before.getAddedTables().isEmpty());

        TableStructureSqlGenerationResult sql = TableStructureSqlGenerationService.getInstance()
                .generationTableStructureSyncSql(before, src, dst);
        try (Connection conn = connect(name + "_dst"); Statement st = conn.createStatement()) {
            for (String s : statements(sql)) {
                st.execute(s);
            }
        }

        TableStructureCompareResult after = TableStructureCompareService.getInstance().compareTableStructure(src, dst);
        assertFalse(after.changed(), () -> "still differs: " + after);
        assertTrue(after.getAddedTables().isEmpty() && after.getAddedColumns().isEmpty(), () -> "still differs: " + after);
    }

    private static List<String> statements(TableStructureSqlGenerationResult result) {
        List<String> sqls = new ArrayList<>();
        // Statements run in this group order: tables added, tables dropped, then columns added,
        // dropped and modified.
        for (List<TableStructureSyncSql> group : List.of(result.getAddTables(), result.getDropTables(),
                result.getAddColumns(), result.getDropColumns(), result.getModifyColumns())) {
            for (TableStructureSyncSql table : group) {
                // A table's own statement may be null; its per-column statements follow it either
                // way.
                if (table.getSql() != null) {
                    sqls.add(table.getSql());
                }
                table.getColumnInfoSyncSqls().forEach(c -> sqls.addAll(c.getSqls()));
            }
        }
        return sqls;
    }

    private static int count(String sql) throws Exception {
        try (Connection conn = connect(""); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // A COUNT(*) query always returns exactly one row.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static DataSourceInfo info(String db) {
        return DataSourceInfo.builder().datasourceName(db).url(url(db)).username("sync").password("sync")
                .driver("com.mysql.cj.jdbc.Driver").dbType(DBType.MYSQL).build();
    }

    private static Connection connect(String db) throws Exception {
        return DriverManager.getConnection(url(db), "sync", "sync");
    }

    private static String url(String db) {
        // With an empty name the URL ends in a bare slash and selects no database.
        return "jdbc:mysql://127.0.0.1:" + PORT + "/" + db + "?useSSL=false&allowPublicKeyRetrieval=true";
    }
}
