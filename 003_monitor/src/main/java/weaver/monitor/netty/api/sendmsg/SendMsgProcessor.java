package weaver.monitor.netty.api.sendmsg;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.SocketClient;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.constant.FileTaskStatusConstant;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.netty.util.ObjConverUtil;
import weaver.monitor.robot.core.base.ScanAppRule;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;

public class SendMsgProcessor {
    private static final Logger logger = LogManager.getLogger(SendMsgProcessor.class);
    private static SendMsgProcessor processor;
    private static ServerInfoManager serverInfoManager = ServerInfoManager.getInstance();

    private SendMsgProcessor() {

    }

    public static SendMsgProcessor getInstance() {
        processor = new SendMsgProcessor();
        return processor;
    }

    public boolean sendLoginToServer(String host) {
        boolean success = false;
        try {
            logger.info("客户端发起注册信息！");
            SocketClient nettyClient = NettyCommon.getInstance().getSocketClient();
            String innerIp = IPUtil.getInnerIp();
            // the port of this robot's /robot servlets (start.sh: -Drobot.http.port, default 8132)
            String port = System.getProperty("robot.http.port", "8132");

            String monitorId = String.format("%s:%s/%s", innerIp, port, "emonitor-robot");
            String appName = "emonitor-robot";
            LoginPacket loginPacket = new LoginPacket(monitorId, appName,
                    MonitroConfig.init().resinHome);
            loginPacket.setIp(innerIp);
            loginPacket.setMachineKey((String) UtilProperties.getInstance().get("weaver.monitor.robot.machine.key"));
            loginPacket.setJdkPath((String) UtilProperties.getInstance().get(UtilProperties.WEAVER_MONITOR_ROBOT_JDKPATH));
            String serverType = SystemUtils.IS_OS_LINUX ? "Linux" : "Windows";
            loginPacket.setSererType(serverType);
            if (!(SystemUtils.IS_OS_WINDOWS)) {//非Windows系统
                loginPacket.setPassWord(UtilShell.doLinuxShellByJava(" echo $ROOT_PASSWORD"));//查询root_password
                loginPacket.setMasterIP(UtilShell.doLinuxShellByJava(" echo $Deploy_TYPE"));//读取部署类型
            }
            loginPacket.setRightMasterIP(host);//部署的主节点IP
            try {
                new ScanAppRule().process();//扫描，获取serverinfo信息
            } catch (Exception e) {
                logger.info("process报错！");
            }
            List<ServerInfo> allServerInfos = serverInfoManager.getServerInfosByIp(innerIp);
            if (StringUtils.isNotBlank(loginPacket.getMasterIP()) && !CollectionUtils.isEmpty(allServerInfos)) {//只获取1个
                loginPacket.setServerName(allServerInfos.get(0).getServerName());
            }
            success = nettyClient.sendPacket(loginPacket);

        } catch (Exception e) {
            logger.error("Unexpected error occur at sendLoginToServer of SendMsgProcessor, cause: ", e);
        }
        return success;
    }


    private DataPacket buildDataPacket(Object message, NettyCallBackBase nettyCallback) throws IOException {
        //设置数据包
        DataPacket dataPacket = new DataPacket();
        dataPacket.setBody(message);

        if (nettyCallback != null) {
            byte[] bytes = ObjConverUtil.javaObj2binary(nettyCallback);
            dataPacket.setCallBackByte(bytes);
        }

        return dataPacket;
    }

    public boolean sendDataToServer(String rule, String action, Object message) {
        return this.sendDataToServer(IPUtil.getInnerIp(), rule, action, message, null);
    }

    public boolean sendDataToServer(String sign, String rule, String action, Object message) {
        return this.sendDataToServer(sign, rule, action, message, null);
    }

    public boolean sendDataToServer(String sign, String rule, String action, Object message,
                                    NettyCallBackBase nettyCallback) {
        boolean success = false;
        try {
            SocketClient nettyClient = NettyCommon.getInstance().getSocketClient();
            DataPacket dataPacket = this.buildDataPacket(message, nettyCallback);
            dataPacket.setTimeStamp(System.currentTimeMillis());
            dataPacket.setSign(sign);
            dataPacket.setIp(IPUtil.getInnerIp());
            dataPacket.setRule(rule);
            dataPacket.setAction(action);

            success = nettyClient.sendPacket(dataPacket);

        } catch (Exception e) {
            e.printStackTrace();
            logger.info("Unexpected error occur at sendDataToServer of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    /**
     * Platform side: sends a DataPacket to the logged-in robot clientId, run there by the handler
     * that rule and action name.
     */
    public boolean sendDataToClient(String clientId, String rule, String action, Object message) {
        boolean success = false;
        try {
            DataPacket dataPacket = this.buildDataPacket(message, null);
            dataPacket.setTimeStamp(System.currentTimeMillis());
            dataPacket.setSign(clientId);
            dataPacket.setRule(rule);
            dataPacket.setAction(action);
            success = NettyServer.sendToClient(clientId, dataPacket);
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendDataToClient of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    /**
     * Platform side: sends the file sourcePath to the logged-in robot clientId, which writes it
     * into destPath under the same name. True when the file went within timeoutMs.
     */
    public boolean sendFileToClient(String clientId, String sourcePath, String destPath, long timeoutMs) {
        boolean success = false;
        try {
            if (!new File(sourcePath).isFile()) {
                logger.warn("file {} to send to {} does not exist", sourcePath, clientId);
                return false;
            }
            logger.info("开始发送文件!文件：{}，客户端：{}", sourcePath, clientId);
            success = NettyServer.sendFileToClient(clientId, this.buildFilePacket(sourcePath, destPath, null), timeoutMs);
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendFileToClient of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    private FilePacket buildFilePacket(String sourcePath, String destPath,
                                       NettyCallBackBase nettyCallback) throws IOException {
        //设置数据包
        File file = new File(sourcePath);
        FilePacket f = new FilePacket(file);
        String taskId = UUID.randomUUID().toString();
        f.setTaskId(taskId);
        f.setFileLength(file.length());
        if (StringUtil.hasText(destPath)) {
            f.setDestPath(destPath);
        }
        f.setDestFileName(file.getName());

        if (nettyCallback != null) {
            byte[] bytes = ObjConverUtil.javaObj2binary(nettyCallback);
            f.setCallBackByte(bytes);
        }
        return f;
    }

    public boolean sendFileToServer(String sourcePath) {
        return this.sendFileToServer(sourcePath, null, null, null);
    }

    public boolean sendFileToServer(String sourcePath, Long overTime) {
        return this.sendFileToServer(sourcePath, null, null, overTime);
    }

    public boolean sendFileToServer(String sourcePath, String destPath, Long overTime) {
        return this.sendFileToServer(sourcePath, destPath, null, overTime);
    }

    public boolean sendFileToServer(String sourcePath, NettyCallBackBase nettyCallback) {
        return this.sendFileToServer(sourcePath, null, nettyCallback, null);
    }

    public boolean sendFileToServer(String sourcePath, String destPath,
                                    NettyCallBackBase nettyCallback) {
        return this.sendFileToServer(sourcePath, destPath, nettyCallback, null);
    }

    public boolean sendFileToServer(String sourcePath, String destPath, NettyCallBackBase nettyCallback,
                                    Long overTime) {
        boolean success = false;
        try {
            logger.info("开始发送文件!文件：{}", sourcePath);
            SocketClient nettyClient = NettyCommon.getInstance().getSocketClient();
            FilePacket filePacket = this.buildFilePacket(sourcePath, destPath, nettyCallback);
            String taskId = filePacket.getTaskId();
            success = nettyClient.sendPacket(filePacket);
            // 任务状态置为进行中
            FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.DOING);
            success = this.syncWait(overTime, taskId);
        } catch (Exception e) {
            logger.error("Unexpected error occur at sendFileToServer of SendMsgProcessor, cause: ", e);
        }
        return success;
    }

    private boolean syncWait(Long overTime, String taskId) {
        boolean success = false;
        try {
            if (overTime != null) {
                // 最短超时时长为3s
                long DEFAULT_SENDFILE_OVERTIME = 3000L;
                // 记录开始时间
                long startTime = System.currentTimeMillis();
                overTime = overTime < DEFAULT_SENDFILE_OVERTIME ? DEFAULT_SENDFILE_OVERTIME : overTime;
                do {
                    // 线程休眠2秒
                    Thread.sleep(2000);
                    // 获取任务完成状态
                    if (FileTaskStatusConstant.isFinish(taskId)) {
                        if (FileTaskStatusConstant.isSuccess(taskId)) {
                            // 状态为成功 在内存中移除本次任务 并返回true
                            FileTaskStatusConstant.FILE_SEND_STATUS_MAP.remove(taskId);
                            return true;
                        }
                        // 状态为失败 在内存中移除本次任务并返回false
                        FileTaskStatusConstant.FILE_SEND_STATUS_MAP.remove(taskId);
                        return false;
                    }
                } while (System.currentTimeMillis() - startTime < overTime);
                // 超时后移除内存状态 并返回失败
                FileTaskStatusConstant.FILE_SEND_STATUS_MAP.remove(taskId);
                return false;
            }
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at syncWait of SendMsgProcessor, cause: ", e);
        }
        return success;
    }
}
