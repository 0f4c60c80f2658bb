package weaver.monitor.rule.common.ui.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Owners of a folder on a robot's machine: the folder, its owner, the user the robot runs as, and
 * the same for the entries below it.
 */
@Data
public class FilePermissionInfoVO {
    private String path;
    private String user;
    private String robotUser;
    private List<FilePermissionInfoVO> childUser = new ArrayList<>();
}
