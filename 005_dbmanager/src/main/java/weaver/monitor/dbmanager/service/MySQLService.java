/*
 * Implements the MySQL database service, which can export the configured tables to CSV, restore a
 * directory of CSV files into tables, check the connection, open an interactive client, and decide
 * whether the database needs initialising. Directory import calls per-file import for each CSV
 * file. It truncates each table only for its first file, then runs any configured restore SQL.
 * Per-file import reads a whole CSV into memory and inserts it in batches through the instance
 * JdbcTemplate. Docker detection reads deploy.properties under the configured install path, and
 * the result decides whether the console command runs.
 */
package weaver.monitor.dbmanager.service;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.pool.ha.PropertiesUtils;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.dbmanager.core.Config;
import weaver.monitor.dbmanager.core.DatabaseService;
import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.DBUtil;
import weaver.monitor.dbmanager.util.ExternalCommandUtil;
import weaver.monitor.dbmanager.util.FileUtil;
import weaver.monitor.dbmanager.util.ProgressBarUtil;
import weaver.monitor.dbmanager.util.helper.EmonitorBaseDbHelper;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * MySQL数据库服务实现
 */
public class MySQLService extends BaseService implements DatabaseService {

    /**
     * Shared configuration that supplies the export table list and the install path used to locate
     * deploy.properties.
     */
    private Config config = Config.getInstance();
    /**
     * Used only for the batch inserts; every other statement gets a template from DBUtil at call
     * time.
     */
    private JdbcTemplate jdbcTemplate = DBUtil.getJdbcTemplate();

    @Override
    public boolean exportData(String filePath) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("导出MySQL数据到: " + filePath));
        // Any exception propagates, so true is returned only after the export finishes.
        DBUtil.exportDataToCsv(filePath, config.getTables(), DBUtil.getJdbcTemplate());
        ConsoleOutput.println(AnsiUtil.info("MySQL数据导出成功"));
        return true;
    }

    @Override
    public boolean importDataByDir(String filePath) throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("从文件导入MySQL数据: " + filePath));
        List<File> csvFiles = FileUtil.listFiles(filePath, ".csv");
        if (csvFiles.isEmpty()) {
            ConsoleOutput.println(AnsiUtil.blue("目录中没有CSV文件: " + filePath));
            return true;
        }
        // Progress is drawn at zero before the loop, and each later step labels the next file, so
        // the last step reads as completion.
        ProgressBarUtil.showProgress(0, csvFiles.size(), 50, "正在导入" + csvFiles.get(0).getName());
        Set<String> tables = new HashSet<>();
        for (int i = 0; i < csvFiles.size(); i++) {
            File csvFile = csvFiles.get(i);
            String tableName = EmonitorBaseDbHelper.extractTableName(csvFile.getName());
            // A table name already in the set means an earlier file loaded part of that table, so
            // this file appends without truncating. For example, two files that map to the same
            // table truncate it once, and then both insert. The method stops at the first failing
            // file, and tables loaded before it keep their data.
            if (!importDataByFile(csvFile.getAbsolutePath(), tables.contains(tableName) ? false : true)) {
                return false;
            }
            ProgressBarUtil.showProgress(i + 1, csvFiles.size(), 50,
                    (i + 1) < csvFiles.size() ? "正在导入" + csvFiles.get(i + 1).getName() : "导入完成");
            // The name is recorded only after a successful import, so any later file for the same
            // table appends instead of truncating.
            tables.add(tableName);
        }
        ConsoleOutput.println(AnsiUtil.info("MySQL数据导入成功"));
        Properties properties = Config.getInstance().getProperties();
        // Every property whose key starts with restoreSql. runs after all files have loaded, in
        // the order of the Properties key set, which follows hashing rather than file order.
        for (Object key : properties.keySet()) {
            String keyStr = (String) key;
            if (keyStr.startsWith("restoreSql.")) {
                String sql = properties.getProperty(keyStr);
                DBUtil.getJdbcTemplate().execute(sql);
            }
        }
        return true;
    }

    @Override
    public boolean importDataByFile(String filePath, boolean isTruncate) throws Exception {
        File csvFile = new File(filePath);
        String tableName = EmonitorBaseDbHelper.extractTableName(csvFile.getName());
        // A truncate failure is reported and returns false instead of throwing, which makes
        // importDataByDir stop.
        if (isTruncate) {
            try {
                // 清空表数据
                DBUtil.getJdbcTemplate().update("TRUNCATE TABLE " + tableName);
            } catch (Exception e) {
                ConsoleOutput.println(AnsiUtil.error("清空表数据失败: " + e.getMessage()));
                e.printStackTrace();
                return false;
            }
        }

        // 分批处理参数
        int BATCH_SIZE = 10000; // 每批处理10000条记录
        int totalProcessed = 0;

        // The first CSV row supplies the column names for the insert statement, so header names
        // must match the table's columns.
        try (FileReader reader = new FileReader(filePath);
                CSVParser csvParser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {

            // 获取所有记录并获取列头
            List<CSVRecord> allRecords = csvParser.getRecords();
            List<String> headers = csvParser.getHeaderNames();

            // 准备SQL语句
            String sql = DBUtil.buildInsertSql(tableName, headers);

            // 分批处理数据
            for (int start = 0; start < allRecords.size(); start += BATCH_SIZE) {
                // For example, 25,000 records give the sublists 0-10000, 10000-20000 and
                // 20000-25000, printed as 1-10000, 10001-20000 and 20001-25000.
                int end = Math.min(start + BATCH_SIZE, allRecords.size());
                List<CSVRecord> batchRecords = allRecords.subList(start, end);

                // 显示处理进度
                System.out.printf("处理批次 %s %d-%d/%d%n", tableName, start + 1, end, allRecords.size());

                // 使用JdbcTemplate进行批量插入
                try {
                    jdbcTemplate.batchUpdate(sql,
                            new DBUtil.SimpleBatchPreparedStatementSetter(batchRecords, headers, tableName));
                    totalProcessed += batchRecords.size();
                    System.out.println("批次处理完成，本批次: " + batchRecords.size() + " 条");
                    // 每批次间添加短暂延迟
                    Thread.sleep(200);
                } catch (Exception e) {
                    System.err.println("批次处理失败: " + e.getMessage());
                    // A failed batch propagates out of the method, and this method does not undo
                    // earlier batches of the same file.
                    throw e; // 重新抛出异常以停止处理
                }
            }

            System.out.printf("表：%s 总处理记录数: %d%n", tableName, totalProcessed);
        }
        return true;
    }

    @Override
    public boolean testConnection() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("测试MySQL数据库连接..."));

        // 使用自定义的DruidDataSource测试连接
        try (DruidPooledConnection connection = DBUtil.getDataSource().getConnection()) {
            // 执行简单的查询来验证连接
            connection.createStatement().execute("SELECT 1");
            // A failure to obtain a connection or run the query propagates as an exception, so
            // this method never returns false.
            return true;
        }
    }

    /**
     * 打开数据库控制台
     */
    @Override
    public boolean openDBConsole() throws Exception {
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 输入 'exit' 或 'quit' 退出MySQL"));
        ConsoleOutput.println(AnsiUtil.blue("提示: 使用 Ctrl+D 退出MySQL"));
        ConsoleOutput.println(AnsiUtil.blue("----------------------------------------"));
        // The client starts only for a docker deployment. Otherwise a message is printed, and true
        // is still returned.
        if (isDockerDeploy()) {
            // docker方式部署
            List<String> cmds = CollectionUtil.newArrayList("/bin/sh", "-c", "docker exec -it mysql /opt/mysql/mysql/base/bin/mysql -uroot -pCHANGE_ME -h127.0.0.1 -P3308 weaverops");
            // Runs docker exec through a shell with an interactive terminal against the container
            // named mysql.
            ExternalCommandUtil.exec(cmds);
        } else {
            ConsoleOutput.println("非docker部署mysql，暂不支持");
        }
        return true;

    }

    @Override
    public String getServiceName() {
        return "MySQL Database";
    }


    @Override
    public boolean isNeedInitDatabase() {
        // Initialisation is needed only when neither server_machine nor machine_info exists, so
        // either table alone counts as an initialised database.
        return !DBUtil.isTableExistsMySQL("server_machine") && !DBUtil.isTableExistsMySQL("machine_info");
    }

    private boolean isDockerDeploy() {
        try {
            String deployPath = Paths.get(this.config.getEmonitorPath(), "app", "config", "deploy.properties").normalize().toString();
            System.out.println("deployPath:" + deployPath);
            Properties deployProp = PropertiesUtils.loadProperties(deployPath);
            // Any deploy.type other than docker, including a missing key, means not docker. Any
            // exception while building the path or loading the file is caught and also yields
            // false.
            if (!StringUtils.equalsIgnoreCase(deployProp.getProperty("deploy.type"), "docker")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
