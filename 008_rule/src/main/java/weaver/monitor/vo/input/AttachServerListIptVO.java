/*
 * Request naming the servers to act on; attach is a boxed Boolean, so it can arrive as null rather
 * than true or false.
 */
package weaver.monitor.vo.input;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 挂载/卸载 agent 的服务
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachServerListIptVO {
    /** true: attach, false: detach */
    private Boolean attach;
    private List<String> serverList;
}
