/*
 * Holds the per-machine outcome of one migration install, identified by IP and name, with one flag
 * for each stage: sending, installing, other steps and saving data.
 */
package weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 迁移中安装实体类
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
@ToString
public class MigrationInstallResult {

    private String ip;
    private String name;
    private Boolean sendResult;

    private Boolean installResult;

    private Boolean otherResult;

    private Boolean saveDataResult;

    /**
     * 用于判断本次迁移结果
     * @return [boolean] 是否本次迁移成功
     */
    public boolean isAllSuccess() {
        // Unboxing a null flag here throws NullPointerException.
        return sendResult && installResult && otherResult && saveDataResult;
    }
}
