package weaver.monitor.rule.common.ui.services.secondev.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import weaver.monitor.rule.common.ui.services.secondev.entity.RedisConfig;

/**
 * Redis 连接池工具类
 * 支持单机 Redis 和 Redis 集群两种模式，常用值操作 API
 * 构造时按默认 RedisConfig 自动初始化
 */
public class SecRedisUtil {

    // 单机连接池
    private JedisPool jedisPool = null;

    // Redis 集群操作对象
    private JedisCluster jedisCluster = null;

    // 标记是否为集群模式
    private boolean isCluster;

    /**
     * 构造方法，使用默认配置初始化
     */
    public SecRedisUtil() {
        // Field initializers have just left both clients null, so a new instance always runs init
        // with a fresh default RedisConfig.
        if (jedisPool == null && jedisCluster == null) {
            RedisConfig redisConfig = new RedisConfig();
            init(redisConfig);
        }
    }

    /**
     * 初始化 Redis 配置
     * 根据配置初始化单机连接池或集群操作对象
     *
     * @param config Redis 配置对象，不能为 null
     */
    public void init(RedisConfig config) {

        // Every operation below branches on this flag, so it decides which of the two clients has
        // to exist.
        this.isCluster = config.isCluster();

        // The same pool limits serve both modes; in cluster mode they apply to the connection pool
        // kept for each node. maxWaitMillis is how long a borrow blocks once maxTotal connections
        // are out.
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(config.getMaxTotal());
        poolConfig.setMaxIdle(config.getMaxIdle());
        poolConfig.setMinIdle(config.getMinIdle());
        poolConfig.setMaxWaitMillis(config.getMaxWaitMillis());
        poolConfig.setTestOnBorrow(config.isTestOnBorrow());

        // An existing client of the selected mode is closed and rebuilt with the given settings.
        if (isCluster) {
            // 初始化 Redis 集群并创建 JedisCluster 实例
            if (jedisCluster != null) {
                try {
                    jedisCluster.close();
                } catch (Exception ignored) {
                    // 忽略异常，确保重新初始化继续进行
                }
                jedisCluster = null;
            }
            if (jedisCluster == null) {
                Set<HostAndPort> nodes = new HashSet<>();
                String[] nodeArray = config.getClusterNodes().split(",");
                for (String node : nodeArray) {
                    String[] hostPort = node.split(":");
                    nodes.add(new HostAndPort(hostPort[0].trim(), Integer.parseInt(hostPort[1].trim())));
                }

                // A null or empty password means connecting without AUTH.
                if (config.getPassword() != null && !config.getPassword().isEmpty()) {
                    // The timeout serves as both connect and socket timeout. 5 caps the attempts
                    // per command across redirects.
                    jedisCluster = new JedisCluster(nodes, config.getTimeout(), config.getTimeout(), 5, config.getPassword(), poolConfig);
                } else {
                    jedisCluster = new JedisCluster(nodes, config.getTimeout(), poolConfig);
                }
            }
        } else {
            // 单机模式，创建 JedisPool 实例
            if (jedisPool != null) {
                jedisPool.close();
                jedisPool = null;
            }
            if (jedisPool == null) {
                // The database index applies only in standalone mode; the cluster branch never
                // uses it.
                if (config.getPassword() != null && !config.getPassword().isEmpty()) {
                    jedisPool = new JedisPool(poolConfig, config.getHost(), config.getPort(),
                            config.getTimeout(), config.getPassword(), config.getDatabase());
                } else {
                    // Passing null as the password makes the pool connect without AUTH.
                    jedisPool = new JedisPool(poolConfig, config.getHost(), config.getPort(),
                            config.getTimeout(), null, config.getDatabase());
                }
            }
        }
    }

    /**
     * 获取 Jedis 实例（仅单机模式）
     *
     * @return Jedis 实例
     * @throws UnsupportedOperationException 当为集群模式时抛出
     */
    private Jedis getJedis() {
        // Cluster mode never builds the standalone pool, so this guard stops a borrow from it.
        if (isCluster) {
            throw new UnsupportedOperationException("当前为集群模式，不能获取单机Jedis实例");
        }
        // Each borrowed connection must go back through closeJedis in a finally block. With
        // maxTotal connections out, this call blocks up to maxWaitMillis and then throws.
        return jedisPool.getResource();
    }

    /**
     * 关闭 Jedis 连接，将连接返回连接池
     *
     * @param jedis 要关闭的 Jedis 实例
     */
    private void closeJedis(Jedis jedis) {
        // close() on a pooled Jedis returns it to the pool. Null is skipped, so callers need no
        // extra check.
        if (jedis != null) {
            jedis.close();
        }
    }

    /**
     * 设置字符串值
     *
     * @param key   键
     * @param value 值
     * @return 操作结果
     */
    public String set(String key, String value) {
        if (isCluster) {
            return jedisCluster.set(key, value);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.set(key, value);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 设置字符串值并指定过期时间
     *
     * @param key        键
     * @param seconds    过期时间（秒）
     * @param value      值
     * @return 操作结果
     */
    public String setex(String key, int seconds, String value) {
        if (isCluster) {
            return jedisCluster.setex(key, seconds, value);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.setex(key, seconds, value);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 将List序列化为字节数组
     */
    private <T> byte[] serializeList(List<T> list) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            // This is standard Java serialization: the list and every element must be
            // Serializable, or writeObject throws NotSerializableException.
            oos.writeObject(list);
            // ObjectOutputStream buffers its output, so flushing before toByteArray makes the
            // array hold the whole stream.
            oos.flush();
            return bos.toByteArray();
        }
    }

    /**
     * 获取字符串值
     *
     * @param key 键
     * @return 值
     */
    public String get(String key) {
        if (isCluster) {
            return jedisCluster.get(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.get(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * Redis常用值操作API
     */

    /**
     * 设置键值对(如果键不存在)
     * 命令: SETNX key value
     * 
     * @param key 键
     * @param value 值
     * @return 1表示设置成功，0表示键已存在
     */
    public Long setnx(String key, String value) {
        if (isCluster) {
            return jedisCluster.setnx(key, value);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.setnx(key, value);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 删除键
     * 命令: DEL key [key ...]
     * 
     * @param keys 要删除的键
     * @return 被删除的键的数量
     */
    public Long del(String... keys) {
        if (isCluster) {
            // Redis Cluster rejects a multi-key DEL whose keys map to different hash slots.
            return jedisCluster.del(keys);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.del(keys);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 判断键是否存在
     * 命令: EXISTS key
     * 
     * @param key 键
     * @return 是否存在
     */
    public Boolean exists(String key) {
        if (isCluster) {
            return jedisCluster.exists(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.exists(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 设置键的过期时间
     * 命令: EXPIRE key seconds
     * 
     * @param key 键
     * @param seconds 过期时间(秒)
     * @return 是否设置成功
     */
    public Long expire(String key, int seconds) {
        if (isCluster) {
            // Returns 1 when the expiry was set and 0 when the key does not exist.
            return jedisCluster.expire(key, seconds);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.expire(key, seconds);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 获取键的剩余生存时间
     * 命令: TTL key
     * 
     * @param key 键
     * @return 剩余生存时间(秒)，-1表示永不过期，-2表示键不存在
     */
    public Long ttl(String key) {
        if (isCluster) {
            return jedisCluster.ttl(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.ttl(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 哈希表操作API
     */

    /**
     * 设置哈希表字段的值
     * 命令: HSET key field value
     * 
     * @param key 键
     * @param field 字段
     * @param value 值
     * @return 1表示新增字段，0表示更新已有字段
     */
    public Long hset(String key, String field, String value) {
        if (isCluster) {
            return jedisCluster.hset(key, field, value);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.hset(key, field, value);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 获取哈希表字段的值
     * 命令: HGET key field
     * 
     * @param key 键
     * @param field 字段
     * @return 字段的值
     */
    public String hget(String key, String field) {
        if (isCluster) {
            return jedisCluster.hget(key, field);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.hget(key, field);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 获取哈希表所有字段和值
     * 命令: HGETALL key
     * 
     * @param key 键
     * @return 字段和值的Map
     */
    public Map<String, String> hgetAll(String key) {
        if (isCluster) {
            return jedisCluster.hgetAll(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.hgetAll(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 删除哈希表字段
     * 命令: HDEL key field [field ...]
     * 
     * @param key 键
     * @param fields 字段
     * @return 被删除的字段数量
     */
    public Long hdel(String key, String... fields) {
        if (isCluster) {
            return jedisCluster.hdel(key, fields);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.hdel(key, fields);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 列表操作API
     */

    /**
     * 将一个或多个值插入到列表头部
     * 命令: LPUSH key value [value ...]
     * 
     * @param key 键
     * @param values 值
     * @return 列表长度
     */
    public Long lpush(String key, String... values) {
        if (isCluster) {
            return jedisCluster.lpush(key, values);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lpush(key, values);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 将一个或多个值插入到列表尾部
     * 命令: RPUSH key value [value ...]
     * 
     * @param key 键
     * @param values 值
     * @return 列表长度
     */
    public Long rpush(String key, String... values) {
        if (isCluster) {
            return jedisCluster.rpush(key, values);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.rpush(key, values);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 移除并返回列表头部的第一个元素
     * 命令: LPOP key
     * 
     * @param key 键
     * @return 头部元素
     */
    public String lpop(String key) {
        if (isCluster) {
            return jedisCluster.lpop(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lpop(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 移除并返回列表尾部的第一个元素
     * 命令: RPOP key
     * 
     * @param key 键
     * @return 尾部元素
     */
    public String rpop(String key) {
        if (isCluster) {
            return jedisCluster.rpop(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.rpop(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 获取列表指定范围内的元素
     * 命令: LRANGE key start stop
     * 
     * @param key 键
     * @param start 开始索引
     * @param end 结束索引
     * @return 列表元素
     */
    public List<String> lrange(String key, long start, long end) {
        if (isCluster) {
            return jedisCluster.lrange(key, start, end);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lrange(key, start, end);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 集合操作API
     */

    /**
     * 向集合添加一个或多个成员
     * 命令: SADD key member [member ...]
     * 
     * @param key 键
     * @param members 成员
     * @return 成功添加的成员数量
     */
    public Long sadd(String key, String... members) {
        if (isCluster) {
            return jedisCluster.sadd(key, members);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.sadd(key, members);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 获取集合的所有成员
     * 命令: SMEMBERS key
     * 
     * @param key 键
     * @return 成员集合
     */
    public Set<String> smembers(String key) {
        if (isCluster) {
            return jedisCluster.smembers(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.smembers(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 判断成员元素是否是集合的成员
     * 命令: SISMEMBER key member
     * 
     * @param key 键
     * @param member 成员
     * @return 是否是成员
     */
    public Boolean sismember(String key, String member) {
        if (isCluster) {
            return jedisCluster.sismember(key, member);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.sismember(key, member);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 分布式锁操作API
     */

    /**
     * 获取分布式锁
     * 使用SET NX PX实现
     * 
     * @param key 锁的键
     * @param value 锁的值
     * @param expireTime 过期时间
     * @param timeUnit 时间单位
     * @return 是否获取锁成功
     */
    public boolean tryLock(String key, String value, long expireTime, TimeUnit timeUnit) {
        // The expiry is passed in milliseconds, so sub-second values keep their length.
        long millis = timeUnit.toMillis(expireTime);
        // SET with NX and PX creates the key and its expiry in one atomic command, so a lock that
        // is already held keeps its own TTL.
        String lockScript = "return redis.call('set', KEYS[1], ARGV[1], 'NX', 'PX', ARGV[2])";
        if (isCluster) {
            Object result = jedisCluster.eval(lockScript, Collections.singletonList(key),
                Arrays.asList(value, String.valueOf(millis)));
            return "OK".equals(result);
        } else {
            Jedis jedis = getJedis();
            try {
                Object result = jedis.eval(lockScript, Collections.singletonList(key),
                    Arrays.asList(value, String.valueOf(millis)));
                return "OK".equals(result);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 释放分布式锁（集群模式使用Lua脚本保证原子性）
     * 
     * @param key 锁的键
     * @param value 锁的值
     * @return 是否释放成功
     */
    public boolean releaseLock(String key, String value) {
        if (isCluster) {
            // 集群模式使用 Lua 脚本，仅当值匹配时删除
            String luaScript = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            try {
                Object result = jedisCluster.eval(luaScript, Collections.singletonList(key), 
                    Collections.singletonList(value));
                // The script returns the DEL count as a Long, so 1 means deleted. 0 means the key
                // was missing or held another value.
                return result != null && result.equals(1L);
            } catch (Exception e) {
                // 脚本执行失败视为释放失败
                return false;
            }
        } else {
            Jedis jedis = getJedis();
            try {
                // 使用 Lua 脚本，仅当值匹配时原子删除
                String luaScript = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
                // value must not be null. An absent key or another value gives 0, which gives false.
                Object result = jedis.eval(luaScript, Collections.singletonList(key),
                    Collections.singletonList(value));
                return result != null && result.equals(1L);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 将List序列化后存储到Redis（使用单机连接池）
     * 
     * @param key 键
     * @param list 列表数据
     * @return 是否存储成功
     */
    public <T> boolean putList(String key, List<T> list) {
        // A timeout of 0 with no unit stores the bytes with no expiry.
        return putList(key, list, 0, null); // 默认永不过期
    }

    public <T> boolean putList(String key, List<T> list, long timeout, TimeUnit unit) {
        // Borrows from jedisPool directly, so this works only in standalone mode. In cluster mode
        // the pool was never created; the exception is caught below and false is returned.
        // Try-with-resources returns the connection to the pool.
        try (Jedis jedis = jedisPool.getResource()) {
            // 序列化List
            byte[] serializedData = serializeList(list);

            // 存储到Redis
            if (timeout > 0 && unit != null) {
                // 设置过期时间
                int seconds = (int) unit.toSeconds(timeout);
                // key.getBytes() uses the platform default charset. A timeout under one second
                // truncates to 0, which Redis rejects for SETEX, so the call returns false. The
                // stored value is serialized Java bytes, so get(String) does not turn it back into
                // the list.
                jedis.setex(key.getBytes(), seconds, serializedData);
            } else {
                // 永不过期
                jedis.set(key.getBytes(), serializedData);
            }

            return true;
        } catch (Exception e) {
            // Failures surface only on stderr and as a false result; nothing is rethrown.
            System.err.println("Redis putList error: " + e.getMessage());
            return false;
        }
    }

    /**
     * List数据结构操作方法
     */

    /**
     * 批量设置列表
     * 先删除已存在的键，再使用RPUSH命令批量添加列表元素
     * 
     * @param key 键
     * @param list 列表数据
     * @return 操作结果
     */
    public String setList(String key, List<String> list) {
        // DEL and RPUSH are separate commands, so a reader in between can see the key missing. A
        // null or empty list leaves the key deleted, since Redis keeps no empty lists. The result
        // is always "OK", whatever RPUSH returns.
        if (isCluster) {
            // 先删除已存在的键
            jedisCluster.del(key);
            // 使用RPUSH批量添加列表元素
            if (list != null && !list.isEmpty()) {
                jedisCluster.rpush(key, list.toArray(new String[0]));
            }
            return "OK";
        } else {
            Jedis jedis = getJedis();
            try {
                // 先删除已存在的键
                jedis.del(key);
                // 使用RPUSH批量添加列表元素
                if (list != null && !list.isEmpty()) {
                    jedis.rpush(key, list.toArray(new String[0]));
                }
                return "OK";
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 批量设置列表并指定过期时间
     * 
     * @param key 键
     * @param list 列表数据
     * @param seconds 过期时间（秒）
     * @return 操作结果
     */
    public String setListWithExpire(String key, List<String> list, int seconds) {
        String result = setList(key, list);
        // setList always returns "OK", so EXPIRE always runs. For a null or empty list the key is
        // already gone and EXPIRE changes nothing.
        if ("OK".equals(result)) {
            expire(key, seconds);
        }
        return result;
    }

    /**
     * 获取列表数据
     * 
     * @param key 键
     * @return 列表数据
     */
    public List<String> getList(String key) {
        // 0 to -1 covers the whole list. A missing key gives an empty list.
        return lrange(key, 0, -1);
    }

    /**
     * 获取列表指定范围的数据
     * 
     * @param key 键
     * @param start 开始索引
     * @param end 结束索引
     * @return 列表数据
     */
    public List<String> getListRange(String key, long start, long end) {
        return lrange(key, start, end);
    }

    /**
     * 向现有列表添加元素（右侧）
     * 
     * @param key 键
     * @param values 要添加的值
     * @return 操作结果
     */
    public Long addToList(String key, String... values) {
        if (isCluster) {
            return jedisCluster.rpush(key, values);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.rpush(key, values);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 向现有列表添加元素（左侧）
     * 
     * @param key 键
     * @param values 要添加的值
     * @return 操作结果
     */
    public Long addToFront(String key, String... values) {
        if (isCluster) {
            return jedisCluster.lpush(key, values);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lpush(key, values);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 从列表右侧移除元素
     * 
     * @param key 键
     * @return 移除的元素
     */
    public String popFromList(String key) {
        if (isCluster) {
            return jedisCluster.rpop(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.rpop(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 从列表左侧移除元素
     * 
     * @param key 键
     * @return 移除的元素
     */
    public String popFromFront(String key) {
        if (isCluster) {
            return jedisCluster.lpop(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lpop(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 获取列表长度
     * 
     * @param key 键
     * @return 列表长度
     */
    public Long getListLength(String key) {
        if (isCluster) {
            return jedisCluster.llen(key);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.llen(key);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 获取列表指定索引的元素
     * 
     * @param key 键
     * @param index 索引位置
     * @return 指定索引的元素
     */
    public String getListItem(String key, long index) {
        if (isCluster) {
            return jedisCluster.lindex(key, index);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lindex(key, index);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 设置列表指定索引的元素
     * 
     * @param key 键
     * @param index 索引位置
     * @param value 新值
     * @return 操作结果
     */
    public String setListItem(String key, long index, String value) {
        if (isCluster) {
            return jedisCluster.lset(key, index, value);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lset(key, index, value);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 从列表中移除指定元素
     * 
     * @param key 键
     * @param value 要移除的元素
     * @return 移除的元素个数
     */
    public Long removeFromList(String key, String value) {
        if (isCluster) {
            // A count of 0 removes every occurrence of value.
            return jedisCluster.lrem(key, 0, value);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lrem(key, 0, value);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 从列表中移除指定数量的指定元素
     * 
     * @param key 键
     * @param count 移除数量（0表示移除所有）
     * @param value 要移除的元素
     * @return 移除的元素个数
     */
    public Long removeFromList(String key, long count, String value) {
        if (isCluster) {
            // A positive count removes from the head, a negative count from the tail, and 0
            // removes all matches. For example, [a,b,a,a] with count -2 and value a leaves [a,b].
            return jedisCluster.lrem(key, count, value);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.lrem(key, count, value);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 修剪列表，保留指定范围的元素
     * 
     * @param key 键
     * @param start 开始索引
     * @param end 结束索引
     * @return 操作结果
     */
    public String trimList(String key, long start, long end) {
        if (isCluster) {
            // Both indexes are inclusive and may be negative counted from the tail. For example, 0
            // and 99 keeps the first 100 elements.
            return jedisCluster.ltrim(key, start, end);
        } else {
            Jedis jedis = getJedis();
            try {
                return jedis.ltrim(key, start, end);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 批量设置多个列表
     * 
     * @param keyValueMap 键值对Map
     * @return 操作结果Map
     */
    public Map<String, String> batchSetList(Map<String, List<String>> keyValueMap) {
        // Keys are rewritten one after another with no atomicity across them. An exception stops
        // the loop and propagates, leaving earlier keys already rewritten.
        Map<String, String> results = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : keyValueMap.entrySet()) {
            results.put(entry.getKey(), setList(entry.getKey(), entry.getValue()));
        }
        return results;
    }

    /**
     * 批量获取多个列表
     * 
     * @param keys 键列表
     * @return 结果Map
     */
    public Map<String, List<String>> batchGetList(List<String> keys) {
        Map<String, List<String>> results = new HashMap<>();
        // A repeated key is read again and still keeps a single map entry.
        for (String key : keys) {
            results.put(key, getList(key));
        }
        return results;
    }

    /**
     * 特定格式列表存储方法
     * 在Redis中存储特定格式的数据（第一列固定为"java.util.ArrayList"，后续列为实际数据）
     * 
     * @param key 键
     * @param dataList 数据列表
     * @return 操作结果
     */
    public String setSpecialFormatList(String key, List<String> dataList) {
        // Element 0 is always the literal "java.util.ArrayList", so the stored length is
        // dataList.size() + 1 and data starts at index 1. For example, ["x","y"] is stored as
        // ["java.util.ArrayList","x","y"]. A null or empty dataList still leaves that one-element
        // list.
        if (isCluster) {
            // 先删除已存在的键
            jedisCluster.del(key);
            // 按特定格式存储数据
            jedisCluster.rpush(key, "java.util.ArrayList");
            if (dataList != null && !dataList.isEmpty()) {
                jedisCluster.rpush(key, dataList.toArray(new String[0]));
            }
            return "OK";
        } else {
            Jedis jedis = getJedis();
            try {
                // 先删除已存在的键
                jedis.del(key);
                // 按特定格式存储数据
                jedis.rpush(key, "java.util.ArrayList");
                if (dataList != null && !dataList.isEmpty()) {
                    jedis.rpush(key, dataList.toArray(new String[0]));
                }
                return "OK";
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 执行Lua脚本
     * 支持集群和单机模式
     *
     * @param script Lua脚本内容
     * @param keys   脚本中使用的键列表
     * @param args   脚本中使用的参数列表
     * @return 脚本执行结果
     */
    public Object eval(String script, List<String> keys, List<String> args) {
        if (isCluster) {
            // In cluster mode every key in keys must map to the same hash slot. The script must
            // reach only keys passed in keys.
            return jedisCluster.eval(script, keys, args);
        } else {
            Jedis jedis = getJedis();
            try {
                // 使用 Jedis 的 eval 方法执行脚本
                return jedis.eval(script, keys, args);
            } finally {
                closeJedis(jedis);
            }
        }
    }

    /**
     * 关闭所有连接池和集群实例
     * 释放资源，通常在应用关闭时调用
     */
    public void close() {
        // Both clients are closed whatever the current mode. Afterwards, operations that borrow
        // from a closed pool fail.
        if (jedisCluster != null) {
            try {
                jedisCluster.close();
                // 注意：不要在这里将jedisCluster设为null，因为可能还在使用其他方法
            } catch (Exception ignored) {
                // 忽略异常，确保不会阻塞其他资源的释放
            }
        }
        if (jedisPool != null) {
            try {
                jedisPool.close();
                // 注意：不要在这里将jedisPool设为null，因为可能还在使用其他方法
            } catch (Exception ignored) {
                // 忽略异常，确保不会阻塞其他资源的释放
            }
        }
    }
}
