/*
 * Tracks a migration's progress flags and saves them as pretty JSON to MigrationResult.txt in
 * MIGRATION_DIR. Each explicit setter writes the whole object to that file right after changing
 * its field, and get() reads it back. isSuccess is true only when around, server and config are
 * all true.
 */
package weaver.monitor.rule.common.ui.systemMigration.entity;

import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;

import lombok.Data;

import weaver.monitor.rule.common.ui.systemMigration.services.ZipFolderService;
import weaver.monitor.rule.common.util.XcUtils;

@Data
public class MigrationResult {

    private String taskId = "";

    //信创uuid
    private String migrationUuid = "";

    //周边服务迁移结果
    private Boolean around = false;

    //服务迁移结果
    private Boolean server = false;

    //配置文件迁移结果
    private Boolean config = false;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
        save();
    }

    public void setMigrationUuid(String migrationUuid) {
        this.migrationUuid = migrationUuid;
        save();
    }

    public void setAround(Boolean around) {
        this.around = around;
        save();
    }

    public void setServer(Boolean server) {
        this.server = server;
        save();
    }

    public void setConfig(Boolean config) {
        this.config = config;
        save();
    }

    /**
     * Overwrites the file with the current state. An IOException is printed and reported as false,
     * and no setter checks that result.
     */
    private boolean save() {
        String rePath = ZipFolderService.MIGRATION_DIR + File.separator + "MigrationResult.txt";

        try {
            XcUtils.writeContent2File(rePath, JSONUtil.toJsonPrettyStr(this));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static MigrationResult get() {
        String rePath = ZipFolderService.MIGRATION_DIR + File.separator + "MigrationResult.txt";
        try {
            // Returns null when reading fails, so callers must check the result before use.
            return JSONUtil.toBean(XcUtils.readContent2String(rePath), MigrationResult.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public boolean isSuccess() {
        boolean succ = around && server && config;
        return succ;
    }


}
