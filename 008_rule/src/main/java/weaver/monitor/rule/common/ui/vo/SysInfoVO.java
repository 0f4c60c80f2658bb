/*
 * Lombok adds a builder and both constructors; result is a LinkedHashMap, so its entries keep
 * their insertion order.
 */
package weaver.monitor.rule.common.ui.vo;

import java.util.LinkedHashMap;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A titled group of system addresses.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SysInfoVO {
    private String name;
    private String description;
    private LinkedHashMap<String, String> result;
}
