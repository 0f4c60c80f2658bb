/*
 * Plain record of a micro service entry: names, package, main database, module, dependencies, data
 * id, project type and group as strings, with isNeed, isMerge and includeEb held as ints. Lombok
 * adds accessors, a builder and constructors.
 */
package weaver.monitor.rule.common.upgrade.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpMicroServer {
    private String serverName;
    private String id;
    private String productName;
    private String packageName;
    private String mainDb;
    private int isNeed;
    private String module;
    private String desc;
    private String dependentService;
    private String frontModule;
    private int isMerge;
    private int includeEb;
    private String dataId;
    private String projectType;
    private String group;
}
