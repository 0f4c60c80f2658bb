package weaver.monitor.vo.input;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统视图查询请求（无查询条件）
 */
@Data
@NoArgsConstructor
public class SystemViewIptVO {
}
