/*
 * Holds one check result per machine and item; EasyExcel writes each instance as a report row,
 * with the column order, headers and widths fixed by the annotations on the fields.
 */
package weaver.monitor.rule.common.ui.check.pojo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.ui.check.excel.StateCodeConverter;

/**
 * One environment check item of one machine; a row of the check report (the result is column 4).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EnvCheckInfo {
    @ExcelProperty(value = "IP", index = 0)
    @ColumnWidth(18)
    private String ip;

    @ExcelProperty(value = "检查项", index = 1)
    @ColumnWidth(30)
    private String type;

    @ExcelProperty(value = "检查结果", index = 2)
    @ColumnWidth(60)
    private String reason;

    @ExcelProperty(value = "修复建议", index = 3)
    @ColumnWidth(40)
    private String fix;

    /**
     * The status column is written through StateCodeConverter rather than as the raw string, while
     * reason, not this field, fills the check result column.
     */
    @ExcelProperty(value = "状态", index = 4, converter = StateCodeConverter.class)
    @ColumnWidth(12)
    private String result;
}
