/*
 * Turns a check result string into its CheckResultEnum description for an Excel cell, by
 * upper-casing it and looking up the enum constant of that name.
 */
package weaver.monitor.rule.common.ui.check.excel;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;

public class StateCodeConverter implements Converter<String> {

    @Override
    public WriteCellData<String> convertToExcelData(String result, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) {
        // A null result throws NullPointerException, and a string matching no constant makes
        // valueOf throw IllegalArgumentException.
        return new WriteCellData(CheckResultEnum.valueOf(CheckResultEnum.class, result.toUpperCase()).getDes());
    }
}
