/*
 * Carries what a monitor sends when it logs in: its name and id, address, machine key, server
 * type, robot cache path, JDK path, password and master addresses. getCommand ties every instance
 * to the login request code from Command, which the Packet base type exposes to code that routes
 * packets. The constructors fill at most name, id and robot path. Every other field starts null
 * and is filled through its setter before the packet is used.
 */
package weaver.monitor.netty.protocol.packet;

import weaver.monitor.netty.protocol.Command;

/**
 * 登录请求包
 */
public class LoginPacket extends Packet {
    /**
     * Set by the one-argument and three-argument constructors; after the no-arg constructor it
     * stays null until setMonitorName is called.
     */
    private String monitorName;
    private String monitorId;
    private String ip;
    /**
     * 机器标识码
     * */
    private String machineKey;
    /**
     * 服务器类型
     * */
    private String sererType;
    /**
     * 机器人缓存路径
     * */
    private String robotPath;
    /**
     * 机器人运行所用的JDK（weaver.monitor.robot.jdkpath）
     * */
    private String jdkPath;
    /**
     * 客户端口令
     */
    private String passWord;
    /**
     * masterIP
     * */
    private String masterIP;
    /**
     * 正确的masterIP
     * */

    private String rightMasterIP;
    /**
     * Returns the fixed login request code, so every LoginPacket reports the same command whatever
     * its field values are.
     */
    @Override
    public Byte getCommand() {
        return Command.LOGIN_PACKET_REQUEST;
    }

    /**
     * Declared below getCommand but it is an ordinary field like the others; no constructor sets
     * it, so it stays null until setServerName.
     */
    private String serverName ;

    public LoginPacket() {
    }

    public String getMasterIP() {
        return masterIP;
    }

    public void setMasterIP(String masterIP) {
        this.masterIP = masterIP;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public LoginPacket(String monitorName) {
        this.monitorName = monitorName;
    }

    /**
     * Arguments come as id, then name, then robot path, which is not the field order; swapping the
     * first two at a call site stores the name as the id with no error.
     */
    public LoginPacket(String monitorId, String monitorName, String robotPath) {
        this.monitorName = monitorName;
        this.monitorId = monitorId;
        this.robotPath = robotPath;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSererType() {
        return sererType;
    }

    public void setSererType(String sererType) {
        this.sererType = sererType;
    }

    public String getRobotPath() {
        return robotPath;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public void setRobotPath(String robotPath) {
        this.robotPath = robotPath;
    }

    public String getJdkPath() {
        return jdkPath;
    }

    public void setJdkPath(String jdkPath) {
        this.jdkPath = jdkPath;
    }

    public String getMachineKey() {
        return machineKey;
    }

    public void setMachineKey(String machineKey) {
        this.machineKey = machineKey;
    }

    public String getRightMasterIP() {
        return rightMasterIP;
    }

    /**
     * The class keeps rightMasterIP beside masterIP but never compares them or copies one into the
     * other; callers set each one separately.
     */
    public void setRightMasterIP(String rightMasterIP) {
        this.rightMasterIP = rightMasterIP;
    }

    /**
     * Prints every field, with serverName last and each value in single quotes; a field that was
     * never set prints as null.
     */
    @Override
    public String toString() {
        return "LoginPacket{" +
                "monitorName='" + monitorName + '\'' +
                ", monitorId='" + monitorId + '\'' +
                ", ip='" + ip + '\'' +
                ", machineKey='" + machineKey + '\'' +
                ", sererType='" + sererType + '\'' +
                ", robotPath='" + robotPath + '\'' +
                ", jdkPath='" + jdkPath + '\'' +
                ", passWord='" + passWord + '\'' +
                ", masterIP='" + masterIP + '\'' +
                ", rightMasterIP='" + rightMasterIP + '\'' +
                ", serverName='" + serverName + '\'' +
                '}';
    }
}
