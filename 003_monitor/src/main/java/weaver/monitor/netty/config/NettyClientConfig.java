/*
 * On startup, checks that an optionally configured bind IP belongs to this host, probes the
 * configured master IPs for one that accepts a TCP connection, writes that IP back to
 * netty.properties, then starts a NettySocketClient and publishes it and its connection state
 * through the NettyCommon singleton. The ConnectionCheckerFactory bean is built from the injected
 * executor and the client that init created. If init skipped or failed before creating the client,
 * the factory receives null.
 */
package weaver.monitor.netty.config;

import cn.hutool.socket.SocketUtil;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;

import weaver.monitor.netty.NettySocketClient;
import weaver.monitor.netty.SocketClient;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.UtilProperties;

@EnableScheduling
@Configuration
@PropertySource(value = {"classpath:netty.properties"}, encoding = "utf-8")
public class NettyClientConfig {
    private static final Logger logger = LogManager.getLogger(NettyClientConfig.class);
    // Initial server address from netty.properties; init may replace it with the first reachable
    // master IP.
    @Value("${server.tpc.address}")
    private String listenAddress;
    @Value("${server.tcp.port}")
    private Integer listenPort;

    @Autowired
    private ExecutorService singleThread;

    private SocketClient socketClient;

    public String getListenAddress() {
        return listenAddress;
    }

    public void setListenAddress(String listenAddress) {
        this.listenAddress = listenAddress;
    }

    @PostConstruct
    public void init(){
        try {
            // A value of "1" under a key suffixed with this host's inner IP turns off all client
            // startup below, while the bind IP check still runs.
            String nettyMarkOff = (String) UtilProperties.getInstance().get("nettyMarkOff_" + IPUtil.getInnerIp());
            if(UtilProperties.getInstance().get("weaver.monitor.robot.ip")!=null){
                IPUtil.setUseIpv6((String)UtilProperties.getInstance().get("weaver.monitor.robot.ip"));
                boolean ipCheck = IPUtil.decideIp((String)UtilProperties.getInstance().get("weaver.monitor.robot.ip"));
                // A bind IP that is not one of this host's addresses stops the JVM with status -1.
                if(!ipCheck){
                    logger.error(UtilProperties.getInstance().get("weaver.monitor.robot.ip")+",绑定Ip非本机IP");
                    System.exit(-1);
                    return;
                }
            }

            if(!"1".equals(nettyMarkOff)) {

                String ips = (String)UtilProperties.getInstance().get("weaver.monitor.robot.master.ips");
                String rightIp = null;
                // 测试通过的ip
                if(StringUtils.isNotEmpty(ips)) {
                    List<String> localIps = IPUtil.getInnerIps();
                    for (String ip : ips.split(",")) {
                        try {

                            if (ip.equals("127.0.0.1") || localIps.contains(ip)){
                                continue;
                            }
                            Socket socket = SocketUtil.connect(ip, listenPort, 5000);
                            if (socket.isConnected()) {
                                rightIp = ip;
                                socket.close();
                                break;
                            }
                        }
                        catch (Exception e) {
                            logger.error("主节点ip:{},测试不通过:{}", ip, e.getMessage());
                        }
                    }
                    if(rightIp == null)
                    {
                        logger.error("无法连接到主节点40003端口!请检查网络!");
                    }
                    else
                    {
                        logger.info("主节点ip:{},测试网络通过使用ip:{}", ips, rightIp);
                    }
                }
                // A reachable IP is adopted only when it differs from the configured address, and
                // it is written to netty.properties under the resin home so later starts read it;
                // with no reachable IP the configured address is used.
                if(rightIp != null && !listenAddress.equals(rightIp)){
                    listenAddress = rightIp;
                    PropUtil.writeProperties(new File(MonitroConfig.init().resinHome,"app/WEB-INF/classes/netty.properties").getAbsolutePath(), "server.tpc.address", rightIp);
                }
                NettyCommon nettyCommon = NettyCommon.getInstance();
                socketClient= new NettySocketClient(listenAddress, listenPort);
                nettyCommon.setSocketClient(socketClient);
                // The result of start becomes the remote-data-connected flag; the client stays
                // registered in NettyCommon even when start fails.
                boolean started = socketClient.start();
                nettyCommon.setRemoteDataConnected(started);
                if (started){
                    logger.info("netty客户端启动成功！");
                }
                else {
                    logger.error("netty客户端启动失败！");
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected error occur at init of NettyClientConfig, cause: ", e);
        }
    }

    @Bean
    public ConnectionCheckerFactory getCheckFactory() {
        return new ConnectionCheckerFactory(singleThread, socketClient);
    }
}
