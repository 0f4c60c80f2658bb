/*
 * Carries a report's detail, server name and IP in private fields without accessors.
 */
package weaver.monitor.upgrade.domain;

public class UpgradeReportVO {

    private String detail;
    private String serverName;
    private String ip;

}
