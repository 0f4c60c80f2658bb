/*
 * Carries one configuration entry for a task, pairing package and current key/value strings;
 * Lombok generates accessors, equals, a builder and both constructors.
 */
package weaver.monitor.upgrade.infrastructure.dataobject;

import com.alibaba.fastjson.JSONObject;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class ConfigVO {
    private String taskId;
    private String packageName;
    /**
     * Lombok names this boolean's accessors isExistInPackage() and setExistInPackage().
     */
    private boolean isExistInPackage;
    private String packageKey;
    private String packageValue;
    private String currentKey;
    private String currentValue;
    private JSONObject fileDown;
    private String date;
    private String configPath;
}
