package weaver.monitor.rule.common.ui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import weaver.monitor.TestPlatform;

/**
 * Redis and database monitors: registered at /cp/ as the screens do, sampled by
 * their rules of the shipped clusters (rule-base: RedisInfo; rule-ui: ScanDBData,
 * RedisDiagnoseRule), read back through the views. On the MariaDB (TEST_MARIADB_PORT, user
 * sync/sync) and the Redis without password (TEST_REDIS_PORT) that .ci/run starts.
 */
class DBMonitorsTest {

    private static final String MARIADB_PORT = System.getenv("TEST_MARIADB_PORT");
    private static final String REDIS_PORT = System.getenv("TEST_REDIS_PORT");

    @BeforeAll
    static void start() throws Exception {
        TestPlatform.cluster("rule-base_3.0.2-SNAPSHOT", shipped("001_weaver", "rule-base_3.0.2-SNAPSHOT", "RedisInfo"));
        TestPlatform.cluster("rule-ui_3.0.1-SNAPSHOT", shipped("008_rule", "rule-ui_3.0.1-SNAPSHOT", "ScanDBData", "RedisDiagnoseRule"));
        TestPlatform.home();
    }

    /** The cluster head and the blocks of these rules as shipped, run only when a test triggers them. */
    private static String shipped(String part, String dir, String... rules) throws Exception {
        return Files.readAllLines(Path.of(part, "src/main/resources/e-monitor/app/scanned/rules", dir, "rule.properties")).stream()
                .filter(l -> l.matches("(id|version|status|dependency\\.id)=.*")
                        || java.util.Arrays.stream(rules).anyMatch(r -> l.contains("." + r + ".")))
                .map(l -> l.replaceAll("\\.cronExpression=.*", ".cronExpression=0 0 0 1 1 ? 2099"))
                .collect(Collectors.joining("\n"));
    }

    private static String range() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        return "[\"" + format.format(new Date(now - 3600000)) + "\",\"" + format.format(new Date(now + 60000)) + "\"]";
    }

    private static JSONObject registered(String name) throws Exception {
        for (Object db : TestPlatform.post("getDBMonitorList.json", "{}").getJSONArray("data")) {
            if (name.equals(((JSONObject) db).getString("db_name"))) {
                return (JSONObject) db;
            }
        }
        return null;
    }

    @Test
    void mariadbRegisteredOnTheScreenIsListedWithItsVariablesOnceItAnswers() throws Exception {
        Assumptions.assumeTrue(MARIADB_PORT != null, "TEST_MARIADB_PORT not set");
        TestPlatform.post("hookenAddOtherMysqlSetIng.json", "{\"mysqlName\":\"reg\",\"url\":\"jdbc:mysql://127.0.0.1:" + MARIADB_PORT
                + "/mysql\",\"mname\":\"sync\",\"mpaw\":\"sync\",\"ccip\":\"127.0.0.1\",\"major\":\"m\"}");
        TestPlatform.post("hookenAddOtherMysqlSetIng.json", "{\"mysqlName\":\"gone\",\"url\":\"jdbc:mysql://127.0.0.1:1/mysql\",\"mname\":\"sync\",\"mpaw\":\"sync\"}");
        TestPlatform.runRule("rule-ui", "ScanDBData");

        JSONObject db = registered("reg");
        assertTrue(db.getIntValue("max_connections") > 0, db.toString());
        assertNull(registered("gone"));
        assertEquals(1, TestPlatform.post("geMysqlServerList.json", "{}").getJSONArray("data").stream()
                .filter(s -> "reg".equals(((JSONObject) s).getString("serverName"))).count());
    }

    @Test
    void aSecondRegistrationUnderTheSameNameAnswersThatItFailed() throws Exception {
        String body = "{\"mysqlName\":\"twice\",\"url\":\"jdbc:mysql://127.0.0.1:1/mysql\",\"mname\":\"sync\",\"mpaw\":\"sync\"}";
        try {
            TestPlatform.postText("hookenAddOtherMysqlSetIng.json", body);
            String second = TestPlatform.postText("hookenAddOtherMysqlSetIng.json", body);
            assertFalse(second.isEmpty(), "no answer to the failed registration");
            assertFalse(JSON.parseObject(second).getBooleanValue("success"), second);
        } finally {
            TestPlatform.jdbc().update("delete from mysqlSeting where mysqlname = 'twice'");
            TestPlatform.jdbc().update("delete from dbSetting where db_name = 'twice'");
        }
    }

    @Test
    void mysqlRegisteredOnLocalhostIsListedWithItsPort() throws Exception {
        TestPlatform.post("hookenAddOtherMysqlSetIng.json", "{\"mysqlName\":\"local\",\"url\":\"jdbc:mysql://localhost:3306/ecology\",\"mname\":\"sync\",\"mpaw\":\"sync\"}");
        try {
            JSONObject server = TestPlatform.post("geMysqlServerList.json", "{}").getJSONArray("data").stream().map(JSONObject.class::cast)
                    .filter(s -> "local".equals(s.getString("serverName"))).findFirst().orElseThrow();
            assertEquals("3306", server.getString("serverport"), server.toString());
        } finally {
            TestPlatform.jdbc().update("delete from mysqlSeting where mysqlname = 'local'");
            TestPlatform.jdbc().update("delete from dbSetting where db_name = 'local'");
        }
    }

    @Test
    void mariadbSamplesAreChartedByGetMysqlData() throws Exception {
        Assumptions.assumeTrue(MARIADB_PORT != null, "TEST_MARIADB_PORT not set");
        TestPlatform.post("hookenAddOtherMysqlSetIng.json", "{\"mysqlName\":\"sampled\",\"url\":\"jdbc:mysql://127.0.0.1:" + MARIADB_PORT
                + "/mysql\",\"mname\":\"sync\",\"mpaw\":\"sync\",\"ccip\":\"127.0.0.1\"}");
        TestPlatform.runRule("rule-ui", "ScanDBData");
        TestPlatform.runRule("rule-ui", "ScanDBData");

        String id = TestPlatform.jdbc().queryForObject("select id from dbSetting where db_name = 'sampled'", String.class);
        JSONObject data = TestPlatform.post("getMysqlData.json", "{\"data\":\"" + id + "\",\"date\":" + range() + "}").getJSONObject("data");
        JSONArray questions = data.getJSONArray("Questions");
        assertEquals(2, questions.size(), data.toString());
        assertTrue(questions.getJSONArray(1).getLongValue(1) > questions.getJSONArray(0).getLongValue(1), data.toString());
        assertTrue(data.getLongValue("max_Threads_connected") > 0, data.toString());
    }

    /** A status the server did not report stays null in its Mysql_date row, as ScanDBData stores it. */
    @Test
    void mysqlChartKeepsItsMaximumPastASampleWithoutThatValue() throws Exception {
        TestPlatform.post("hookenAddOtherMysqlSetIng.json", "{\"mysqlName\":\"gap\",\"url\":\"jdbc:mysql://127.0.0.1:1/mysql\",\"mname\":\"sync\",\"mpaw\":\"sync\"}");
        long now = System.currentTimeMillis();
        TestPlatform.jdbc().update("insert into Mysql_date (mysqlName, times, Questions) values ('gap', ?, 7), ('gap', ?, null)", Long.toString(now - 60000), Long.toString(now - 30000));
        String id = TestPlatform.jdbc().queryForObject("select id from dbSetting where db_name = 'gap'", String.class);
        try {
            JSONObject data = TestPlatform.post("getMysqlData.json", "{\"data\":\"" + id + "\",\"date\":" + range() + "}").getJSONObject("data");
            assertEquals(7, data.getLongValue("max_Questions"), data.toString());
        } finally {
            TestPlatform.post("delMysqlMonitor.json", "{\"id\":\"" + id + "\",\"mysqlName\":\"gap\"}");
        }
    }

    @Test
    void aDmChartShowsOnlyTheSamplesOfTheDatabaseAskedFor() throws Exception {
        for (String name : new String[]{"dm-a", "dm-b"}) {
            TestPlatform.post("hookenAddOtherMysqlSetIng.json", "{\"mysqlName\":\"" + name + "\",\"url\":\"jdbc:dm://127.0.0.1:1\",\"mname\":\"SYSDBA\",\"mpaw\":\"x\",\"dbType\":\"DM\"}");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        TestPlatform.jdbc().update("insert into dm_data (db_name, connect_acitve, create_time) values ('dm-a', '3', ?), ('dm-b', '9', ?)", now, now);
        try {
            String id = TestPlatform.jdbc().queryForObject("select id from dbSetting where db_name = 'dm-a'", String.class);
            JSONArray samples = TestPlatform.post("getDbData.json", "{\"dbType\":\"DM\",\"data\":\"" + id + "\",\"date\":" + range() + "}")
                    .getJSONObject("data").getJSONArray("connectAcitve");
            assertEquals(1, samples.size(), samples.toString());
            assertEquals("3", samples.getJSONObject(0).getString("connectAcitve"));
        } finally {
            TestPlatform.jdbc().update("delete from dm_data where db_name in ('dm-a', 'dm-b')");
            TestPlatform.jdbc().update("delete from dbSetting where db_name in ('dm-a', 'dm-b')");
        }
    }

    @Test
    void aMysqlChartAskedForByItsDatabaseTypeShowsItsSamples() throws Exception {
        TestPlatform.post("hookenAddOtherMysqlSetIng.json", "{\"mysqlName\":\"bytype\",\"url\":\"jdbc:mysql://127.0.0.1:1/mysql\",\"mname\":\"sync\",\"mpaw\":\"sync\"}");
        TestPlatform.jdbc().update("insert into Mysql_date (mysqlName, times, Questions) values ('bytype', ?, 7)", Long.toString(System.currentTimeMillis() - 60000));
        String id = TestPlatform.jdbc().queryForObject("select id from dbSetting where db_name = 'bytype'", String.class);
        try {
            JSONObject answer = TestPlatform.post("getDbData.json", "{\"dbType\":\"mysql\",\"data\":\"" + id + "\",\"date\":" + range() + "}");
            assertEquals(7, answer.getJSONObject("data").getLongValue("max_Questions"), answer.toString());
        } finally {
            TestPlatform.post("delMysqlMonitor.json", "{\"id\":\"" + id + "\",\"mysqlName\":\"bytype\"}");
        }
    }

    @Test
    void redisSamplesBigKeysAndSlowLogAreShown() throws Exception {
        Assumptions.assumeTrue(REDIS_PORT != null, "TEST_REDIS_PORT not set");
        try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(REDIS_PORT))) {
            jedis.configSet("slowlog-log-slower-than", "0");
            jedis.del("dbmonitors:list");
            for (int i = 0; i < 30; i++) {
                jedis.rpush("dbmonitors:list", String.valueOf(i));
            }
        }
        assertEquals(1, TestPlatform.post("addRedisMonitor.json", "{\"redidName\":\"ci-redis\",\"ip\":\"127.0.0.1\",\"port\":\"" + REDIS_PORT + "\",\"paw\":\"\"}").getIntValue("data"));
        TestPlatform.runRule("rule-base", "RedisInfo");
        TestPlatform.runRule("rule-ui", "RedisDiagnoseRule");

        assertEquals("ci-redis", TestPlatform.post("getRedisNames.json", "{\"rangeHour\":\"1\"}").getJSONArray("data").getJSONObject(0).getString("redisname"));
        assertEquals(1, TestPlatform.post("getRedisData.json", "{\"rangeHour\":\"1\",\"redisName\":\"ci-redis\"}").getJSONObject("data").getJSONArray("redis_key").size());
        JSONObject bigKey = TestPlatform.post("queryRedisBigKeys.json", "{\"redisName\":\"ci-redis\",\"key\":\"dbmonitors\"}").getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("dbmonitors:list", bigKey.getString("rediskey"));
        assertEquals("30", bigKey.getString("keySize"));
        JSONArray slowLog = TestPlatform.post("queryRedisSlowLog.json", "{\"redisName\":\"ci-redis\",\"args\":\"dbmonitors:list\"}").getJSONObject("data").getJSONArray("list");
        assertTrue(slowLog.stream().anyMatch(e -> ((JSONObject) e).getString("args").startsWith("RPUSH dbmonitors:list ")), slowLog.toString());
    }

    @Test
    void redisKeysOfAllItsDatabasesAreSummed() throws Exception {
        Assumptions.assumeTrue(REDIS_PORT != null, "TEST_REDIS_PORT not set");
        long keys = 0;
        try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(REDIS_PORT))) {
            jedis.set("dbmonitors:db0", "0");
            jedis.select(1);
            jedis.set("dbmonitors:db1", "1");
            for (int db = 0; db < 16; db++) {
                jedis.select(db);
                keys += jedis.dbSize();
            }
        }
        TestPlatform.jdbc().update("insert into redisSeting (id, ip, port, redisname, paw, isNow) values ('CIREDISDBS', '127.0.0.1', ?, 'ci-redis-dbs', '', 1)", REDIS_PORT);
        try {
            TestPlatform.runRule("rule-base", "RedisInfo");
        } finally {
            TestPlatform.jdbc().update("delete from redisSeting where id = 'CIREDISDBS'");
        }

        JSONArray samples = TestPlatform.post("getRedisData.json", "{\"rangeHour\":\"1\",\"redisName\":\"ci-redis-dbs\"}").getJSONObject("data").getJSONArray("redis_key");
        assertEquals(1, samples.size(), samples.toString());
        assertEquals(String.valueOf(keys), samples.getJSONArray(0).getString(1));
    }

    /** A settings row stored with no password, as a Redis without one has. */
    @Test
    void redisWhosePasswordColumnIsEmptyIsSampled() throws Exception {
        Assumptions.assumeTrue(REDIS_PORT != null, "TEST_REDIS_PORT not set");
        TestPlatform.jdbc().update("insert into redisSeting (id, ip, port, redisname, paw, isNow) values ('CIREDISNOPAW', '127.0.0.1', ?, 'ci-redis-nopaw', null, 1)", REDIS_PORT);
        try {
            TestPlatform.runRule("rule-base", "RedisInfo");
        } finally {
            TestPlatform.jdbc().update("delete from redisSeting where id = 'CIREDISNOPAW'");
        }

        assertEquals(1, TestPlatform.post("getRedisData.json", "{\"rangeHour\":\"1\",\"redisName\":\"ci-redis-nopaw\"}").getJSONObject("data").getJSONArray("redis_key").size());
    }

    /** The platform's Redis data source (around_server) stored with no password, as a Redis without one has. */
    @Test
    void tableCachesOfARedisWithoutPasswordAreDeleted() throws Exception {
        Assumptions.assumeTrue(REDIS_PORT != null, "TEST_REDIS_PORT not set");
        try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(REDIS_PORT))) {
            jedis.set("dbmonitors:cached", "1");
            jedis.zadd("TableAndCachesKeyDbMonitors", 1, "dbmonitors:cached");
        }
        TestPlatform.jdbc().update("insert into around_server (id, show_name, type, ip, port, deleted) values ('CIREDISCACHE', 'redis', 'redis', '127.0.0.1', ?, 0)", REDIS_PORT);
        try {
            TestPlatform.post("delDbTableCache.json", "{}");
        } finally {
            TestPlatform.jdbc().update("delete from around_server where id = 'CIREDISCACHE'");
        }
        try (Jedis jedis = new Jedis("127.0.0.1", Integer.parseInt(REDIS_PORT))) {
            assertFalse(jedis.exists("dbmonitors:cached"));
        }
    }

    /**
     * In Tomcat DriverManager starts before the web app, so the web app's drivers are not among
     * the ones it found: MysqlUtil here runs in a class loader of its own, as in the web app.
     */
    @Test
    void anOracleUrlIsTriedWithTheOracleDriver() throws Exception {
        URL[] path = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(p -> { try { return Path.of(p).toUri().toURL(); } catch (Exception e) { throw new IllegalStateException(e); } })
                .toArray(URL[]::new);
        try (ServerSocket oracle = new ServerSocket(0); URLClassLoader webApp = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            oracle.setSoTimeout(10000);
            Class<?> util = webApp.loadClass("weaver.monitor.rule.common.mysql.MysqlUtil");
            Object instance = util.getMethod("getInstance").invoke(null);
            String url = "jdbc:oracle:thin:@127.0.0.1:" + oracle.getLocalPort() + "/XE";
            Thread client = new Thread(() -> {
                try {
                    util.getMethod("getConnection", String.class, String.class, String.class).invoke(instance, url, "u", "p");
                } catch (Exception e) {
                    // the answer does not matter: the attempt does
                }
            });
            client.start();
            oracle.accept().close();
            client.join(15000);
        }
    }
}
