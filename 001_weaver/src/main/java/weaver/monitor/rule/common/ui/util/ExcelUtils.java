package weaver.monitor.rule.common.ui.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.enums.CellExtraTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.metadata.WriteSheet;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.rule.common.ui.util.excel.MergeReadNoCacheListener;
import weaver.monitor.rule.common.util.StringUtils;

public class ExcelUtils {

    /**
     * @param file           文件
     * @param clas           解析实体
     * @param headRowNumber: excel文件的头行数
     * @return {@link List<E>} 返回所有sheet页解析的结果集
     * @description: 读取excel表格的所有的sheet页的数据（不是流式读取，传入的file中不应该过大）
     */
    @Deprecated
    public static <E> List<E> MergeReadFromAllSheetToList(File file, Class<E> clas, int headRowNumber) {
        // 创建一个监听器来处理读取的数据
        MergeReadNoCacheListener<E> readNoCacheListener = new MergeReadNoCacheListener<>(headRowNumber);
        // 构建读取对象,读取excel所有sheet工作簿的数据
        EasyExcel.read(file, clas, readNoCacheListener).extraRead(CellExtraTypeEnum.MERGE).headRowNumber(headRowNumber).doReadAll();
        // The list is complete only after doReadAll has gone through every sheet. headRowNumber
        // goes to both the listener and the reader.
        return readNoCacheListener.getDataList();
    }

    /**
     * @param file           excel文件
     * @param clas           实体类
     * @param headRowNumber: excel文件的头行数
     * @return {@link Map} 返回所有sheet页解析的结果集,存储在map中,key为sheet名称，value为解析的结果集
     * @description: 读取excel表格的所有的sheet页的数据（不是流式读取，传入的file中不应该过大）
     */
    @Deprecated
    public static <E> Map<String, List<E>> MergeReadFromAllSheetToMap(File file, Class<E> clas, int headRowNumber) {
        // 创建一个监听器来处理读取的数据
        MergeReadNoCacheListener<E> readNoCacheListener = new MergeReadNoCacheListener<>(headRowNumber);
        // 构建读取对象,读取excel所有sheet工作簿的数据
        EasyExcel.read(file, clas, readNoCacheListener).extraRead(CellExtraTypeEnum.MERGE).headRowNumber(headRowNumber).doReadAll();
        return readNoCacheListener.getDataMap();
    }

    /**
     * @param sheetDataMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @param clas:         表头的实体类
     * @param outFile:      生成的文件的位置
     * @description: 创建excel文件 ⚠️ 这个接口运行时需要配置策略CellWriteHandler[]，如果没有策略，请使用⬇️
     * @see ExcelUtils#exportExcelToFile(String, Class, Map)
     */
    @Deprecated
    public static <E> void createExcelData(File outFile, Class<E> clas, Map<String, List<E>> sheetDataMap, List<CellWriteHandler> strategies) {
        // 创建excel写入对象
        ExcelWriterBuilder builder = EasyExcel.write(outFile);
        // A null strategy list throws NullPointerException before any file is opened. Handlers are
        // registered in list order.
        for (CellWriteHandler strategy : strategies) {
            builder = builder.registerWriteHandler(strategy);
        }
        final ExcelWriter excelWriter = builder.build();
        try {
            Set<String> keySet = sheetDataMap.keySet();
            int i = 0;
            // Sheet indexes follow keySet iteration order. Passing a LinkedHashMap fixes the sheet
            // order to insertion order.
            for (String key : keySet) {
                //写sheet时，按照excel对象的表头写入第一行
                WriteSheet writeSheet = EasyExcel.writerSheet(i++, key).head(clas).build();
                //写每一个sheet中的内容
                excelWriter.write(sheetDataMap.get(key), writeSheet);
            }
        } finally {
            // Any exception from writing propagates to the caller. Unlike exportExcelToFile, this
            // method never reports false.
            excelWriter.finish();
        }
    }


    /**
     * 将符合实体类的{@param Map<String, List<E>>}数据导出成excel文件
     *
     * @param outFile       excel文件地址
     * @param clas          对应导出数据的实体类
     * @param sheetDataMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @param strategyList: ⚠️ 目的格式，如导出的颜色等样式
     * @description 执行一次重新写入一遍
     */
    public static <E> Boolean exportExcelToFile(String outFile, Class<E> clas,
                                                Map<String, List<E>> sheetDataMap, List<CellWriteHandler> strategyList) {
        // Only failures inside the try turn into false. A null strategyList fails in the loop
        // above and is thrown rather than returned.
        boolean flag = true;
        // 创建excel写入对象
        ExcelWriterBuilder builder = EasyExcel.write(outFile);
        for (CellWriteHandler strategy : strategyList) {
            builder = builder.registerWriteHandler(strategy);
        }
        // The writer is closed even when writing fails, so the target file is released.
        try (ExcelWriter excelWriter = builder.build()) {
            Set<String> keySet = sheetDataMap.keySet();
            int i = 0;
            for (String key : keySet) {
                //写sheet时，按照excel对象的表头写入第一行
                WriteSheet writeSheet = EasyExcel.writerSheet(i++, key).head(clas).build();
                //写每一个sheet中的内容
                excelWriter.write(sheetDataMap.get(key), writeSheet);
            }
            // Calling finish inside the try means a failure while flushing is caught and reported
            // as false.
            excelWriter.finish();
        } catch (Exception e) {
            flag = false;
            LogUtil.writeErrorLog("excelUtils", "导出excel数据失败", e);
        }
        return flag;
    }

    /**
     * 将符合实体类的{@param Map<String, List<E>>}数据导出成excel文件
     *
     * @param outFile       excel文件地址
     * @param clas          对应导出数据的实体类
     * @param sheetDataMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @description 执行一次重新写入一遍，执行不适用格式的导出
     */
    public static <E> Boolean exportExcelToFile(String outFile, Class<E> clas, Map<String, List<E>> sheetDataMap) {
        // An empty list means no style handlers are registered.
        return exportExcelToFile(outFile, clas, sheetDataMap, new ArrayList<>());
    }

    /**
     * @param sheetListMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @param outFile:      生成的文件的位置
     * @description: 不指定表头实体类，将数据导出成excel文件
     * @others: 执行一次重新写入一遍
     * @return {@link Boolean} true代表写入成功，false或异常代表写入失败
     */
    public static <E> Boolean exportExcelToFile(String outFile, Map<String, List<E>> sheetListMap) {
        // A null head class means no header entity is bound to the sheets.
        return exportExcelToFile(outFile, null, sheetListMap);
    }

    /**
     * @param outputStream  流
     * @param clas          需要导出的实体类
     * @param sheetDataMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @param strategyList: ⚠️ 目的格式，如导出的颜色等样式,如果不需要可以不需要
     * @description 将符合实体类的{@param Map<String, List<E>>}数据导出到outputStream中
     * @return {@link Boolean} true代表写入成功，false或异常代表写入失败
     */
    public static <E> Boolean exportExcelToOutputStream(OutputStream outputStream, Class<E> clas,
                                                        Map<String, List<E>> sheetDataMap, List<CellWriteHandler> strategyList) {
        // Same rule as the file variant: a null strategyList throws instead of returning false.
        boolean flag = true;
        // 创建excel写入对象
        ExcelWriterBuilder builder = EasyExcel.write(outputStream);
        for (CellWriteHandler strategy : strategyList) {
            builder = builder.registerWriteHandler(strategy);
        }
        try (ExcelWriter excelWriter = builder.build()) {
            Set<String> keySet = sheetDataMap.keySet();
            int i = 0;
            // Each map key becomes one sheet. The index counts up from 0 in iteration order.
            for (String key : keySet) {
                //写sheet时，按照excel对象的表头写入第一行
                WriteSheet writeSheet = EasyExcel.writerSheet(i++, key).head(clas).build();
                //写每一个sheet中的内容
                excelWriter.write(sheetDataMap.get(key), writeSheet);
            }
            // Must run inside the try so flush errors become false.
            excelWriter.finish();
        } catch (Exception e) {
            flag = false;
            LogUtil.writeErrorLog("excelUtils", "导出excel数据失败", e);
        }
        return flag;
    }

    /**
     * 将符合实体类的{@param Map<String, List<E>>}数据导出到outputStream中
     *
     * @param outputStream  流
     * @param clas          对应导出数据的实体类
     * @param sheetDataMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @description 执行一次重新写入一遍，执行不适用格式的导出
     */
    public static <E> Boolean exportExcelToOutputStream(OutputStream outputStream, Class<E> clas, Map<String, List<E>> sheetDataMap) {
        // An empty list means no style handlers are registered.
        return exportExcelToOutputStream(outputStream, clas, sheetDataMap, new ArrayList<>());
    }

    /**
     * @param sheetListMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @description: 不指定表头实体类，将数据导出到outputStream中
     * @others: 执行一次重新写入一遍
     * @return {@link Boolean} true代表写入成功，false或异常代表写入失败
     */
    public static <E> Boolean exportExcelToOutputStream(OutputStream outputStream, Map<String, List<E>> sheetListMap) {
        // A null head class means no header entity is bound to the sheets.
        return exportExcelToOutputStream(outputStream, null, sheetListMap);
    }


    /**
     * @param data          excel数据
     * @param clas          实体类
     * @param strategyList: ⚠️ 目的格式，如导出的颜色等样式,如果不需要可以不需要
     * @description: 将符合实体类的{@param data}数据导出到outputStream中
     * @return {@link Boolean} true代表写入成功，false或异常代表写入失败
     */
    public static <E> Boolean exportExcelToOutputStream(OutputStream outputStream, Class<E> clas, List<E> data, List<CellWriteHandler> strategyList) {
        boolean flag = true;
        // 创建excel写入对象
        ExcelWriterBuilder builder = EasyExcel.write(outputStream);
        for (CellWriteHandler strategy : strategyList) {
            builder = builder.registerWriteHandler(strategy);
        }
        try (ExcelWriter excelWriter = builder.build()) {
            //写sheet时，按照excel对象的表头写入第一行
            WriteSheet writeSheet = EasyExcel.writerSheet().head(clas).build();
            //写sheet中的内容
            excelWriter.write(data, writeSheet);
            excelWriter.finish();
        } catch (Exception e) {
            flag = false;
            LogUtil.writeErrorLog("excelUtils", "导出excel数据失败", e);
        }
        return flag;
    }

    /**
     * @param data  excel的数据
     * @param clas  对应导出数据的实体类
     * @param outputStream  输出流
     * @description 将符合实体类的{@param data}数据导出成excel文件流
     * @return {@link Boolean} true代表写入成功，false或异常代表写入失败
     */
    public static <E> Boolean exportExcelToOutputStream(OutputStream outputStream, Class<E> clas, List<E> data) {
        // An empty list means no style handlers are registered.
        return exportExcelToOutputStream(outputStream, clas, data, new ArrayList<>());
    }

    /**
     * @param data:    excel的数据
     * @param outputStream 输出流
     * @description: 不指定表头实体类，将数据导出到outputStream中
     * @others: 执行一次重新写入一遍
     * @return {@link Boolean} true代表写入成功，false或异常代表写入失败
     */
    public static <E> Boolean exportExcelToOutputStream(OutputStream outputStream, List<E> data) {
        // A null head class means no header entity is bound to the sheets.
        return exportExcelToOutputStream(outputStream, null, data);
    }

    /**
     * @param outFile       excel文件地址
     * @param clas          对应导出数据的实体类
     * @param sheetDataMap: 所有sheet页的数据(key为sheet的名字，value为sheet页数据)
     * @param strategyList: ⚠️ 目的格式，如导出的颜色等样式
     * @return: java.lang.Boolean
     * @description: 对于导出Excel过程的校验器，不符合条件的不进行导出
     */
    private static <E> Boolean check(String outFile, Class<E> clas,
                                     Map<String, List<E>> sheetDataMap, List<CellWriteHandler> strategyList) {
        boolean available = true;
        if (StringUtils.isEmpty(outFile)) {
            available = false;
            LogUtil.writeLog("ExcelUtils", "【ExcelUtils-check-error】" + "目标导出文件地址为空，不进行导出动作");
        }
        if (clas == null) {
            available = false;
            LogUtil.writeLog("ExcelUtils", "【ExcelUtils-check-info】" + outFile + ": 导出文件头为空，将不导出表头");
        }
        if (sheetDataMap == null || sheetDataMap.size() == 0) {
            available = false;
            LogUtil.writeLog("ExcelUtils", "【ExcelUtils-check-error】" + outFile + ": 目标导出数据为空，不进行导出动作");
        }
        if (strategyList == null || strategyList.size() == 0) {
            available = false;
            LogUtil.writeLog("ExcelUtils", "【ExcelUtils-check-info】" + outFile + ": 目标导出格式不适用，不进行导出动作");
        }
        return available;
    }
}
