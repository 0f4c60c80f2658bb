/*
 * Carries the inputs for an automatic distribution job: a task id, the target server machines, the
 * install and Java paths and a target page. Each field has a getter and a setter.
 */
package weaver.monitor.rule.common.entity;

import weaver.monitor.rule.common.ui.bean.ServerMachine;

import java.util.List;

public class MigationAutoDistributeEntiry {
    public String taskId;

    /**
     * Unlike the public fields, this list is package-private, so code in other packages reaches it
     * only through the accessors; the setter keeps the list it is given.
     */
    List<ServerMachine> serverMachineList;

    public String installPath;

    public String javaPath;

    public String targetPage;

    public String getTargetPage() {
        return targetPage;
    }

    public String getJavaPath() {
        return javaPath;
    }

    public void setJavaPath(String javaPath) {
        this.javaPath = javaPath;
    }

    public void setTargetPage(String targetPage) {
        this.targetPage = targetPage;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public List<ServerMachine> getServerMachineList() {
        return serverMachineList;
    }

    public void setServerMachineList(List<ServerMachine> serverMachineList) {
        this.serverMachineList = serverMachineList;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
