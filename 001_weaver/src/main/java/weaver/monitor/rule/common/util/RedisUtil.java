/*
 * Keeps one shared RedisUtil that caches Jedis connection pools by host and port, checks whether a
 * Redis server can be reached, and appends monitoring text to daily log files. getCli_pool hands
 * out pooled connections, which callers return through closeJedis, and destroyRedis drops a cached
 * pool.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

public class RedisUtil {

    private RedisUtil() {
    }

    /**
     * Keyed by "host:port" only, so a later call with a different password for the same server
     * reuses the pool built with the first password.
     */
    Map<String, JedisPool> jedisCache = new HashMap<>();

    private static final Logger logger = Logger.getLogger(RedisUtil.class);

    private static class RedisUtilHolder {
        private final static RedisUtil redisUtil = new RedisUtil();
    }

    /**
     * The holder class is loaded only on the first call, so the single instance is created lazily,
     * and class initialization makes that creation happen only once.
     */
    public static RedisUtil getInstance() {
        return RedisUtil.RedisUtilHolder.redisUtil;
    }

    //建立连接
    public Jedis getCli_pool(String host, int port, String password) {

        try {
            //如果缓存中有
            String key = host + ":" + port;
            // A cached pool is returned without any check, so a pool for a server that has gone
            // down still comes back, and getResource fails when it tries to connect.
            JedisPool jedisPool = jedisCache.get(key);
            if (jedisPool != null) {
                return jedisPool.getResource();
            }

            //池化并放入缓存
            JedisPoolConfig config = new JedisPoolConfig();

            config.setMaxTotal(4);// 最大连接数
            config.setMaxIdle(2);// 设置最大空闲数

            // At most 4 connections and 2 idle ones per server, with a 100 ms connection and
            // socket timeout.
            jedisPool = new JedisPool(config, host, port, 100, password);

            // The pool is cached before its first getResource, so if that connection fails, the
            // method returns null but the pool stays cached for later calls.
            jedisCache.put(key, jedisPool);

            return jedisPool.getResource();
        } catch (Exception e) {
            logger.info("无效的Redis监控信息:" + host + ":" + port);
            return null;
        }
    }

    /**
     * 测试redis连通性
     *
     * @return int    1:成功      0:失败
     */
    public int testRedis(String host, int port, String password) {
        Jedis jedis = null;
        try {
            // Creating Jedis does not connect. auth (PING when no password is given: a Redis
            // without one refuses AUTH) opens the connection, so 1 means the server was reached
            // and authentication passed. finally closes the connection either way.
            jedis = new Jedis(host, port);
            if (password.isEmpty()) {
                jedis.ping();
            } else {
                jedis.auth(password);
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != jedis) {
                try {
                    jedis.close();
                } catch (Exception e) {
                    System.out.println("redis连接关闭失败");
                    e.printStackTrace();
                }
            }
        }
        // Reached after any exception, which is printed, including a null password, which throws
        // on isEmpty.
        return 0;
    }

    /**
     * 关闭RedisJedis连接
     */
    public void closeJedis(Jedis jedis) {
        // For a connection taken from a pool, close returns it to that pool instead of ending the
        // connection.
        jedis.close();
    }

    //销毁连接池
    public void destroyRedis(String host, int port) {
        String key = host + ":" + port;
        JedisPool jedisPool = jedisCache.get(key);
        if (jedisPool != null) {
            // Removed from the cache first, so the next getCli_pool for this host and port builds
            // a new pool.
            jedisCache.remove(key);
            jedisPool.destroy();
        }
    }

    String logPath = "";

    //日志文件名中的日期格式
    DateFormat FORMAT_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

    public void writeLog(String longName, String message) {

        // Logs live under the web application root in data/redisMonitor, which is created on first
        // use.
        File rediscLogPath = new File(RuntimeUtil.getWebAppRootPath(), "data" + File.separator + "redisMonitor");

        //判断路径是否存在
        File path = new File(rediscLogPath.getPath());
        if (!path.exists()) {
            path.mkdirs();
        }
        //创建对应的文件
        FileWriter fw = null;
        try {
            //已日期的形式创建文件
            File logFile = new File(path, longName + "_redisInfo_" + FORMAT_YYYYMMDD.format(new Date()) + ".log");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // Opened in append mode, and the message is written as given, with no newline or
            // timestamp added.
            fw = new FileWriter(logFile, true);
            fw.write(message);
            fw.flush();
            fw.close();
        } catch (IOException ioException) {
            System.out.println("关闭文件流出错！");
        } finally {
            try {
                if (null != fw) fw.close();
            } catch (Exception e) {
                System.out.println("关闭文件流出错！");
            }
        }
    }
}
