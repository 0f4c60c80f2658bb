/*
 * EasyExcel calls this handler after each cell is written. It acts only on cells at or below
 * mergeRowIndex in a listed column, compares the typed value with the cell directly above, and
 * either stretches the merged region holding that upper cell or creates a new two-row region.
 * Nothing is merged when the row above is absent from the sheet.
 */
package weaver.monitor.rule.common.ui.util.excel;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;

/**
 * Merges, in the given columns and from row mergeRowIndex on, each cell with the cell above it when
 * both hold the same value, so that repeated values of a group show as one cell.
 */
public class ExcelFillCellMergeStrategy implements CellWriteHandler {

    /**
     * Zero-based sheet row, compared with the absolute row index of the cell; with 1, row 0 is
     * never merged.
     */
    private final int mergeRowIndex;

    private final int[] mergeColumnIndex;

    public ExcelFillCellMergeStrategy(int mergeRowIndex, int[] mergeColumnIndex) {
        this.mergeRowIndex = mergeRowIndex;
        this.mergeColumnIndex = mergeColumnIndex;
    }

    @Override
    public void afterCellDispose(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, List<WriteCellData<?>> cellDataList,
                                 Cell cell, Head head, Integer relativeRowIndex, Boolean isHead) {
        int row = cell.getRowIndex();
        if (row < mergeRowIndex) {
            return;
        }
        // Only the first matching column entry is used, so a column listed twice is merged once.
        for (int column : mergeColumnIndex) {
            if (cell.getColumnIndex() == column) {
                mergeWithPrevRow(writeSheetHolder.getSheet(), cell, row, column);
                break;
            }
        }
    }

    private void mergeWithPrevRow(Sheet sheet, Cell cell, int row, int column) {
        Row prevRow = sheet.getRow(row - 1);
        if (prevRow == null || prevRow.getCell(column) == null) {
            return;
        }
        Object value = valueOf(cell);
        Object prevValue = valueOf(prevRow.getCell(column));
        // A blank, formula or error cell yields null and never merges; numbers compare as Double,
        // so a number 1 and a string "1" stay apart.
        if (value == null || !value.equals(prevValue)) {
            return;
        }
        // The cell above may already end a merged region: that region is stretched to this row.
        List<CellRangeAddress> regions = sheet.getMergedRegions();
        // Example: A4:A5 (rows 3 to 4) is merged and row 5 holds the same value; the region is
        // removed, its last row set to 5 and re-added as rows 3 to 5. POI rejects an overlapping
        // merged region, so removal comes first.
        for (int i = 0; i < regions.size(); i++) {
            CellRangeAddress region = regions.get(i);
            if (region.isInRange(row - 1, column)) {
                sheet.removeMergedRegion(i);
                region.setLastRow(row);
                sheet.addMergedRegion(region);
                return;
            }
        }
        // No region covers the cell above yet, so the new one spans just the two rows.
        sheet.addMergedRegion(new CellRangeAddress(row - 1, row, column, column));
    }

    private static Object valueOf(Cell cell) {
        if (cell.getCellType() == CellType.STRING) {
            return cell.getStringCellValue();
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            return cell.getNumericCellValue();
        }
        if (cell.getCellType() == CellType.BOOLEAN) {
            return cell.getBooleanCellValue();
        }
        return null;
    }
}
