package weaver.monitor.dbmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the dbmanager of a copy of target/e-monitor (app/tools/dbmanager/dbmanager.jar, run from the
 * e-monitor folder). The commands are started behind Security.verify, each in its own JVM as the menu
 * would run it; the platform's H2 file db/monitordb is made from the web app's db/schema.sql.
 */
class DBManagerIT {

    @TempDir
    static Path tmp;
    static Path home;
    static Path backups;

    @BeforeAll
    static void layout() throws Exception {
        home = tmp.resolve("e-monitor");
        backups = tmp.resolve("e-monitor-backup/mybak");
        run(tmp, "", "cp", "-a", Paths.get("target", "e-monitor").toAbsolutePath().toString(), home.toString());
        Files.writeString(tmp.resolve("Run.java"), "public class Run { public static void main(String[] a) throws Exception {"
                + " ((weaver.monitor.dbmanager.core.Command) Class.forName(\"weaver.monitor.dbmanager.command.\" + a[0])"
                + ".getDeclaredConstructor().newInstance()).execute(); System.exit(0); } }");
    }

    @BeforeEach
    void noBackups() throws Exception {
        FileUtils.deleteDirectory(backups.toFile());
    }

    @Test
    void wrongVerificationCodeIsRefused() throws Exception {
        String out = run(home, "000000\n", java(), "-jar", "app/tools/dbmanager/dbmanager.jar", "export");
        assertTrue(out.contains("Database Management Toolkit") && out.contains("获取验证码"), out);
        assertTrue(out.contains("验证码错误"), out);
        assertFalse(out.contains("验证码正确"), out);
    }

    @Test
    void exportWritesPlatformTablesToCsv() throws Exception {
        platformDb(true);
        command("ExportDataCommand", "");
        String csv = Files.readString(exportDir().resolve("machine_info.csv"));
        assertTrue(Arrays.asList(csv.lines().findFirst().orElse("").split(",")).contains("ip") && csv.contains("10.1.2.3"), csv);
    }

    @Test
    void importReadsExportBackIntoFreshDb() throws Exception {
        platformDb(true);
        command("ExportDataCommand", "");
        platformDb(false);
        command("ImportCommand", "1\nn\n");
        assertEquals("10.1.2.3", ipOfM1());
    }

    @Test
    void importOfABackupWithATableTheDbLacksIsNotReportedAsDone() throws Exception {
        platformDb(true);
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.execute("create table up_task (id int primary key, task_id varchar(100))");
            st.execute("insert into up_task (id, task_id) values (1, 't1')");
        }
        command("ExportDataCommand", "");
        platformDb(false);
        String out = command("ImportCommand", "1\nn\n");
        assertEquals("10.1.2.3", ipOfM1());
        assertFalse(out.contains("H2数据导入成功"), out);
    }

    @Test
    void restoreBringsBackLatestDatedBackup() throws Exception {
        platformDb(true);
        command("ExportDataCommand", "");
        Files.move(exportDir(), backups.resolve("20250102"));
        try {
            command("RestoreCommand", "y\n");
        } finally {
            run(home, "", "sh", "stop.sh");
        }
        assertEquals("10.1.2.3", ipOfM1());
    }

    @Test
    void consoleRunsQuery() throws Exception {
        platformDb(true);
        String out = command("DBConsoleCommand", "select ip from machine_info where id = 'm1';\nexit\n");
        assertTrue(out.contains("10.1.2.3"), out);
    }

    /** A new db/monitordb with the platform's schema, and machine m1 when asked. */
    private static void platformDb(boolean withMachine) throws Exception {
        for (File f : home.resolve("db").toFile().listFiles()) {
            Files.delete(f.toPath());
        }
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.execute("SET NON_KEYWORDS VALUE");
            RunScript.execute(conn, new StringReader(Files.readString(home.resolve("app/WEB-INF/classes/db/schema.sql"))));
            if (withMachine) {
                st.execute("insert into machine_info (id, ip) values ('m1', '10.1.2.3')");
            }
        }
    }

    private static String ipOfM1() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select ip from machine_info where id = 'm1'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Connects as the platform does, with the user of its core-datasource.xml. */
    private static Connection connect() throws Exception {
        String xml = Files.readString(home.resolve("app/WEB-INF/classes/spring/core-datasource.xml"));
        Matcher user = Pattern.compile("name=\"username\" value=\"([^\"]*)\"").matcher(xml);
        assertTrue(user.find());
        return DriverManager.getConnection("jdbc:h2:file:" + home + "/db/monitordb;MODE=MYSQL;DATABASE_TO_LOWER=TRUE;"
                + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;FILE_LOCK=NO", user.group(1), "");
    }

    private static Path exportDir() throws Exception {
        try (var dirs = Files.list(backups)) {
            return dirs.filter(d -> d.getFileName().toString().startsWith("export")).findFirst().orElseThrow();
        }
    }

    private static String command(String name, String input) throws Exception {
        return run(home, input, java(), "-cp", "app/tools/dbmanager/dbmanager.jar", tmp.resolve("Run.java").toString(), name);
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Runs a command in dir with the given standard input and returns its output. */
    private static String run(Path dir, String input, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        byte[] out = p.getInputStream().readAllBytes();
        assertTrue(p.waitFor(5, TimeUnit.MINUTES));
        return new String(out, StandardCharsets.UTF_8);
    }
}
