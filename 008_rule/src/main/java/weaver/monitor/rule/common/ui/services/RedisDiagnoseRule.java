package weaver.monitor.rule.common.ui.services;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.util.Slowlog;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.jmxConnPool.detail.util.RedisClientInfo;
import weaver.monitor.rule.common.jmxConnPool.detail.util.RedisClientInfo.RedisConfigBean;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * A rule of the rule host (rule-ui) that fills what RedisServiceV2 shows for each Redis registered
 * in redisSeting: redisslowlog gets the entries of its SLOWLOG not stored yet, and redisbigkeys is
 * replaced by its largest keys, the BIG_KEYS largest of each type in each database (redisId: the
 * database index; keySize: bytes of a string, elements of a list, set, sorted set or hash).
 */
public class RedisDiagnoseRule extends CronScheduleRuleTemplate {
    private static Logger logger = Logger.getLogger(RedisDiagnoseRule.class);

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static final int BIG_KEYS = 10;

    @Override
    public void process() {
        RedisClientInfo redisClientInfo = RedisClientInfo.getInstance();
        List<RedisConfigBean> redisConfigBeans = redisClientInfo.getRedisConfigBeans();
        if (redisConfigBeans == null) {
            return;
        }
        try {
            for (RedisConfigBean redisConfigBean : redisConfigBeans) {
                try {
                    saveSlowLog(redisConfigBean.getRedisName(), redisConfigBean.getJedis());
                    saveBigKeys(redisConfigBean.getRedisName(), redisConfigBean.getJedis());
                } catch (Exception e) {
                    logger.error("redis " + redisConfigBean.getRedisName() + " diagnose failed", e);
                }
            }
        } finally {
            redisClientInfo.closeResource();
        }
    }

    private void saveSlowLog(String redisName, Jedis jedis) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (Slowlog slowlog : jedis.slowlogGet(128)) {
            Integer stored = jdbcTemplate.queryForObject("select count(1) from redisslowlog where redisName=? and slowId=? and timestamp=?",
                    Integer.class, redisName, slowlog.getId(), slowlog.getTimeStamp());
            if (stored == 0) {
                jdbcTemplate.update("insert into redisslowlog(redisName,slowId,execution_time,args,timestamp,create_time) values (?,?,?,?,?,?)",
                        redisName, slowlog.getId(), slowlog.getExecutionTime(), String.join(" ", slowlog.getArgs()), slowlog.getTimeStamp(), now);
            }
        }
    }

    private void saveBigKeys(String redisName, Jedis jedis) {
        List<Object[]> rows = new ArrayList<>();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (String line : jedis.info("keyspace").split("\r\n")) {
            // keyspace lines read "db0:keys=12,expires=0,avg_ttl=0"
            if (!line.startsWith("db") || !line.contains(":")) {
                continue;
            }
            int db = Integer.parseInt(line.substring(2, line.indexOf(':')));
            jedis.select(db);
            Map<String, PriorityQueue<Object[]>> largest = new HashMap<>();
            ScanParams scanParams = new ScanParams().count(1000);
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> scanResult = jedis.scan(cursor, scanParams);
                cursor = scanResult.getStringCursor();
                for (String key : scanResult.getResult()) {
                    String type = jedis.type(key);
                    Long size = sizeOf(jedis, key, type);
                    if (size == null) {
                        continue;
                    }
                    PriorityQueue<Object[]> queue = largest.computeIfAbsent(type, t -> new PriorityQueue<>(Comparator.comparingLong(r -> (Long) r[4])));
                    queue.add(new Object[]{redisName, (long) db, key, type, size, now});
                    if (queue.size() > BIG_KEYS) {
                        queue.poll();
                    }
                }
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            largest.values().forEach(rows::addAll);
        }
        jedis.select(0);
        jdbcTemplate.update("delete from redisbigkeys where redisName=?", redisName);
        jdbcTemplate.batchUpdate("insert into redisbigkeys(redisName,redisId,rediskey,type,keySize,create_time) values (?,?,?,?,?,?)", rows);
    }

    private Long sizeOf(Jedis jedis, String key, String type) {
        switch (type) {
            case "string":
                return jedis.strlen(key);
            case "list":
                return jedis.llen(key);
            case "set":
                return jedis.scard(key);
            case "zset":
                return jedis.zcard(key);
            case "hash":
                return jedis.hlen(key);
            default:
                return null;
        }
    }
}
