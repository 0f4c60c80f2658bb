/*
 * Collects MongoDB server metrics. For each server of type mongodb known to AroundServerManager,
 * it connects as admin, runs the serverStatus command on the admin database, copies selected
 * values into a MongoDBData row and inserts that row through the mapper. The client is closed in a
 * finally block after every server. No exception is caught, so a server that fails stops the scan
 * and the servers after it are not read in that run.
 */
package weaver.monitor.rule.common.scanRobot;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.bson.Document;

import weaver.monitor.rule.common.entity.MongoDBData;
import weaver.monitor.rule.common.mapper.MongoDBDataMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.util.MongodbUtil;
import weaver.monitor.util.SpringContextUtil;

public class ScanMongoDB extends CronScheduleRuleTemplate {

    private MongoDBDataMapper mongoDBDataMapper = SpringContextUtil.getBean(MongoDBDataMapper.class);

    @Override
    public void process() {
        // One MongoDBData object is reused for all servers; each field it is given is reassigned
        // for every server before the insert.
        MongoDBData mongoDBData = new MongoDBData();
        List<Map<String, Object>> mongoDB = AroundServerManager.getInstance().queryByType("mongodb");
        for (Map<String, Object> mongoDBMap : mongoDB) {
            MongoClient mongoClient = null;
            try {
                // Concatenating with "" turns a missing map value into the text "null" instead of
                // throwing.
                String ip = mongoDBMap.get("ip") + "";
                String port = mongoDBMap.get("port") + "";
                String username = "admin";
                // On Windows hosts the fixed literal is used as the password; on other systems the
                // stored password value from the server entry is used.
                String password = SystemUtils.IS_OS_WINDOWS ? "admin" : mongoDBMap.get("password") + "";
                // 连接到 MongoDB
                mongoClient = MongodbUtil.getConn(
                        ip,
                        port,
                        username,
                        password
                );
                // 获取数据库
                MongoDatabase adminDb = mongoClient.getDatabase("admin");

                // 获取服务器状态指标
                Document serverStatus = adminDb.runCommand(new Document("serverStatus", 1));
                mongoDBData.setIp(ip);
                // 获取版本信息
                String version = (String) serverStatus.get("version");
                mongoDBData.setMongodbVersion(version);

                // 获取总运行时间（分钟）
                Double uptime = (Double) serverStatus.get("uptime");
                // serverStatus reports uptime in seconds; dividing by 60 to two decimals, rounding
                // half-up, gives minutes, so 3725 seconds becomes 62.08.
                mongoDBData.setUptime(new BigDecimal(uptime).divide(new BigDecimal(60), 2, BigDecimal.ROUND_HALF_UP).toString());

                Document memStats = (Document) serverStatus.get("mem");
                Integer resident = memStats.getInteger("resident");
                mongoDBData.setResident(resident);

                Integer virtual = memStats.getInteger("virtual");
                mongoDBData.setMongodbVirtual(virtual);

                Document connections = (Document) serverStatus.get("connections");
                Integer current = connections.getInteger("current");
                mongoDBData.setMongodbCurrent(current);

                Integer available = connections.getInteger("available");
                mongoDBData.setAvailable(available);

                Document globalLock = (Document) serverStatus.get("globalLock");
                Document locks = (Document) serverStatus.get("locks");
                Document databaseLocks = (Document) locks.get("Database");
                Document acquireWaitCount = (Document) databaseLocks.get("acquireWaitCount");

                // When the Database lock section has no acquireWaitCount, W is recorded as 0
                // instead of being left unset.
                if (acquireWaitCount != null) {
                    Long locksW = acquireWaitCount.getLong("W");
                    mongoDBData.setLocksW(locksW);
                } else {
                    mongoDBData.setLocksW(0l);
                }

                Document wiredTiger = (Document) serverStatus.get("wiredTiger");
                Document cache = (Document) wiredTiger.get("cache");
                // Reads the WiredTiger cache counter stored under the key "modified pages
                // evicted".
                Integer evicted = cache.getInteger("modified pages evicted");
                mongoDBData.setEvicted(evicted);

                // globalLock, read earlier, holds the queue of operations waiting for the lock;
                // total is their count.
                Document currentQueue = (Document) globalLock.get("currentQueue");
                Integer total = currentQueue.getInteger("total");
                mongoDBData.setCurrentQueueTotal(total);

                Document asserts = (Document) serverStatus.get("asserts");
                Integer regular = asserts.getInteger("regular");
                // The regular assert count is stored as text.
                mongoDBData.setRegular(regular+"");
                mongoDBDataMapper.insert(mongoDBData);
            } finally {
                if (mongoClient != null) {
                    mongoClient.close();
                }
            }
        }
    }
}
