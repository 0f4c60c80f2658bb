/*
 * Checks MongoDB by running the ping command against the admin database and then asking for the
 * list of database names. The client is built from the configured URI for this one check and
 * closed in finally. The specific driver exceptions are caught before their MongoException parent,
 * so each one gets its own message and error type.
 */
package weaver.monitor.rule.common.health;

import com.mongodb.MongoException;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoSocketOpenException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bson.Document;

/**
 * MongoDB深度健康检查器，校验PING命令与数据库列表。
 */
public class MongoDBDeepHealthChecker extends BaseDeepHealthChecker {
    private final MongoDBConfig config;

    @Data
    @AllArgsConstructor
    public static class MongoDBConfig {
        private String uri = "mongodb://localhost:27017";
    }

    public MongoDBDeepHealthChecker(MongoDBConfig config) {
        this.config = config;
    }

    @Override
    public String getServiceName() {
        return "MongoDB";
    }

    @Override
    public DeepHealthCheckResult check() {
        final long startTime = System.currentTimeMillis();
        MongoClient mongoClient = null;
        try {
            mongoClient = MongoClients.create(config.getUri());
            MongoDatabase database = mongoClient.getDatabase("admin");
            Document pingResult = database.runCommand(new Document("ping", 1));
            // The ok field must be a Double equal to 1.0 for equals to pass; any other value or
            // type is reported with the raw reply rendered as JSON.
            if (Double.valueOf(1.0).equals(pingResult.get("ok"))) {
                // Needs at least one database name visible to this client; an empty list is
                // reported as missing permissions.
                if (mongoClient.listDatabaseNames().iterator().hasNext()) {
                    return createResult(true, startTime, "MongoDB 运行正常，连接和基本操作测试通过",
                            createDetails("PING测试", "成功", "数据库列表", "可获取"));
                } else {
                    return createResult(false, startTime, "MongoDB 无可用数据库，可能权限不足",
                            createDetails("错误类型", "无数据库权限"));
                }
            } else {
                return createResult(false, startTime, "MongoDB PING命令返回异常",
                        createDetails("ping结果", pingResult.toJson()));
            }
        } catch (MongoSecurityException e) {
            return createResult(false, startTime, "MongoDB 认证失败：用户名或密码错误，或权限不足",
                    createDetails("错误类型", "认证失败"));
        } catch (MongoSocketOpenException e) {
            return createResult(false, startTime, String.format("MongoDB 连接失败：无法连接到 %s", config.getUri()),
                    createDetails("错误类型", "连接失败"));
        } catch (MongoException e) {
            // The driver's numeric error code is included in the details to tell MongoException
            // causes apart.
            return createResult(false, startTime, String.format("MongoDB 操作异常：%s", getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "MongoDB异常", "错误码", String.valueOf(e.getCode())));
        } catch (Exception e) {
            return createResult(false, startTime, String.format("MongoDB 检查异常：%s", getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "未知异常"));
        } finally {
            // The client stays null when MongoClients.create itself threw, so only a client that
            // was actually created is closed.
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
    }
}
