/*
 * Carries one row of an EasyExcel sheet for a node's install location and its start and stop
 * scripts. Declaration order fixes the column order, and each header is the field's @ExcelProperty
 * text.
 */
package weaver.monitor.rule.common.ui.services.doc.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.ContentStyle;
import com.alibaba.excel.annotation.write.style.HeadStyle;
import com.alibaba.excel.enums.BooleanEnum;
import com.alibaba.excel.enums.poi.FillPatternTypeEnum;
import com.alibaba.excel.enums.poi.HorizontalAlignmentEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@HeadStyle(fillPatternType = FillPatternTypeEnum.SOLID_FOREGROUND, fillForegroundColor = 13)
@ContentRowHeight(30)
@ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.LEFT, wrapped = BooleanEnum.TRUE)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EmonitorRobotDocInfo {
    @ExcelProperty("ip")
    private String ip;

    @ColumnWidth(60)
    @ExcelProperty("节点名称")
    private String machineName;

    @ColumnWidth(60)
    @ExcelProperty("安装位置")
    private String path;

    @ColumnWidth(60)
    @ExcelProperty("启动脚本")
    private String startSh;

    @ColumnWidth(60)
    @ExcelProperty("停止脚本")
    private String stopSh;
}
