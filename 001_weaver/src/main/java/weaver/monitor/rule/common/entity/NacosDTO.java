/*
 * Holds one configuration rule record as plain mutable data. Lombok generates the getters,
 * setters, value-based equality, toString, both constructors and a builder, so the class has no
 * logic of its own.
 */
package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NacosDTO {

    private Integer id;

    private String configKey;

    private String refVal;

    private String keyMatchRule;

    private String customModifyType;

    private String modifyRange;

    private String relConfigFile;

    private String note;

    private String effectTime; // 生效时间

    private String replaceId;

}
