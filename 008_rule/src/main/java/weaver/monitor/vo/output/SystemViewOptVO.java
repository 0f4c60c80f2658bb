/*
 * Whole system view returned to the page: the list of areas and the list of node relations, sent
 * in one object; either list may be null or empty.
 */
package weaver.monitor.vo.output;

import java.util.List;

import weaver.monitor.rule.common.entity.SystemRelation;
import weaver.monitor.rule.common.entity.SystenArea;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统视图：区域和节点关系
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemViewOptVO {
    private List<SystenArea> systemArea;
    private List<SystemRelation> systemRelations;
}
