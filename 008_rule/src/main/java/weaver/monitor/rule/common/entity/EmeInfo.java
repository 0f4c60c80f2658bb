package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/** a machine's memory sample (MEM_INFO): use and swap use in percent */
@TableName("mem_info")
@Data
@NoArgsConstructor
public class EmeInfo {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Date infoTime;

    private String ip;

    private Double memUsage;

    private Double swapUsage;
}
