/*
 * Collects the rows an EasyExcel reader delivers, grouped by sheet name, and after the whole
 * workbook is read fills merged ranges so every cell in a range carries the value of its top-left
 * cell. extra() records merge regions below the header, invoke() buffers rows, and
 * doAfterAllAnalysed() applies the regions by matching each field's @ExcelProperty index to the
 * column index through reflection. A negative header count, a reflection failure or a read
 * exception marks the listener invalid, and the collected data is then discarded.
 */
package weaver.monitor.rule.common.ui.util.excel;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellExtraTypeEnum;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.excel.read.listener.ReadListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergeReadNoCacheListener<T> implements ReadListener<T> {

	/**
	 * The number of header rows; sheet row indices are shifted down by it to become positions in a
	 * sheet's data list.
	 */
	private Integer headRowNumber = 0;
	
	private Boolean validity = true;
	
	private Map<String, List<CellExtra>> mergeCellMapList = new HashMap<>();
	
	private Map<String, List<T>> dataListMap = new HashMap<>();

	
	public MergeReadNoCacheListener(int headRowNumber) {
		if (headRowNumber < 0) {
			validity = false;
		}
		this.headRowNumber = headRowNumber;
	}
	
	/**
	 * 获取对象初始值
	 * @param firstRowIndex
	 * @param firstColumnIndex
	 * @param data
	 */
	private Object getInitValueFromList(Integer firstRowIndex, Integer firstColumnIndex, List<T> data) {
		Object filedValue = null;
		T object = data.get(firstRowIndex);
		// Only fields declared on the row's own class are searched, the first field whose
		// annotation index equals the column wins, and null is returned when none matches.
		for (Field field : object.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			ExcelProperty annotation = field.getAnnotation(ExcelProperty.class);
			if (annotation != null && annotation.index() == firstColumnIndex) {
				try {
					filedValue = field.get(object);
					return filedValue;
				} catch (IllegalAccessException e) {
					this.validity = false;
				}
			}
		}
		return filedValue;
	}
	
	/**
	 * 设置对象初始值
	 * @param filedValue
	 * @param rowIndex
	 * @param columnIndex
	 * @param data
	 */
	public void setInitValueToList(Object filedValue, Integer rowIndex, Integer columnIndex, List<T> data) {
		T object = data.get(rowIndex);
		for (Field field : object.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			ExcelProperty annotation = field.getAnnotation(ExcelProperty.class);
			if (annotation != null && annotation.index() == columnIndex) {
				try {
					field.set(object, filedValue);
					break;
				} catch (IllegalAccessException e) {
					this.validity = false;
				}
			}
		}
	}
	
	/**
	 * 解析合并数据
	 * @param data
	 * @param mergeCellList
	 */
	private void explainMergeData(List<T> data, List<CellExtra> mergeCellList) {
		if (mergeCellList != null && mergeCellList.size() > 0) {
    		mergeCellList.forEach(cellExtra -> {
    			// E.g. headRowNumber 1 and a merge over sheet rows 1 to 3 maps to list entries 0
    			// to 2.
    			int firstRowIndex = cellExtra.getFirstRowIndex() - this.headRowNumber;
    			int lastRowIndex = cellExtra.getLastRowIndex() - this.headRowNumber;
    			int firstColumnIndex = cellExtra.getFirstColumnIndex();
    			int lastColumnIndex = cellExtra.getLastColumnIndex();
    			// 合并单元格就需要对对象赋值
    			if (data.size() > firstRowIndex) {
    				Object initValue = getInitValueFromList(firstRowIndex, firstColumnIndex, data);
    				for (int i = firstRowIndex; i <= lastRowIndex; i++) {
    					for (int j = firstColumnIndex; j <= lastColumnIndex; j++) {
    						setInitValueToList(initValue, i, j, data);
    					}
    				}
    			}
    		});
    	}
	}
	
	
	@Override
	public void invoke(T data, AnalysisContext context) {
		String sheetName = context.readSheetHolder().getSheetName();
		List<T> dataList = dataListMap.get(sheetName);
		if (dataList == null) {
			dataList = new ArrayList<>();
			dataList.add(data);
			dataListMap.put(sheetName, dataList);
		} else {
			dataList.add(data);
		}
	}

	@Override
	public void doAfterAllAnalysed(AnalysisContext context) {
		if (this.validity) {
			Set<String> keySet = dataListMap.keySet();
			for(String key : keySet) {
				// A sheet with rows but no recorded merges gets a null list, which
				// explainMergeData ignores.
				explainMergeData(dataListMap.get(key), mergeCellMapList.get(key));
			} 
		} else {
			// An invalid read empties the result, so getDataMap and getDataList then return
			// nothing.
			dataListMap = new HashMap<>();
		}
	}

	@Override
	public void onException(Exception exception, AnalysisContext context) throws Exception {
		this.validity = false;
	}
	
	@Override
	public void extra(CellExtra extra, AnalysisContext context) {
		if (extra.getType() == CellExtraTypeEnum.MERGE &&
				(extra.getRowIndex() + 1) > this.headRowNumber) {
			String sheetName = context.readSheetHolder().getSheetName();
			List<CellExtra> mergeCellList = mergeCellMapList.get(sheetName);
    		if (mergeCellList == null) {
    			mergeCellList = new ArrayList<>();
    			mergeCellList.add(extra);
    			mergeCellMapList.put(sheetName, mergeCellList);
    		} else {
    			mergeCellList.add(extra);
    		}
		}
	}
	
	public Map<String, List<T>> getDataMap() {
		return dataListMap;
	}
	
	/**
	 * 汇总所有sheet的数据
	 * @return
	 */
	public List<T> getDataList() {
		// Concatenates each sheet's rows in the map's key order, which a HashMap does not tie to
		// the order of the sheets.
		Set<String> keySet = dataListMap.keySet();
		ArrayList<T> list = new ArrayList<>();
		for (String key : keySet) {
			List<T> ts = dataListMap.get(key);
			list.addAll(ts);
		}
		return list;
	}
}
