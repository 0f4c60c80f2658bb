package weaver.monitor.rule.common.base;

/**
 * Finds the pids of the servers of one kind (serverType 1=Resin, 2=Tomcat, 3=WebLogic,
 * 4=TongWeb, 5=Apusic) among the running Java processes.
 */
public interface ParseResult {

    void parseAllPid(int serverType);

    String parseEcPid(int serverType);

    String parseEm6Pid(int serverType);

    String parseEm7Pid(int serverType);

    String parseEsPid(int serverType);

    String parseEbPid(int serverType);

    String parseMPid(int serverType);

    String parseMDBPid(int serverType);
}
