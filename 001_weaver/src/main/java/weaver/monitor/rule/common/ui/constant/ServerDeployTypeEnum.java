/*
 * Three ways a server can be installed, each with a type code and a Chinese description.
 */
package weaver.monitor.rule.common.ui.constant;

public enum ServerDeployTypeEnum {

    /**
     * All three constants carry index 0, so getIndex cannot tell them apart; compare deployType or
     * the constant itself.
     */
    NORMAL(0,"normal","虚拟机普通安装"),
    DOCKER(0,"docker","容器化docker安装"),
    K8S(0,"k8s","容器化k8s安装");

    private int index;
    private String deployType;
    private String desc;

    ServerDeployTypeEnum(int index, String deployType, String desc) {
        this.index = index;
        this.deployType = deployType;
        this.desc = desc;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
