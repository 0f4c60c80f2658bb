/*
 * MyBatis-Plus CRUD mapper for RemergeSplitDbRule rows of table remerge_split_db_rule.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.remerge.RemergeSplitDbRule;

public interface RemergeSplitDbRuleMapper extends BaseMapper<RemergeSplitDbRule> {
}
