/*
 * Holds one row of an EasyExcel sheet describing a middleware install on a monitored node. Fields
 * map to columns in declaration order, each headed by its @ExcelProperty text, and the class-level
 * annotations style the header and body cells.
 */
package weaver.monitor.rule.common.ui.services.doc.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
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
public class EmonitorDocInfo {
    @ExcelProperty("ip")
    private String ip;

    @ExcelProperty("节点名称")
    private String  machineName;

    @ExcelProperty("运维平台中间件位置")
    private String midPath;

    @ExcelProperty("中间件类型")
    private String midType;

    @ExcelProperty("安装位置")
    private String path;

    @ExcelProperty("启动脚本")
    private String startSh;

    @ExcelProperty("停止脚本")
    private String stopSh;

    @ExcelProperty("重启脚本")
    private String restartSh;
}
