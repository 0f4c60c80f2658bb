package weaver.monitor.rule.common.ui.services;

public class OracleAgentServer {

}
