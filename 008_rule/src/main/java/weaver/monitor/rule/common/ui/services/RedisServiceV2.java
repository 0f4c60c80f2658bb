/*
 * Backs a Redis monitoring UI with three jobs: paged queries over stored slow-log and big-key
 * records, a live status snapshot of every configured Redis node, and a bulk delete of cached
 * table entries. The two query methods build SQL with bound parameters and pass it to the shared
 * DAO, together with a row mapper that turns each row into a bean. getRedisConfig opens a
 * short-lived connection per node row, reads CONFIG and INFO values, and rolls them up into one
 * status label. delDbTableCache resolves a single Redis data source, then doScanDelDbTableCache
 * scans each node through cached connection fields that closeResource clears after every node.
 * That shared state is why the scan is synchronized on the singleton.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.bean.RedisBigKeysBean;
import weaver.monitor.rule.common.ui.bean.RedisSlowLogBean;
import weaver.monitor.rule.common.ui.dao.BaseDaoImpl;
import weaver.monitor.rule.common.ui.vo.PageList;
import weaver.monitor.rule.common.util.RedisUtil;
import weaver.monitor.util.SpringContextUtil;

public class RedisServiceV2 {
    //定义redis的状态值
    public static enum RedisStatus {
        /**
         * Each constant carries the Chinese label that getRedisConfig returns as the overall
         * situation.
         */
        NORMAL("正常"),
        MEM_HIGH_WARMING("内存过高"),
        CPU_HIGH_WARMING("CPU过高")//暂不使用
        ;

        private String status ;
        RedisStatus(String status){
            this.status = status ;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    private static Logger logger = Logger.getLogger(RedisServiceV2.class);
    private BaseDaoImpl baseDao = BaseDaoImpl.getInstance();
    /**
     * Looked up once when the class loads, so the Spring context must already be started before
     * RedisServiceV2 is first touched.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    //单例
    private RedisServiceV2() {}
    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading
     * guarantees that creation happens once even under concurrent callers.
     */
    private static class RedisServiceV2Holder{
        private static final RedisServiceV2 redisService = new RedisServiceV2();
    }

    public static RedisServiceV2 getInstance() {return RedisServiceV2.RedisServiceV2Holder.redisService;}


    /**
     * SimpleDateFormat is not thread-safe, so the slow-log row mapper locks on it for each format
     * call.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns null without querying when redisName is blank. All other filters are optional and
     * only narrow the result, and rows come back slowest first.
     */
    public PageList getSlowLog(String redisName, String startTime, String endTime, String executionTime, String args,int page, int pagerow) {
        StringBuilder sql = new StringBuilder("select * from redisslowlog where 1=1 ");
        List<Object> params = new ArrayList<>();

        if(StringUtils.isNotBlank(redisName)) {
            sql.append(" and redisName=?");
            params.add(redisName);
            if(StringUtils.isNotBlank(startTime)) {
                // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss and throws
                // IllegalArgumentException otherwise. The stored column is in epoch seconds, so
                // milliseconds are divided by 1000, and the number is written into the SQL rather
                // than bound.
                Long sTime = Timestamp.valueOf(startTime).getTime()/1000;
                sql.append(" and timestamp >= ").append(sTime);
            }
            if(StringUtils.isNotBlank(endTime)) {
                Long eTime = Timestamp.valueOf(endTime).getTime()/1000;
                sql.append(" and timestamp <= ").append(eTime);
            }
            if(StringUtils.isNotBlank(executionTime)) {
                // Lower bound on execution time: a value of 10000 keeps entries whose
                // execution_time is 10000 or more.
                sql.append(" and execution_time >= ?");
                params.add(executionTime);
            }
            if (StringUtils.isNotBlank(args)) {
                sql.append(" and args like ?");
                // Wrapped in % on both sides so any entry whose args contain the text matches.
                params.add("%" + args + "%");
            }
            sql.append(" order by execution_time desc");
        } else {
            logger.warn("redisName 未指定");
            return null;
        }
        logger.info("getSlowLog sql = {}, params = {}", sql.toString(), params.toString());

        return baseDao.queryByPageForMySQL(sql.toString(),(params==null||params.isEmpty())?null:params.toArray(),redisSlowLogBeanRowMapper,page,pagerow);
    }

    /**
     * Same shape as getSlowLog: a blank redisName returns null, key is a substring match, keySize
     * is a lower bound, and the largest keys come first.
     */
    public PageList getBigKeys(String redisName, String key, String keySize, int page, int pagerow) {
        StringBuilder sql = new StringBuilder("select * from redisbigkeys where 1=1 ");
        List<Object> params = new ArrayList<>();

        if(StringUtils.isNotBlank(redisName)) {
            sql.append(" and redisName=?");
            params.add(redisName);
            if(StringUtils.isNotBlank(key)) {
                sql.append(" and rediskey like ?");
                params.add("%" + key + "%");
            }
            if(StringUtils.isNotBlank(keySize)) {
                sql.append(" and keySize >=?");
                params.add(keySize);
            }
            sql.append(" order by keySize desc") ;
        } else {
            logger.warn("redisName 未指定");
            return null;
        }

        logger.info("getBigKeys sql = {}, params = {}", sql.toString(), params.toString());

        return baseDao.queryByPageForMySQL(sql.toString(),(params==null||params.isEmpty())?null:params.toArray(),redisBigKeysBeanRowMapper,page,pagerow);
    }

    /**
     * Reads columns by position 1 to 7, so it depends on the column order of select *. Any read
     * error is logged and yields a null element instead of failing the page.
     */
    private RowMapper<RedisBigKeysBean> redisBigKeysBeanRowMapper = (rs, i) -> {
        try {
            RedisBigKeysBean e = new RedisBigKeysBean();
            e.setId(rs.getLong(1));
            e.setRedisName(rs.getString(2));
            e.setRedisId(rs.getLong(3));
            e.setRediskey(rs.getString(4));
            e.setType(rs.getString(5));
            e.setKeySize(String.valueOf(rs.getLong(6)));
            e.setCreateTime(rs.getString(7));

            return e;
        } catch (Exception e) {
            logger.warn("RedisBigKeysBean row mapper error, {}", e.getMessage());
            return null;
        }
    };

    private RowMapper<RedisSlowLogBean> redisSlowLogBeanRowMapper = (rs, i) -> {
        try {
            RedisSlowLogBean e = new RedisSlowLogBean();
            e.setId(rs.getLong(1));
            e.setRedisName(rs.getString(2));
            e.setSlowId(rs.getLong(3));
            e.setExecutionTime(rs.getLong(4));
            e.setArgs(rs.getString(5));
            synchronized (simpleDateFormat) {
                // The stored value is in seconds, so it is scaled to milliseconds before
                // formatting; 1700 seconds becomes 1700000 ms.
                e.setTimestamp(simpleDateFormat.format(rs.getLong(6)*1000));
            }
            e.setCreateTime(rs.getString(7));

            return e;
        } catch (Exception e) {
            logger.warn("RedisSlowLogBean row mapper error, {}", e.getMessage());
            return null;
        }
    };

    /**
     * Returns null when redisSeting has no rows or when any single node fails, so one unreachable
     * node hides the status of all the others. situation starts as normal and only ever moves to
     * the memory warning, so one node above 90% marks the whole result.
     */
    public Object getRedisConfig(Map<String, Object> requestBody) {
        Map<String,Object> result = new HashMap<>();
        Jedis jedis = null;
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from redisSeting ");
        if(list.size() == 0){
            return null;
        }
        result.put("nodeCount",list.size());
        String situation = RedisStatus.NORMAL.getStatus();
        List<Map<String,Object>> redisNodes = new ArrayList<>();

        boolean isNull ;
        for(Map<String,Object> map : list){
            try {
                Map<String,Object> redisNode = new HashMap<>();
                // The id column must come back as a String; any other type throws
                // ClassCastException here, and the method returns null.
                String id = (String) map.get("id");
                String ip = map.get("ip") + "";
                String portStr = map.get("port") + "";
                int port = Integer.parseInt(portStr);
                String paw = map.get("paw") == null ? "" : map.get("paw") + "";
                String name = map.get("redisname") + "";
                redisNode.put("redisId", String.valueOf(id));
                redisNode.put("address", ip.concat(":").concat(portStr));
                redisNode.put("redisName", name);
                redisNode.put("nodeName", name);
                // Connect and read timeouts of 3000 ms keep one slow node from stalling the whole
                // snapshot.
                jedis = new Jedis(ip, port,3000,3000);
                // A Redis without a password refuses AUTH, so it is sent only when one is set.
                if (!paw.isEmpty()) {
                    jedis.auth(paw);
                }
                // CONFIG GET returns a name and value pair, so index 1 is the value; the unit text
                // is appended for display.
                redisNode.put("slowlog-log-slower-than", jedis.configGet("slowlog-log-slower-than").get(1).concat("微秒"));
                redisNode.put("slowlog-max-len", jedis.configGet("slowlog-max-len").get(1).concat("条"));
                // INFO output has one field:value per CRLF-separated line; section headers and
                // blank lines match none of the prefixes below.
                String[] strs = jedis.info().split("\r\n");
                String maxmemory = "0" ;
                String used_memory = "0" ;

                for(String s1 : strs){
                    // Once all five keys have been put, isNull turns true and later lines are
                    // ignored. The raw maxmemory and used_memory strings are kept in locals for
                    // the ratio below.
                    if(redisNode.containsKey("maxmemory")&&redisNode.containsKey("maxmemory_policy")
                            &&redisNode.containsKey("redis_mode")&&redisNode.containsKey("used_memory")
                            &&redisNode.containsKey("used_memory_rss_human")){
                        isNull = true;
                    }else {
                        isNull = false;
                    }

                    // Each prefix includes the colon, so maxmemory: does not match
                    // maxmemory_human: or maxmemory_policy:, and used_memory: does not match
                    // used_memory_rss:.
                    if(s1.indexOf("maxmemory:") == 0 && !isNull){
                        maxmemory = s1.contains(":") ? s1.split(":")[1] : ""; //byte的值
                    }
                    if(s1.indexOf("used_memory_rss_human:") == 0 && !isNull){
                        // The node's maxmemory entry is filled from the used_memory_rss_human
                        // line, while the byte count read from the maxmemory line stays in the
                        // local variable.
                        redisNode.put("maxmemory", (s1.contains(":") ? s1.split(":")[1] : ""));
                    }
                    if(s1.indexOf("maxmemory_policy:") == 0 && !isNull){
                        String maxmemory_policy = s1.contains(":") ? s1.split(":")[1] : "" ;
                        redisNode.put("maxmemory_policy" , maxmemory_policy);
                    }
                    if(s1.indexOf("redis_mode:") == 0 && !isNull){
                        String redis_mode = s1.contains(":") ? s1.split(":")[1] : "" ;
                        redisNode.put("redis_mode" , redis_mode);
                    }
                    if(s1.indexOf("used_memory:") == 0 && !isNull){
                        used_memory = s1.contains(":") ? s1.split(":")[1] : "" ;
                        redisNode.put("used_memory",used_memory);
                    }
                }
                //maxmemory 为 0 表示未设置上限；否则判断内存使用率是否过高
                if(!"0".equals(maxmemory)){
                    // Both values are bytes from INFO. For used_memory 950 and maxmemory 1000 the
                    // ratio is 0.95, above 0.9, so situation becomes the memory warning.
                    Double memPercent = Double.valueOf(used_memory)/Double.valueOf(maxmemory);
                    redisNode.put("memPercent",memPercent);
                    if(memPercent > 0.9 ){
                        situation = RedisStatus.MEM_HIGH_WARMING.getStatus();
                    }
                    logger.info("getRedisConfig maxmemory = {} used_memory = {} used_memory/maxmemory = {}",maxmemory,used_memory,memPercent );
                }
                redisNodes.add(redisNode);
            } catch (Exception e) {
                logger.error("getRedisConfig error ",e);
                // Returning from inside the loop still runs finally, so the failing node's
                // connection is closed.
                return null ;
            }finally {
                if(jedis != null){
                    RedisUtil.getInstance().closeJedis(jedis);
                }
            }
        }
        result.put("redisNodes",redisNodes);
        result.put("situation",situation);
        return result ;
    }

    /**
     * Expects exactly one live redis row in around_server; zero or several rows give code 500
     * without touching Redis. The ip field may hold comma-separated hosts that all share the one
     * port.
     */
    public Object delDbTableCache() {
        Map<String, String> result = new HashMap<>();
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from around_server where type = 'redis' and deleted = 0 ");

        if(null == list || list.size() != 1) {
            result.put("code", "500");
            result.put("msg", "failed, redis 数据源信息异常,请联系管理员");

            return result;
        }

        try {
            Map<String, Object> redisSource = list.get(0);
            String ip = (String) redisSource.get("ip");
            int port = Integer.parseInt(redisSource.get("port") + "");
            String password = (String)redisSource.get("password");
            String[] redisNode = ip.split(",");
            Set<HostAndPort> nodeSets = new HashSet<>();

            // One host is treated as standalone and three or more as a cluster. Exactly two hosts
            // match neither branch, so nothing is scanned and code 200 is still returned.
            if (redisNode.length == 1) {
                nodeSets.add(new HostAndPort(ip, port));
                doScanDelDbTableCache(nodeSets, password);
            } else if (redisNode.length >= 3) {
                for (String node : redisNode) {
                    nodeSets.add(new HostAndPort(node, port));
                }
                doScanDelDbTableCache(nodeSets, password);
            }
        } catch (Exception e) {
            // Any failure in parsing the port, connecting or scanning is reported as code 500 with
            // the exception message.
            result.put("code", "500");
            result.put("msg", "failed, 执行异常," + e.getMessage());
            logger.error("delDbTableCache Error" , e);
            return result;
        }
        result.put("code", "200");
        result.put("msg", "删除成功");
        return result;
    }

    /**
     * Cached cluster client, built on first use by getCurrentClusterResource and dropped by
     * closeResource.
     */
    private JedisCluster currentClusterResource;

    private Jedis currentResource;
    /**
     * Reuses the cached connection while it answers PING. Otherwise it opens a new one with
     * default timeouts and authenticates only when a password is given.
     */
    private Jedis getCurrentResource(String ip, int port, String password) {
        if (null != currentResource && "PONG".equals(currentResource.ping())) {
            return currentResource;
        }
        currentResource = new Jedis(ip, port);
        if (StringUtils.isNotEmpty(password)) {
            currentResource.auth(password);
        }
        return currentResource;
    }

    private JedisCluster getCurrentClusterResource(Set<HostAndPort> nodes, String password) {
        if (null != currentClusterResource) {
            return currentClusterResource;
        }

        // A pool of at most two connections per node, with no idle minimum, keeps the cleanup
        // client light.
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxTotal(2);
        poolConfig.setMinIdle(0);

        // Connection and socket timeouts are 10000 ms, with up to 3 attempts per command. The
        // cluster client discovers the slot layout from the given seed nodes.
        currentClusterResource = new JedisCluster(nodes,10000,10000,3, password, poolConfig);
        return currentClusterResource;
    }

    /**
     * Both fields are set to null after closing so the next getter call builds a fresh client. If
     * the cluster close throws, that field keeps its old value.
     */
    private void closeResource() {
        if (null != currentResource) {
            currentResource.close();
            currentResource = null;
        }

        if (null != currentClusterResource) {
            try {
                currentClusterResource.close();
                currentClusterResource = null;
            } catch (IOException e) {
                logger.error("closeResource error", e);
            }
        }
    }

    /**
     * Synchronized because the connection fields are shared on the singleton and closed after
     * every node. SCAN walks only one node's keyspace, so in cluster mode each node is scanned in
     * turn over its own direct connection.
     */
    private synchronized void doScanDelDbTableCache(Set<HostAndPort> nodes, String password) {
        if (null == nodes || nodes.isEmpty()) {
            return;
        }

        for (HostAndPort hostAndPort : nodes) {
            String cursor = ScanParams.SCAN_POINTER_START;
            // Only keys matching this pattern are examined. Count 1000 is a hint for keys per SCAN
            // step, not a limit.
            String key = "TableAndCachesKey*";
            ScanParams scanParams = new ScanParams();
            scanParams.match(key);
            scanParams.count(1000);
            String ip = hostAndPort.getHost();
            int port = hostAndPort.getPort();
            // Opens or checks the connection before the loop; later calls return the same object
            // while it answers PING.
            getCurrentResource(ip, port, password);
            try {
                do {
                    long t1 = System.currentTimeMillis();
                    ScanResult<String> scanResult;
                    List<String> currentScanResult = null;

                    // The returned cursor feeds the next step. The loop ends when Redis returns
                    // cursor 0, which covers the whole keyspace even when a step returns no keys.
                    scanResult = getCurrentResource(ip, port, password).scan(cursor, scanParams);
                    cursor = scanResult.getStringCursor();
                    currentScanResult = scanResult.getResult();

                    for (String redisKey : currentScanResult) {
                        String redisKeyType = getCurrentResource(ip, port, password).type(redisKey);

                        // Only zset keys are processed. Their members are key names to delete, and
                        // the zset itself is left in place.
                        if ("zset".equals(redisKeyType)) {
                            int size = 5000;
                            long exeTime;
                            long yu;
                            long length = getCurrentResource(ip, port, password).zcard(redisKey);
                            // Ceiling division into batches of 5000: a zset of 12000 members gives
                            // 2 with remainder 2000, so 3 batches.
                            exeTime = length / size;
                            yu = length % size;
                            if (yu != 0) {
                                exeTime = exeTime + 1;
                            }
                            for (int i = 0; i < exeTime; i++) {
                                Set<String> resList;
                                long start = i * size;
                                // ZRANGE is inclusive at both ends, so batch i covers ranks i*5000
                                // through i*5000+4999; a final short batch simply returns fewer
                                // members.
                                long end = start + (size - 1);
                                resList = getCurrentResource(ip, port, password).zrange(redisKey, start, end);
                                for (String res : resList) {
                                    if (nodes.size() >= 3) {
                                        // In cluster mode the member key may live on another node,
                                        // so the cluster client routes the DEL to the node that
                                        // owns it.
                                        getCurrentClusterResource(nodes, password).del(res);
                                    } else {
                                        getCurrentResource(ip, port, password).del(res);
                                    }
                                }
                            }
                        }
                    }
                    long t2 = System.currentTimeMillis();
                    logger.info("获取{}条数据，耗时: {}毫秒,cursor:{}", currentScanResult.size(), t2 - t1, cursor);
                } while (!"0".equals(cursor));

                if (nodes.size() >= 3) {
                    // Published after each node's scan finishes, telling subscribers to reload
                    // every cache type; with a cluster this happens once per node.
                    getCurrentClusterResource(nodes, password).publish("eteams-cache-channel", "{\"type\":\"allCacheType\"}");
                } else {
                    getCurrentResource(ip, port, password).publish("eteams-cache-channel", "{\"type\":\"allCacheType\"}");
                }
            } finally {
                // Closes both clients after each node, so the next node gets its own connection
                // rather than reusing the previous host's.
                closeResource();
            }
        }
    }
}
