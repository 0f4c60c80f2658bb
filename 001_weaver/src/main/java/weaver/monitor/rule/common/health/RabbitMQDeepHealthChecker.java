/*
 * Sends the eight-byte protocol header over a plain socket and reads only the first bytes of the
 * reply. The reply decides the result: the start method means available, another method means an
 * unexpected answer, a returned header means a version mismatch, anything else means no AMQP
 * reply. Any exception, such as a refused connection or a timeout, is reported as a failure with
 * the address. Every result is built by createResult from the start time taken before connecting.
 */
package weaver.monitor.rule.common.health;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * RabbitMQ健康检查器: opens an AMQP 0-9-1 connection and checks that the broker answers the
 * protocol header with its Connection.Start method frame.
 */
public class RabbitMQDeepHealthChecker extends BaseDeepHealthChecker {

    /**
     * Milliseconds, used both as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Protocol header: the letters AMQP, a zero byte, then version 0-9-1 as three bytes.
     */
    private static final byte[] AMQP_HEADER = {'A', 'M', 'Q', 'P', 0, 0, 9, 1};

    private final RabbitMQConfig config;

    @Data
    @AllArgsConstructor
    public static class RabbitMQConfig {
        private String host;
        private int port;
        private String username;
        private String password;
    }

    public RabbitMQDeepHealthChecker(RabbitMQConfig config) {
        this.config = config;
    }

    @Override
    public String getServiceName() {
        return "RabbitMQ";
    }

    @Override
    public DeepHealthCheckResult check() {
        long startTime = System.currentTimeMillis();
        // try-with-resources closes the socket on every return and on every exception.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), TIMEOUT);
            // Without it, a port that accepts but never writes would block the read below forever;
            // with it, the read throws and the catch reports a failure.
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(AMQP_HEADER);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Returns -1 when the peer closed the connection without writing, which falls through
            // to the no-response result.
            int frameType = in.read();
            if (frameType == 1) {
                // Skips the channel (2 bytes) and the payload size (4 bytes), so the class and
                // method ids come next.
                in.readUnsignedShort();
                in.readInt();
                int classId = in.readUnsignedShort();
                int methodId = in.readUnsignedShort();
                // A reply beginning 1, channel 0, any size, then class 10 and method 10 passes.
                if (classId == 10 && methodId == 10) {
                    return createResult(true, startTime, "RabbitMQ服务可用，AMQP握手正常", createDetails("协议", "AMQP 0-9-1"));
                }
                return createResult(false, startTime, "AMQP握手响应异常", createDetails("方法", classId + "." + methodId));
            }
            // A broker that cannot serve the requested version answers with its own eight-byte
            // header. The other seven bytes are read and shown as text.
            if (frameType == 'A') {
                byte[] rest = new byte[7];
                // Fewer than seven bytes makes readFully throw EOFException, which the catch turns
                // into a failure.
                in.readFully(rest);
                return createResult(false, startTime, "AMQP协议版本不匹配", createDetails("服务端协议", "A" + new String(rest, StandardCharsets.ISO_8859_1)));
            }
            return createResult(false, startTime, "服务无AMQP响应：端口可能不是RabbitMQ", createDetails("错误类型", "无响应"));
        } catch (Exception e) {
            return createResult(false, startTime, getSimplifiedErrorMessage(e),
                    createDetails("地址", config.getHost() + ":" + config.getPort()));
        }
    }
}
