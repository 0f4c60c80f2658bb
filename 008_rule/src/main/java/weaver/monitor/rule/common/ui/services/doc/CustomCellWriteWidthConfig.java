/*
 * An EasyExcel column-width strategy called for each written cell: it takes the text of a header
 * cell, or else the string or number of the cell's first data, and measures it. It widens the
 * column only when that width beats the one recorded for the same sheet and column. The map of
 * maxima belongs to the instance, so an instance reused across writes keeps its earlier widths.
 */
package weaver.monitor.rule.common.ui.services.doc;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.style.column.AbstractColumnWidthStyleStrategy;

/**
 * Widens each column of the manual sheets to its longest text (bytes of the UTF-8 text, so Chinese
 * counts wider), at most 255 characters.
 */
public class CustomCellWriteWidthConfig extends AbstractColumnWidthStyleStrategy {

    /**
     * Limit in characters; POI counts column width in 1/256 of a character, hence the
     * multiplication by 256 below.
     */
    private static final int MAX_WIDTH = 255;

    /**
     * Widest text so far, per sheet number and column.
     */
    private final Map<Integer, Map<Integer, Integer>> widths = new HashMap<>();

    @Override
    protected void setColumnWidth(WriteSheetHolder writeSheetHolder, List<WriteCellData<?>> cellDataList, Cell cell, Head head,
                                  Integer relativeRowIndex, Boolean isHead) {
        String text;
        // A data cell whose first data holds neither a string nor a number is skipped and leaves
        // the width unchanged.
        if (Boolean.TRUE.equals(isHead)) {
            text = cell.getStringCellValue();
        } else if (cellDataList != null && !cellDataList.isEmpty() && cellDataList.get(0).getStringValue() != null) {
            text = cellDataList.get(0).getStringValue();
        } else if (cellDataList != null && !cellDataList.isEmpty() && cellDataList.get(0).getNumberValue() != null) {
            text = cellDataList.get(0).getNumberValue().toString();
        } else {
            return;
        }
        // Two characters of padding are added: "abc" gives 3 + 2 = 5, while two Chinese characters
        // take 6 UTF-8 bytes and give 8.
        int width = Math.min(text.getBytes(StandardCharsets.UTF_8).length + 2, MAX_WIDTH);
        Map<Integer, Integer> sheetWidths = widths.computeIfAbsent(writeSheetHolder.getSheetNo(), k -> new HashMap<>());
        Integer current = sheetWidths.get(cell.getColumnIndex());
        // Widths only grow, so a shorter value written later never narrows the column.
        if (current == null || width > current) {
            sheetWidths.put(cell.getColumnIndex(), width);
            writeSheetHolder.getSheet().setColumnWidth(cell.getColumnIndex(), width * 256);
        }
    }
}
