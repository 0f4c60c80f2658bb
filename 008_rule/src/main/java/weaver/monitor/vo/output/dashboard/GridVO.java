package weaver.monitor.vo.output.dashboard;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 仪表盘槽位：one grid cell of a dashboard layout (table grid) and the card shown in it.
 */
@Data
@NoArgsConstructor
@TableName("grid")
public class GridVO {
    @TableId("id")
    private String id;
    /** width and height of the page the layout was made on */
    private Integer parentX;
    private Integer parentY;
    private Integer enable;
    /** 1: cell of a default layout */
    private Integer def;
    private Date createTime;
    private Date modifyTime;
    /** the card in this cell, kept through card_grid */
    @TableField(exist = false)
    private Card card;

    /** 指标卡片 */
    @Data
    @NoArgsConstructor
    public static class Card {
        private String id;
        private String showName;
        private String cardType;
    }
}
