package weaver.monitor.rule.common.ui.util.excel;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.style.column.AbstractColumnWidthStyleStrategy;

/**
 * Gives the columns of an exported sheet fixed widths: widths[i] characters for column i; columns
 * beyond the array keep the default width.
 */
public class AnyMatchColumnWidthStyleStrategy extends AbstractColumnWidthStyleStrategy {

    private final int[] widths;

    public AnyMatchColumnWidthStyleStrategy(int[] widths) {
        this.widths = widths;
    }

    @Override
    protected void setColumnWidth(WriteSheetHolder writeSheetHolder, List<WriteCellData<?>> cellDataList, Cell cell, Head head,
                                  Integer relativeRowIndex, Boolean isHead) {
        // Set once, when the header cell of the column is written.
        if (!Boolean.TRUE.equals(isHead)) {
            return;
        }
        int column = cell.getColumnIndex();
        if (widths != null && column < widths.length) {
            writeSheetHolder.getSheet().setColumnWidth(column, widths[column] * 256);
        }
    }
}
