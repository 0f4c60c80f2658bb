/*
 * MyBatis-Plus CRUD mapper whose entity is the nested GridVO.Card type.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.vo.output.dashboard.GridVO;

public interface CardMapper extends BaseMapper<GridVO.Card> {
}
