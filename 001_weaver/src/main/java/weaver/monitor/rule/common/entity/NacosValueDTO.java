/*
 * Carries one configuration key and its value, with comment lines kept both as a list and as a
 * single string. Lombok's @Data supplies the accessors, equality and toString.
 */
package weaver.monitor.rule.common.entity;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NacosValueDTO implements Serializable {

    //注释
    private List<String> Memo;

    private String JsonMemo;

    private String configKey;

    private String configValue;

    /**
     * This is a boxed Boolean, so it can be null as well as true or false, and the builder leaves
     * it null unless it is set.
     */
    private Boolean keepOld;

    private String line;
    
}
