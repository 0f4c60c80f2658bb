/*
 * Plain holder of a container's id, name, type, IP address and sort order.
 */
package weaver.monitor.rule.common.entity;

public class ContainerInfo {
    private String id;
    private String containerName;
    private String containerType;
    private String ip;
    // 排序字段
    private String sortOrder;

}
