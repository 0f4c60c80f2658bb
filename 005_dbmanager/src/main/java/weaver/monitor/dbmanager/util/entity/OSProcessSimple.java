package weaver.monitor.dbmanager.util.entity;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import oshi.software.os.OSProcess;

/**
 * 进程快照，只保存本工具判断进程用到的字段
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OSProcessSimple {
    private String name;
    private String path;
    private String commandLine;
    private Integer processID;
    private String state;

    public static OSProcessSimple getOSProcessSimple(OSProcess osProcess) {
        return OSProcessSimple.builder()
                .name(osProcess.getName())
                .path(osProcess.getPath())
                .commandLine(osProcess.getCommandLine())
                .processID(osProcess.getProcessID())
                .state(osProcess.getState().name())
                .build();
    }

    public static List<OSProcessSimple> getOSProcessSimples(List<OSProcess> osProcess) {
        return osProcess.stream().map(OSProcessSimple::getOSProcessSimple).collect(Collectors.toList());
    }

    /**
     * 进程未退出（非僵尸、非已终止）即视为运行中
     */
    public boolean isRunning() {
        return state != null
                && !OSProcess.State.INVALID.name().equals(state)
                && !OSProcess.State.ZOMBIE.name().equals(state);
    }
}
