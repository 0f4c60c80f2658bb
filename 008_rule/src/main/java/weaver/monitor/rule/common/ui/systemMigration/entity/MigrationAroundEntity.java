/*
 * Describes one surrounding service to migrate: target machine, task, server name, install path,
 * port and an optional front source file. The static factory reads aroundServerMigration.json from
 * the migration directory and turns each element of its top-level JSON array into one entity. Each
 * entity is stamped with the caller's task id. The factory returns null when the file is absent,
 * is not a regular file, holds an empty array, or fails to parse. Callers must therefore handle
 * null rather than an empty list.
 */
package weaver.monitor.rule.common.ui.systemMigration.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

public class MigrationAroundEntity {

    private String targetMachineId;
    private String taskId;
    private String serverName;
    private String installPath;
    private String port;
    /**
     * Stays null unless the configured value has more than one character.
     */
    private String e10frontSourceFile;

    public String getE10frontSourceFile() {
        return e10frontSourceFile;
    }

    public void setE10frontSourceFile(String e10frontSourceFile) {
        this.e10frontSourceFile = e10frontSourceFile;
    }

    public static List<MigrationAroundEntity> fakeAroundEntityList(String taskId) {
        List<MigrationAroundEntity> entityList;
        File file = new File(ZipFolderService.MIGRATION_DIR + File.separator + "aroundServerMigration.json");
        // A directory with the expected name also counts as missing.
        if (!file.exists() || !file.isFile()) {
            SystemMigrationLogger.info("请配置周边服务迁移json数据");
            return null;
        }

        String aroundConfigStr = ZookeeperService.readFileToString(ZipFolderService.MIGRATION_DIR + File.separator + "aroundServerMigration.json");

        try {
            JSONArray array = JSONArray.parseArray(aroundConfigStr);

            // An empty or null array yields null, not an empty list, matching the missing-file
            // case.
            if (null == array || array.size() <= 0) {
                return null;
            }

            entityList = new ArrayList<>();
            for (Object obj : array) {
                // Each element must be a JSON object; any other element throws here and is handled
                // by the catch below.
                JSONObject jsonObject = (JSONObject) obj;
                // Absent keys read as null; none of these values is validated.
                String serverName = jsonObject.getString("serverName");
                String installPath = jsonObject.getString("installPath");
                String port = jsonObject.getString("port");
                String targetMachineId = jsonObject.getString("targetMachineId");
                String e10frontSourceFile = jsonObject.getString("e10frontSourceFile");
                MigrationAroundEntity entity = new MigrationAroundEntity();
                // Filters out empty and one-character values: "" or "x" leave the field null,
                // while "ab" is stored.
                if (null != e10frontSourceFile && e10frontSourceFile.length() > 1) {
                    entity.setE10frontSourceFile(e10frontSourceFile);
                }
                entity.setTaskId(taskId);
                entity.setTargetMachineId(targetMachineId);
                entity.setServerName(serverName);
                entity.setInstallPath(installPath);
                entity.setPort(port);
                entityList.add(entity);
            }
        } catch (Exception e) {
            // Any parse or cast error discards every entry built so far and returns null.
            e.printStackTrace();
            SystemMigrationLogger.info("解析aroundServerMigration.json中配置的数据出错");
            return null;
        }

        return entityList;
    }

    public MigrationAroundEntity() {
    }


    public String getTargetMachineId() {
        return targetMachineId;
    }

    public void setTargetMachineId(String targetMachineId) {
        this.targetMachineId = targetMachineId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
