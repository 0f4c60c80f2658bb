package weaver.monitor.rule.common.ui.systemMigration.services.migration;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * Carries the data of the mongodb container (container deployment, container name "mongodb") over
 * an expansion: mongodump into an archive on the mongodb host, and mongorestore from it.
 */
public class MongoService {

    public static final String CONTAINER = "mongodb";

    public static final String ARCHIVE_NAME = "mongodb.archive";

    /**
     * Dumps all databases of the container into dir/mongodb.archive on its host (dir empty: the
     * expansion folder); true when the archive was written.
     */
    public boolean containerMongoDump(String dir) {
        ServerInfo mongo = mongoServer();
        if (mongo == null) {
            LogUtil.writeLog("expand", "", "未找到mongodb服务");
            return false;
        }
        String target = archive(dir);
        String ip = mongo.getMachineInfo().getIp();
        String cmd = "mkdir -p " + quote(new File(target).getParent()) + " && docker exec -i " + CONTAINER + " mongodump --port "
                + quote(mongo.getServerport()) + " -u admin -p " + quote(password())
                + " --authenticationDatabase admin --archive > " + quote(target);
        return run(ip, cmd) && run(ip, "test -s " + quote(target));
    }

    /**
     * Restores dir/mongodb.archive (dir empty: the expansion folder) into the mongodb container on
     * ip (empty: the host of the mongodb service); true when mongorestore succeeded.
     */
    public boolean containerMongoRestore(String dir, String ip) {
        ServerInfo mongo = mongoServer();
        if (mongo == null) {
            LogUtil.writeLog("expand", "", "未找到mongodb服务");
            return false;
        }
        String host = StringUtils.isBlank(ip) ? mongo.getMachineInfo().getIp() : ip;
        String cmd = "docker exec -i " + CONTAINER + " mongorestore --port " + quote(mongo.getServerport())
                + " -u admin -p " + quote(password()) + " --authenticationDatabase admin --drop --archive < " + quote(archive(dir));
        return run(host, cmd);
    }

    private static ServerInfo mongoServer() {
        return ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerName(CONTAINER);
    }

    private static String password() {
        return new InstallBaseService().getPassWordByType(CONTAINER);
    }

    private static String archive(String dir) {
        String folder = StringUtils.isBlank(dir) ? AroundExpandService.EXPAND_PATH + CONTAINER : dir;
        return folder + File.separator + ARCHIVE_NAME;
    }

    private static boolean run(String ip, String cmd) {
        XcShellResult result = XcShellUtils.doLinuxShellRemote2(ip, cmd, "expand");
        LogUtil.writeLog("expand", ip, "mongodb: " + (result == null ? "" : result.getResult()));
        return result != null && result.isSuccess();
    }

    private static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }
}
