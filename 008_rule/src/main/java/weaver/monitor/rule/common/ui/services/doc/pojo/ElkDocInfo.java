/*
 * Describes one row of an EasyExcel sheet listing a service deployment. Each String field becomes
 * a column, in the order the fields are declared, and its header is the field's @ExcelProperty
 * text. Rows are built with the Lombok builder or setters and passed to an EasyExcel writer, which
 * applies the class-level head and content styles to every cell.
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
@ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.LEFT , wrapped = BooleanEnum.TRUE)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ElkDocInfo {
    @ColumnWidth(20)
    @ExcelProperty("ip")
    private String ip;

    @ColumnWidth(20)
    @ExcelProperty("端口")
    private String serverport;

    @ColumnWidth(20)
    @ExcelProperty("安装位置")
    private String installPath;

    @ColumnWidth(20)
    @ExcelProperty("服务名称")
    private String serverName;

    @ColumnWidth(20)
    @ExcelProperty("启动服务脚本")
    private String startServerSh;

    @ColumnWidth(20)
    @ExcelProperty("停止服务脚本")
    private String stopServerSh;
}
