/*
 * Mutable progress message body for WebSocket pushes, describing one server (id, name, ip, port)
 * plus the current step, percent and position in a run. An instance is built from a server and
 * then updated through change, which stamps the text with a time and the server name and returns
 * the same instance for chaining.
 */
package weaver.monitor.rule.common.ui.services.fusion.server;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;

@Data
public class WSMsgBodyCopy {
    private float percent;
    private String currentProcess;
    private String currentContent;
    private String serverId;
    private String serverName;
    private String ip;
    private String port;
    private int index;
    private int total;//扫描服务：总数；合并服务：总包数
    private String mainInfoMsg;
    private boolean justLog;//只需要把消息打在日志窗口即可

    /**
     * A null serverInfo leaves every server field null; a non-null one must have non-null machine
     * info or this throws.
     */
    public WSMsgBodyCopy(ServerInfo serverInfo) {
        if (serverInfo != null) {
            this.serverId = serverInfo.getId();
            this.serverName = serverInfo.getServerName();
            this.ip = serverInfo.getMachineInfo().getIp();
            this.port = serverInfo.getServerport();
        }
    }

    /**
     * Synchronized so two change calls on a shared instance cannot interleave their field writes;
     * it mutates and returns this rather than a copy.
     */
    public synchronized WSMsgBodyCopy change(String currentProcess, String currentContent, Float percent, Integer index, Integer total) {
        Date currentDate = new Date();
        String timeStamp = new SimpleDateFormat("HH:mm:ss SSS").format(currentDate);

        this.currentProcess = currentProcess;
        // For example, at 09:05:03.007 with name app1 and content "start" the text becomes
        // "09:05:03 007 app1> start"; with a blank name it becomes "09:05:03 007> start".
        if (StringUtils.isBlank(this.serverName)) {
            this.currentContent = timeStamp + "> " + currentContent;
        } else {
            this.currentContent = timeStamp + " " + this.serverName + "> " + currentContent;
        }
        this.percent = (percent == null) ? 0 : percent;
        // A null index or total becomes -1 and a null percent becomes 0, so an unset position
        // differs from index 0.
        this.index = (index == null) ? -1 : index;
        this.total = (total == null) ? -1 : total;
        return this;
    }


    public WSMsgBodyCopy(float percent, String currentProcess, String currentContent, String serverId, String serverName, String ip, String port, int index, int total, String mainInfoMsg, boolean justLog) {
        this.percent = percent;
        this.currentProcess = currentProcess;
        this.currentContent = currentContent;
        this.serverId = serverId;
        this.serverName = serverName;
        this.ip = ip;
        this.port = port;
        this.index = index;
        this.total = total;
        this.mainInfoMsg = mainInfoMsg;
        this.justLog = justLog;
    }

    @Override
    public String toString() {
        return "WSMsgBodyCopy(percent=" + this.getPercent() + ", currentProcess=" + this.getCurrentProcess() + ", currentContent=" + this.getCurrentContent() + ", serverId=" + this.getServerId() + ", serverName=" + this.getServerName() + ", ip=" + this.getIp() + ", port=" + this.getPort() + ", index=" + this.getIndex() + ", total=" + this.getTotal() + ", mainInfoMsg=" + this.getMainInfoMsg() + ", justLog=" + this.isJustLog() + ")";
    }
}
