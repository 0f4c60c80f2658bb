/*
 * Row bean for the around services sheet. Each field becomes one column headed by its
 * ExcelProperty text, with columns in declaration order. Lombok supplies the accessors, both
 * constructors and the builder.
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
import lombok.ToString;

/**
 * @Description: 周边服务运维手册表格实体类
 */
@ContentRowHeight(30) //指定数据行的行高, 单位为 points
@ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.LEFT, wrapped = BooleanEnum.TRUE) //指定数据的样式。
@HeadStyle(fillPatternType = FillPatternTypeEnum.SOLID_FOREGROUND, fillForegroundColor = 13) //指定表头的样式，主要通过背景色区分
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class AroundServerDocInfo {
    @ColumnWidth(20)
    @ExcelProperty(value = "ip")
    private String ip;

    /**
     * Filled by BeanUtils.copyProperties in generateAroundDocInfo, which matches by property name,
     * so these field names must keep matching the source's; ip is set separately.
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "端口")
    private String serverport;

    @ColumnWidth(20)
    @ExcelProperty(value = "安装位置")
    private String installPath;

    @ColumnWidth(20)
    @ExcelProperty(value = "服务名称")
    private String serverName;

    @ColumnWidth(20)
    @ExcelProperty(value = "启动服务脚本")
    private String startServerSh;

    @ColumnWidth(20)
    @ExcelProperty(value = "停止服务脚本")
    private String stopServerSh;
}
