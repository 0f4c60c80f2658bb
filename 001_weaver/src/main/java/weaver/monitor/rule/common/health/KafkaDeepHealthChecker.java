/*
 * Runs an end-to-end Kafka probe that sends a timestamped string to a randomly named topic, reads
 * it back with a brand-new consumer group, and compares the payload. Each outcome, whether
 * success, missing message, mismatch or one of several exception types, becomes a result with a
 * message and a key/value detail list built by base-class helpers. In every case the clients are
 * closed and the test topic is then deleted through an admin client. The producer send must finish
 * before the consumer is created.
 */
package weaver.monitor.rule.common.health;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka深度健康检查器，进行生产-消费消息流转，校验消息体一致性。
 */
public class KafkaDeepHealthChecker extends BaseDeepHealthChecker {
    /**
     * Supplies the bootstrap address to the producer, the consumer and the admin client, and to
     * the connection-timeout detail.
     */
    private final KafkaConfig config;

    /**
     * Lombok generates the getter and setter and a one-argument constructor that assigns
     * bootstrapServers.
     */
    @Data
    @AllArgsConstructor
    public static class KafkaConfig {
        private String bootstrapServers = "localhost:9092";
    }

    public KafkaDeepHealthChecker(KafkaConfig config) {
        this.config = config;
    }

    @Override
    public String getServiceName() {
        return "Kafka";
    }

    @Override
    public DeepHealthCheckResult check() {
        final long startTime = System.currentTimeMillis();
        // Takes the first 8 characters of a random UUID, so each run targets a new topic name such
        // as "health_check_" followed by 8 hex characters.
        final String testTopic = "health_check_" + UUID.randomUUID().toString().substring(0, 8);
        // The millisecond timestamp makes each payload distinct, so an equal read-back matches the
        // message sent in this run.
        final String testMessage = "health_check_message_" + System.currentTimeMillis();
        KafkaProducer<String, String> producer = null;
        KafkaConsumer<String, String> consumer = null;
        try {
            producer = createProducer();
            ProducerRecord<String, String> record = new ProducerRecord<>(testTopic, "health_check_key", testMessage);
            // Blocks up to 10 seconds for the broker acknowledgement. A timeout from this get is
            // java.util.concurrent.TimeoutException, not the Kafka type, so it falls into the
            // generic Exception branch.
            RecordMetadata metadata = producer.send(record).get(10, TimeUnit.SECONDS);

            // The consumer is built only after the send succeeded. With auto.offset.reset set to
            // earliest, the new group still sees the record already written.
            consumer = createConsumer();
            consumer.subscribe(Collections.singletonList(testTopic));
            long consumeStartTime = System.currentTimeMillis();
            boolean messageConsumed = false;
            String consumedMessage = null;
            // This is a 10-second budget of polls that wait up to 2 seconds each, so about five
            // polls. A poll starting at 9.9 s can end near 11.9 s.
            while (System.currentTimeMillis() - consumeStartTime < 10000) {
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(2000));
                if (!records.isEmpty()) {
                    // Only the first record of the first non-empty batch is compared with the sent
                    // payload.
                    consumedMessage = records.iterator().next().value();
                    messageConsumed = true;
                    break;
                }
            }
            if (!messageConsumed) {
                return createResult(false, startTime, "Kafka 消息消费超时：生产者发送成功，但消费者未能收到消息",
                        createDetails("生产成功", String.valueOf(true), "消费成功", String.valueOf(false), "测试主题", testTopic));
            }
            if (testMessage.equals(consumedMessage)) {
                return createResult(true, startTime, "Kafka 完全可用，生产消费测试通过",
                        createDetails("生产成功", String.valueOf(true), "消费成功", String.valueOf(true), "消息验证", "通过", "测试主题", testTopic));
            } else {
                return createResult(false, startTime, "Kafka 消息验证失败：生产消费的消息不匹配",
                        createDetails("生产成功", String.valueOf(true), "消费成功", String.valueOf(true), "消息验证", "失败", "测试主题", testTopic));
            }
        } catch (AuthenticationException e) {
            return createResult(false, startTime, "Kafka 认证失败：SASL或SSL配置错误",
                    createDetails("错误类型", "认证失败", "测试主题", testTopic));
        } catch (AuthorizationException e) {
            return createResult(false, startTime, "Kafka 授权失败：当前用户无访问权限",
                    createDetails("错误类型", "授权失败", "测试主题", testTopic));
        } catch (TimeoutException e) {
            return createResult(false, startTime, "Kafka 连接超时：无法连接到集群，请检查地址和端口",
                    createDetails("错误类型", "连接超时", "集群地址", config.getBootstrapServers()));
        } catch (Exception e) {
            return createResult(false, startTime, String.format("Kafka 检查异常：%s", getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "Kafka异常", "测试主题", testTopic, "详细信息", e.getMessage()));
        } finally {
            // Runs after the return value is computed. Clients are closed before the topic
            // deletion is attempted.
            closeResources(producer, consumer);
            // Deletion is attempted even when the send failed. Its errors are only logged and
            // never change the result.
            deleteTestTopic(testTopic);
        }
    }

    /**
     * 删除本次检查使用的测试主题
     */
    private void deleteTestTopic(String topic) {
        Properties props = new Properties();
        props.put("bootstrap.servers", config.getBootstrapServers());
        // Both client timeouts and the 5-second get keep deletion from delaying the check much
        // longer.
        props.put("request.timeout.ms", "5000");
        props.put("default.api.timeout.ms", "5000");
        try (AdminClient admin = AdminClient.create(props)) {
            admin.deleteTopics(Collections.singletonList(topic)).all().get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("Kafka 测试主题删除异常: {}", topic, e);
        }
    }

    /**
     * 创建配置好的生产者实例
     */
    private KafkaProducer<String, String> createProducer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", config.getBootstrapServers());
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        // Bounds how long send may block waiting for metadata or buffer space.
        props.put("max.block.ms", "10000"); // 10秒超时
        props.put("request.timeout.ms", "5000"); // 5秒超时
        return new KafkaProducer<>(props);
    }

    /**
     * 创建配置好的消费者实例
     */
    private KafkaConsumer<String, String> createConsumer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", config.getBootstrapServers());
        // A random group has no committed offsets, so the earliest reset always applies.
        props.put("group.id", "health_check_group_" + UUID.randomUUID().toString()); // 使用唯一组ID
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        props.put("auto.offset.reset", "earliest");
        props.put("max.poll.records", 1); // 每次只拉取一条消息
        props.put("session.timeout.ms", "10000"); // 10秒超时
        return new KafkaConsumer<>(props);
    }

    /**
     * 安全关闭资源
     */
    private void closeResources(KafkaProducer<String, String> producer, KafkaConsumer<String, String> consumer) {
        // Separate try blocks ensure that a failure closing the producer still lets the consumer
        // close.
        try {
            if (producer != null) {
                producer.close();
            }
        } catch (Exception e) {
            log.warn("Kafka 生产者关闭异常", e);
        }

        try {
            if (consumer != null) {
                consumer.close();
            }
        } catch (Exception e) {
            log.warn("Kafka 消费者关闭异常", e);
        }
    }
}
