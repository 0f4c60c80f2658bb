/*
 * Probes a Redis server with Jedis: it connects, authenticates when a password is set, and sends
 * PING. It then writes a uniquely named key with a short expiry, reads it back and deletes it. The
 * first step whose reply differs from what is expected ends the check with a failed result. Thrown
 * exceptions are split by type: connection and data errors go to two helpers that classify them by
 * message text, and anything else becomes a generic failure. The `finally` block closes the client
 * on every path, including early returns.
 */
package weaver.monitor.rule.common.health;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Redis深度健康检查器
 */
public class RedisDeepHealthChecker extends BaseDeepHealthChecker {

    private final RedisDeepHealthChecker.RedisConfig config;

    public RedisDeepHealthChecker(RedisDeepHealthChecker.RedisConfig config) {
        this.config = config;
    }

    @Override
    public String getServiceName() {
        return "Redis";
    }

    @Override
    public DeepHealthCheckResult check() {
        long startTime = System.currentTimeMillis();
        // Declared outside the `try` so the `finally` block can close it even when construction or
        // a later step throws.
        redis.clients.jedis.Jedis jedis = null;

        try {
            // 1. 创建连接
            jedis = new redis.clients.jedis.Jedis(config.getHost(), config.getPort());
            // 2. 认证（如果需要）
            if (config.getPassword() != null && !config.getPassword().isEmpty()) {
                // Authentication runs before the explicit `connect` and PING. A wrong password
                // therefore surfaces as a `JedisDataException` and is routed to
                // `handleJedisDataException`.
                jedis.auth(config.getPassword());
            }

            // 3. 连接测试
            jedis.connect();

            // 4. PING测试 - 基本连通性检查
            String pingResult = jedis.ping();
            // Only the exact reply "PONG" counts as success; any other text is reported along with
            // the returned value.
            if (!"PONG".equals(pingResult)) {
                return createResult(false, startTime,
                        "Redis 响应异常：PING 命令返回非预期结果",
                        createDetails("返回结果", pingResult));
            }

            // 5. 读写功能测试 - 核心功能检查
            String testKey = "health_check:" + UUID.randomUUID().toString();
            // The key carries a random UUID, so concurrent checks against the same server never
            // touch each other's key. Because it is written with `setex` and a 10-second expiry,
            // it disappears even if the delete step is never reached.
            String testValue = "test_value";

            // 写操作测试
            String setResult = jedis.setex(testKey, 10, testValue);
            if (!"OK".equals(setResult)) {
                return createResult(false, startTime,
                        "Redis 写入失败：SET 命令执行异常",
                        createDetails("SET结果", setResult));
            }

            // 读操作测试
            String retrievedValue = jedis.get(testKey);
            // Comparing in this order also handles a null reply, which occurs when the key is
            // missing; it then counts as a mismatch.
            if (!testValue.equals(retrievedValue)) {
                return createResult(false, startTime,
                        "Redis 数据不一致：读取的数据与写入的数据不匹配",
                        createDetails("写入值", testValue, "读取值", retrievedValue));
            }

            // 删除操作测试
            Long delResult = jedis.del(testKey);
            // Exactly one key must be removed. A count of 0, for example if the key had already
            // expired, counts as a delete failure.
            if (delResult != 1) {
                return createResult(false, startTime,
                        "Redis 删除失败：DEL 命令未能成功删除键",
                        createDetails("删除数量", String.valueOf(delResult)));
            }

            // 6. 成功响应
            return createResult(true, startTime,
                    "Redis 运行正常，读写操作测试通过",
                    createDetails(
                            "写入测试", "成功",
                            "读取测试", "成功",
                            "删除测试", "成功"
                    ));

        } catch (redis.clients.jedis.exceptions.JedisConnectionException e) {
            // Connection and data errors are caught ahead of the general handler so their messages
            // can be classified; other exceptions go to the generic branch below.
            return handleJedisConnectionException(e, startTime);
        } catch (redis.clients.jedis.exceptions.JedisDataException e) {
            return handleJedisDataException(e, startTime);
        } catch (Exception e) {
            // Unlike the data-error path, this also puts the raw exception message in the details.
            return createResult(false, startTime,
                    String.format("Redis 检查异常：%s", getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "未知异常", "详细信息", e.getMessage()));
        } finally {
            // The client is closed here rather than in each branch, so every return inside the
            // `try` still releases the connection.
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    private DeepHealthCheckResult handleJedisConnectionException(
            redis.clients.jedis.exceptions.JedisConnectionException e, long startTime) {

        // The message is checked in order: "Connection refused" first, then the timeout phrases. A
        // message containing both is reported as a refusal.
        String errorMsg = e.getMessage();

        // Classification relies on the exception's message text. The "timeout" and "timed out"
        // matches are case-sensitive, and anything unmatched falls to the generic branch.
        if (errorMsg.contains("Connection refused")) {
            return createResult(false, startTime,
                    String.format("Redis 连接被拒绝：无法连接到 %s:%d", config.getHost(), config.getPort()),
                    createDetails("错误类型", "连接拒绝", "主机", config.getHost(), "端口", String.valueOf(config.getPort())));
        } else if (errorMsg.contains("timeout") || errorMsg.contains("timed out")) {
            // Timeouts produce a fixed message with no host or port, unlike the refusal branch.
            return createResult(false, startTime,
                    "Redis 连接超时：网络延迟过高或服务无响应",
                    createDetails("错误类型", "连接超时"));
        } else {
            return createResult(false, startTime,
                    String.format("Redis 连接异常：%s", getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "连接异常", "详细信息", e.getMessage()));
        }
    }

    /**
     * Receives errors raised by a Redis command, including those thrown by `auth`. The branches
     * check the message text, not a status code.
     */
    private DeepHealthCheckResult handleJedisDataException(
            redis.clients.jedis.exceptions.JedisDataException e, long startTime) {

        // Only server errors whose text contains "AUTH", "WRONGPASS" or "invalid password" are
        // reported as authentication failures.
        // Other data errors, such as a wrong key type, use the generic message.
        if (e.getMessage().contains("AUTH") || e.getMessage().contains("WRONGPASS")
                || e.getMessage().contains("invalid password")) {
            return createResult(false, startTime,
                    "Redis 认证失败：密码错误或未设置密码",
                    createDetails("错误类型", "认证失败"));
        } else {
            return createResult(false, startTime,
                    String.format("Redis 数据操作异常：%s", getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "数据异常"));
        }
    }

    /**
     * Redis配置
     */
    @Data
    @AllArgsConstructor
    public static class RedisConfig {
        private String host = "localhost";
        private int port = 6379;
        private String password = "";
    }

}
