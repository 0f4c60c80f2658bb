/*
 * Acts as a singleton facade that hands each Arthas console operation to a fresh ArthasTools
 * instance and returns its result unchanged. Methods that take a serverID first look the server up
 * through ServerInfoManager and use the first match, while the ServerInfo-taking variants skip
 * that lookup. The only shared state is a static JdbcTemplate taken from the Spring context, which
 * is used only to store a manually set port in the arthas_port table.
 */
package weaver.monitor.rule.common.ui.services.arthas;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.arthas.ArthasTools;
import weaver.monitor.util.SpringContextUtil;

public class ArthasConsoleService {




    /**
     * Resolved when the class initializes, so the Spring context must already be available before
     * this class is first touched.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private ArthasConsoleService() {
    }


    /**
     * Holder idiom: the single instance is built lazily on the first getInstance call, with thread
     * safety supplied by JVM class initialization.
     */
    private static class ArthasConsoleServiceHolder {

        private final static ArthasConsoleService arthasConsoleService = new ArthasConsoleService();
    }

    public static ArthasConsoleService getInstance() {
        return ArthasConsoleService.ArthasConsoleServiceHolder.arthasConsoleService;
    }

    public Object attachArthas(String serverID) {
        // Takes the first ServerInfo returned for the ID; an empty result makes get(0) throw, and
        // the same lookup is repeated in start, input and execute.
        return new ArthasTools().attachArthas(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverID).get(0));
    }

    public Object start(String serverID, String targetPage) {
        return new ArthasTools().start(ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverID).get(0), targetPage);
    }

    public void input(String serverID, String console) {
        final ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverID).get(0);
        new ArthasTools().input(serverInfo, console);
    }

    public Object execute(String serverID, String command) {
        final ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverID).get(0);
        return new ArthasTools().execute(serverInfo, command);
    }

    public Object execute4serverInfo(ServerInfo serverInfo, String command, String outputFile) {
        return new ArthasTools().execute(serverInfo, command, outputFile);
    }

    public Object execute4serverInfo(ServerInfo serverInfo, String command) {
        return new ArthasTools().execute(serverInfo, command);
    }

    public Object execute4ognl4serverInfo(ServerInfo serverInfo, String className) {
        return new ArthasTools().execute4ognl(serverInfo, className);
    }

    public Object startArthasAndRegisterTunnel(ServerInfo serverInfo, String port) {
        return new ArthasTools().startArthasAndRegisterTunnel(serverInfo, port);
    }

    public Object getPort4Manual(ServerInfo serverInfo) {
        return new ArthasTools().getPort4Manual(serverInfo);
    }

    public Object getAllArthasPort(Map<String, Object> param) {
        return new ArthasTools().getAllArthasPort(param);
    }

    public Object getPort(ServerInfo serverInfo) {
        return new ArthasTools().getPort(serverInfo);
    }

    public Object arthasProcessStop(ServerInfo serverInfo) {
        return new ArthasTools().arthasProcessStop(serverInfo);
    }

    public Object updatePort4Manual(ServerInfo serverInfo,String param){
        // Returns the count of rows changed, which is 0 when no arthas_port row matches the
        // server's id; the port is bound as the given string.
        int update = jdbcTemplate.update("update arthas_port set port = ? where id = ?",new Object[]{param,serverInfo.getId()});
        return update;
    }



}
