/*
 * Row model for a spreadsheet export of service versions, read through the com.alibaba.excel
 * annotations. It has four string columns in a fixed order, header rows 30 high and content rows
 * 20 high, and Lombok generates the accessors, constructors and builder.
 */
package weaver.monitor.rule.common.ui.bean;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 服务版本模板
 *
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@HeadRowHeight(value = 30)
@ContentRowHeight(value = 20)
@Data
@ExcelIgnoreUnannotated
public class ServerVersionModule implements Serializable {


    @ExcelProperty(value = "是否组合",index = 0)
    private String assemblageFlag;

    @ExcelProperty(value = "服务名",index = 1)
    private String serverName;

    @ExcelProperty(value = "升级时间",index = 2)
    private String updateTime;

    @ExcelProperty(value = "服务当前版本",index = 3)
    private String version;

    private List<SubServerVersionExportDTO> assemblageData;

}
