/*
 * Row model for an EasyExcel export that describes one deployed service. Each field becomes one
 * column, and the column header is the text in that field's ExcelProperty annotation. All fields
 * are plain strings.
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

/**
 * Lombok generates the getters, setters, both constructors and a builder. The class-level styles
 * give the header row a solid fill with the configured colour index, and make content cells
 * left-aligned, wrapped and 30 high, so long paths wrap instead of being cut off.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@HeadStyle(fillPatternType = FillPatternTypeEnum.SOLID_FOREGROUND, fillForegroundColor = 13)
@ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.LEFT, wrapped = BooleanEnum.TRUE)
@ContentRowHeight(30)
public class MicroServerDocInfo {

    @ColumnWidth(20)
    @ExcelProperty("ip")
    private String ip;

    /**
     * The port is held as text, so empty or non-numeric values reach the sheet unchanged.
     */
    @ColumnWidth(20)
    @ExcelProperty("端口")
    private String serverport;

    @ColumnWidth(20)
    @ExcelProperty("服务名称")
    private String serverName;

    @ColumnWidth(20)
    @ExcelProperty("安装位置")
    private String installPath;

    @ColumnWidth(20)
    @ExcelProperty("日志位置")
    private String logPath;

    @ColumnWidth(20)
    @ExcelProperty("启动服务脚本")
    private String startServerSh;

    @ColumnWidth(20)
    @ExcelProperty("停止服务脚本")
    private String stopServerSh;

    @ColumnWidth(20)
    @ExcelProperty("中间件根路径")
    private String serverDir;

}
