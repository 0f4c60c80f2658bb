package weaver.monitor.rule.common.entity;

import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OSProcessSimple {
    private Integer processID;

    private String name;

    private Boolean running;

    private String user;

    private String commandLine;

    private List<String> arguments;

    private String path;

    private Map<String,Object> prop;

    private String currentWorkingDirectory;
}
