/*
 * Maps a row of warn_a_i_analyse_result holding a result text and an id that MyBatis-Plus
 * generates on insert.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("warn_a_i_analyse_result")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnAIAnalyseResult {
    private String result;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
