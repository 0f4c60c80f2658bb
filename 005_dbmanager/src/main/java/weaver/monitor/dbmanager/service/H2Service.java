/*
 * Implements the H2 flavour of the database service. It exports the configured tables to CSV,
 * reloads CSV files through generated SQL, checks connectivity, opens the H2 shell and reports
 * whether the database file still has to be created. Both import entry points follow the same
 * path: they build an ordered list of statements, and batchExecuteImportSql runs that list on
 * DBUtil's shared JdbcTemplate. Within each table's block the order is trigger drops, then an
 * optional truncate, then the inserts. validateFilePath checks every CSV path before it is placed
 * in SQL.
 */
package weaver.monitor.dbmanager.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.ExternalCommandUtil;
import weaver.monitor.dbmanager.util.ProgressBarUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

public class H2Service extends BaseService implements DatabaseService {

    /**
     * Read once when the service is built; isNeedInitDatabase and buildRestoreScripts call
     * Config.getInstance() again instead of using this field.
     */
    private Config config = Config.getInstance();

    @Override
    public boolean exportData(String filePath) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("导出H2数据到: " + filePath));
        // Any export error propagates as an exception, so true is returned only after the whole
        // export has run.
        DBUtil.exportDataToCsv(filePath, config.getTables(), DBUtil.getJdbcTemplate());
        ConsoleOutput.println(AnsiUtil.success("H2数据导出成功"));
        return true;
    }

    @Override
    public boolean importDataByDir(String filePath) throws Exception {
        // 检查文件是否存在
        File file = new File(filePath);
        // Only existence is checked here; if the path is a plain file, File.list() in
        // buildRestoreScripts returns null and requireNonNull throws.
        if (!file.exists()) {
            throw new Exception("文件不存在: " + filePath);
        }
        ConsoleOutput.println(AnsiUtil.info("从文件导入H2数据: " + filePath));
        List<String> scripts = buildRestoreScripts(filePath);
        return this.batchExecuteImportSql(scripts);
    }

    @Override
    public boolean importDataByFile(String filePath, boolean isTruncate) throws Exception {
        ConsoleOutput.println(AnsiUtil.info("从文件导入H2数据: " + filePath));
        // isTruncate decides whether the table is emptied before the single CSV is inserted.
        List<String> scripts = buildRestoreScript(filePath, isTruncate);
        return batchExecuteImportSql(scripts);
    }

    private boolean batchExecuteImportSql(List<String> scripts) {
        // The first progress frame is drawn only when the first statement is a truncate, which is
        // not the case when trigger drops come first. The label keeps the quoting, so "truncate
        // table `host`;" yields "`host`;".
        if (!scripts.isEmpty() && scripts.get(0).trim().toLowerCase().contains("truncate table ")) {
            ProgressBarUtil.showProgress(0, scripts.size(),50, "正在导入" + scripts.get(0).trim().toLowerCase().split("truncate table ")[1].split(" ")[0]);
        }
        String tableName = null;
        boolean failed = false;
        for (int i = 0; i < scripts.size(); i++) {
            String sql = scripts.get(i);
            // A failing statement is logged and skipped. The loop continues, and the method
            // returns false if any statement failed other than by a duplicate key.
            try {
                DBUtil.getJdbcTemplate().execute(sql);
                // After each successful statement the bar advances to i+2, so the next statement
                // counts as started, and its label comes from that next statement. With 3 scripts,
                // i=0 shows 2/3 "正在导入…" and i=1 shows 3/3 "导入完成". The last statement draws nothing
                // more.
                if (i < scripts.size() - 1) {
                    String next = scripts.get(i + 1);
                    // The truncate check uses the raw text, while the insert check lower-cases
                    // first. Generated truncates are already lowercase. A restoreSql statement
                    // that matches neither keeps the previous label.
                    if (next.contains("truncate table")) {
                        tableName = next.trim().toLowerCase().split("truncate table ")[1].split(" ")[0];
                    } else if (next.toLowerCase().contains("insert into")) {
                        tableName = next.trim().toLowerCase().split("insert into ")[1].split(" ")[0];
                    }
                    ProgressBarUtil.showProgress(i + 2, scripts.size(),50, i < scripts.size() - 2 ? "正在导入" + tableName : "导入完成");
                }
            } catch (Exception t) {
                // Errors are classified by message text. Duplicate keys leave failed unset. In the
                // not-found message, tableName is the name parsed after the last successful
                // statement, so it can lag behind a run of failures.
                if (t.getMessage().contains("Unique index or primary key")) {
                    System.out.println("忽略唯一索引或主键冲突: " + t.getMessage());
                } else if (t.getMessage().contains("table") && t.getMessage().contains("not found")) {
                    ConsoleOutput.println(AnsiUtil.error("表" + tableName + "不存在，请建表后按指定目录，单独导入该表csv文件！"));
                    System.out.println("执行SQL失败: " + t.getMessage());
                    failed = true;
                } else {
                    failed = true;
                    System.out.println("执行SQL失败: " + t.getMessage());
                    t.printStackTrace();
                    ConsoleOutput.println(AnsiUtil.error("执行SQL失败: " + t.getMessage()));
                }
            }
        }
        if (failed) {
            ConsoleOutput.println(AnsiUtil.error("H2数据导入失败"));
            return false;
        }
        ConsoleOutput.println(AnsiUtil.success("H2数据导入成功"));
        return true;
    }

    @Override
    public boolean testConnection() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("测试H2数据库连接..."));
        DruidDataSource dataSource = DBUtil.getDataSource();
        // try-with-resources returns the connection to the Druid pool. A failed query surfaces as
        // an exception, not as false.
        try (DruidPooledConnection connection = dataSource.getConnection()) {
            connection.createStatement().execute("SELECT 1");
        }
        return true;
    }

    @Override
    public boolean openDBConsole() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 输入 'exit' 或 'quit' 退出H2"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 使用 Ctrl+D 退出H2"));
        ConsoleOutput.println(AnsiUtil.blue("提示: H2数据库只能一个程序连接，如果启动了运维平台请停掉后再使用此工具连接。启动运维平台前，必须先退出此工具。"));
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        // 通过/bin/sh -c执行，以便展开h2*.jar通配符
        List<String> cmds = CollectionUtil.newArrayList("/bin/sh", "-c", "java -cp app/WEB-INF/lib/h2*.jar org.h2.tools.Shell -url 'jdbc:h2:file:./db/monitordb;AUTO_SERVER=FALSE;MODE=MYSQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_ON_EXIT=FALSE;AUTO_RECONNECT=TRUE;FILE_LOCK=NO;DEFRAG_ALWAYS=true'");
        ExternalCommandUtil.exec(cmds);
        return true;
    }

    @Override
    public String getServiceName() {
        return "H2 Database";
    }

    @Override
    public boolean isNeedInitDatabase(){
        //判断是否存在
        return !FileUtil.exist(Config.getInstance().getEmonitorDbPath());
    }


    private List<String> buildRestoreScripts(String backupDir) throws IOException {
        File backupDirFile = new File(backupDir);
        String trunTable = "truncate table %s;";
        String insertTable = "INSERT INTO %s (%s) select %s from CSVREAD('%s');";
        Set<String> tables = new HashSet<>();
        List<String> scripts = new ArrayList<>();
        // 遍历目录，获取文件名
        for (String file : Objects.requireNonNull(backupDirFile.list())) {
            String path = Paths.get(backupDirFile.getAbsolutePath(), file).normalize().toString();
            validateFilePath(path);
            String table = EmonitorBaseDbHelper.extractTableName(file);

            // 去重
            if (!tables.contains(table)) {
                if (StringUtils.equalsIgnoreCase(table, "server_machine")) {
                    scripts.add("drop trigger if exists trigger_insert_sm_s;");
                    scripts.add("drop trigger if exists trigger_update_sm_s;");
                }
                if (StringUtils.equalsIgnoreCase(table, "server_info")) {
                    scripts.add("drop trigger if exists trigger_update_si_s;");
                }
                scripts.add(String.format(trunTable, quoteIdentifier(table)));
            }
            List<String> lines = FileUtil.readLines(path, StandardCharsets.UTF_8);
            // A table is marked as seen only when its file has a header. A later file for the same
            // table therefore truncates again if the earlier file was empty.
            if (!lines.isEmpty()) {
                String firstLine = lines.get(0);
                // The header names both the target columns and the CSVREAD columns, so data is
                // matched by name, not position. For example, " id, name " becomes `id`,`name`.
                String columns = Arrays.stream(firstLine.trim().split(",")).map(s -> quoteIdentifier(s.trim())).collect(Collectors.joining(","));
                // The path sits inside a single-quoted literal, so a name like O'x.csv becomes
                // O''x.csv.
                scripts.add(String.format(insertTable, quoteIdentifier(table), columns, columns, escapeLiteral(path)));
                tables.add(table);
            }
        }
        Properties properties = Config.getInstance().getProperties();
        // restoreSql.* statements run after every insert, in Properties key-iteration order, which
        // is unspecified.
        for (Object key : properties.keySet()) {
            String keyStr = (String) key;
            if (keyStr.startsWith("restoreSql.")) {
                String sql = properties.getProperty(keyStr);
                scripts.add(sql);
            }
        }
        return scripts;
    }

    private List<String> buildRestoreScript(String filePath, boolean isTruncate) throws IOException {
        String trunTable = "truncate table %s;";
        // Unlike the directory import, select * maps CSV columns by position, so the file's column
        // order must match the table's.
        String insertTable = "INSERT INTO %s select * from CSVREAD('%s');";
        List<String> scripts = new ArrayList<>();
        // 防止路径遍历攻击
        validateFilePath(filePath);
        Path path = Paths.get(filePath);
        String fileName = path.getFileName().toString();
        String table = EmonitorBaseDbHelper.extractTableName(fileName);
        if (StringUtils.equalsIgnoreCase(table, "server_machine")) {
            scripts.add("drop trigger if exists trigger_insert_sm_s;");
            scripts.add("drop trigger if exists trigger_update_sm_s;");
        }
        if (StringUtils.equalsIgnoreCase(table, "server_info")) {
            scripts.add("drop trigger if exists trigger_update_si_s;");
        }
        if (isTruncate) {
            scripts.add(String.format(trunTable, quoteIdentifier(table)));
        }
        // validateFilePath rejects any "..", so normalize only removes "." segments before the
        // path goes into SQL.
        scripts.add(String.format(insertTable, quoteIdentifier(table), escapeLiteral(path.normalize().toString())));
        return scripts;
    }

    private static String quoteIdentifier(String name) {
        // Embedded backticks are doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }


    /**
     * 验证文件路径，防止路径遍历攻击
     * @param filePath 文件路径
     */
    private static void validateFilePath(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("文件路径不能为空");
        }

        // 防止路径遍历攻击 - 检查 ../
        if (filePath.contains("..") || filePath.contains("/..") || filePath.contains("\\..")) {
            throw new SecurityException("检测到路径遍历攻击: " + filePath);
        }

        // 验证文件扩展名
        if (!filePath.toLowerCase().endsWith(".csv")) {
            throw new IllegalArgumentException("只支持CSV文件: " + filePath);
        }

        // 验证文件路径是否存在
        File file = new File(filePath);
        // The path must name an existing, readable regular file, not a directory.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("文件不存在或不可读: " + filePath);
        }

        // 验证文件路径是否在e-monitor目录下
        if (!file.getAbsolutePath().contains("e-monitor")) {
            throw new IllegalArgumentException("文件路径必须包含e-monitor目录: " + filePath);
        }
    }
}
