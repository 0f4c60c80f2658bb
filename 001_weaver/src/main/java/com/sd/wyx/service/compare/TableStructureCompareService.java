/*
 * Compares the table structures of two databases, taking the source as the baseline. Each side is
 * first read into a DataBaseInfo snapshot: a data source is opened, its table names are listed,
 * and the columns of each table are loaded. The snapshots are then matched by table name into
 * missing, added and same-name tables. Each same-name pair is then compared by column name to
 * collect missing, added and structurally different columns. The class is a singleton, reached
 * through getInstance.
 */
package com.sd.wyx.service.compare;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.entity.ColumnInfo;
import com.sd.wyx.entity.DataBaseInfo;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.entity.SyncDataTask;
import com.sd.wyx.entity.TableStructureCompareResult;
import com.sd.wyx.entity.TableStructureInfo;
import com.sd.wyx.utils.DBUtil;
import com.sd.wyx.utils.DataBaseParseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class TableStructureCompareService {
    

    private TableStructureCompareService() {
    }

    /**
     * Holder idiom: the nested class is initialised, and the single instance built, on the first
     * getInstance call, and the JVM's class initialisation makes that creation thread-safe.
     */
    private static class TableStructureCompareServiceHolder {
        private static final TableStructureCompareService HOLDER = new TableStructureCompareService();
    }

    public static TableStructureCompareService getInstance() {
        return TableStructureCompareService.TableStructureCompareServiceHolder.HOLDER;
    }

    /**
     * 对比两个数据库数据结构, 以源库为基准,如果有相同执行的表,但是表结构不一致,那么记录每个表缺少的字段、新增的字段、字段结构不一致以及所有包含
     * 相同名字的表用于比较生成修改表结构的语句
     * @param srcDataSourceInfo
     * @param targetDataSourceInfo
     * @return TableStructureCompareResult 表结构比较结果
     * @throws Exception
     */
    public TableStructureCompareResult compareTableStructure(DataSourceInfo srcDataSourceInfo, DataSourceInfo targetDataSourceInfo) throws Exception{
        // Both databases are read in full before any comparison starts, and an exception from
        // either read ends the call with no partial result.
        DataBaseInfo srcDataBaseInfo = parseDataBaseInfo(srcDataSourceInfo);
        DataBaseInfo targetDataBaseInfo = parseDataBaseInfo(targetDataSourceInfo);
        // The result starts empty; the column lists below are appended to once per same-name
        // table, in source table order.
        TableStructureCompareResult tableStructureCompareResult = new TableStructureCompareResult();
        //1、找出缺少的表(在源库存在,目标库不存在)
        tableStructureCompareResult.setLackOfTables(srcDataBaseInfo.getTableStructureInfos().stream().filter(
                tableStructureInfo -> targetDataBaseInfo.getTableStructureInfos().stream().noneMatch(
                        tableStructureInfo1 -> tableStructureInfo1.sameName(tableStructureInfo))).collect(Collectors.toList()));
        //2、找出新增的表(在源表不存在，在目标库存在)
        tableStructureCompareResult.setAddedTables(targetDataBaseInfo.getTableStructureInfos().stream().filter(tableStructureInfo ->
                srcDataBaseInfo.getTableStructureInfos().stream().noneMatch(tableStructureInfo1 -> tableStructureInfo1.sameName(tableStructureInfo)))
                .collect(Collectors.toList()));
        //3、找出相同表(在源库和目标库都存在)
        tableStructureCompareResult.setSameNameTables(srcDataBaseInfo.getTableStructureInfos().stream().filter(tableStructureInfo ->
                targetDataBaseInfo.getTableStructureInfos().stream().anyMatch(tableStructureInfo1 -> tableStructureInfo1.sameName(tableStructureInfo)))
                .collect(Collectors.toList()));

        //4、比较相同表的字段
        for(TableStructureInfo sameNameTable : tableStructureCompareResult.getSameNameTables()){
            // The same-name list was filtered from the source tables, so at least one match exists
            // here and get(0) cannot fail; if a name occurs twice, only the first table is used.
            TableStructureInfo srcTableStructureInfo = srcDataBaseInfo.getTableStructureInfos().stream().filter(tableStructureInfo
                    -> tableStructureInfo.sameName(sameNameTable)).collect(Collectors.toList()).get(0);
            // Step 3 kept only tables with anyMatch in the target, so this list is never empty
            // either; as with the source, only the first match is used.
            TableStructureInfo targetTableStructureInfo = targetDataBaseInfo.getTableStructureInfos().stream().filter(tableStructureInfo
                    -> tableStructureInfo.sameName(sameNameTable)).collect(Collectors.toList()).get(0);

            //缺失的字段
            tableStructureCompareResult.addLackOfColumns(srcTableStructureInfo.getColumnInfos().stream().filter(columnInfo -> targetTableStructureInfo.getColumnInfos()
                            .stream().noneMatch(columnInfo1 -> columnInfo1.sameName(columnInfo))).collect(Collectors.toList())
            );
            //新增的字段
            tableStructureCompareResult.addAddColumns(targetTableStructureInfo.getColumnInfos().stream().filter(columnInfo -> srcTableStructureInfo.getColumnInfos()
                    .stream().noneMatch(columnInfo1 -> columnInfo1.sameName(columnInfo))).collect(Collectors.toList())
            );
            //结构不一致的字段
            tableStructureCompareResult.addModifiedColumns(srcTableStructureInfo.getColumnInfos().stream().filter(columnInfo -> {
                // A source column with no target counterpart returns false. Missing columns are
                // reported only in the lack-of list.
                List<ColumnInfo> targetSameNames = targetTableStructureInfo.getColumnInfos().stream()
                        .filter(columnInfo1 -> columnInfo1.sameName(columnInfo)).collect(Collectors.toList());
                // For example, if source column "age" has a target column "age" and sameStructure
                // reports a difference, the source column goes into the modified list; an equal
                // structure leaves it out.
                if(targetSameNames.size() > 0){
                    return !targetSameNames.get(0).sameStructure(columnInfo);
                }else {
                    return false;
                }
            }).collect(Collectors.toList()));

        }

        // Lack-of and added tables are not compared column by column; only same-name tables
        // contribute column differences.
        return tableStructureCompareResult;
    }



    /**
     * Builds a snapshot of one database: every table name returned by DataBaseParseUtil, each with
     * its column list and the database name.
     */
    private DataBaseInfo parseDataBaseInfo(DataSourceInfo dataSourceInfo) throws Exception{
        DBType dbType = dataSourceInfo.getDbType();
        // The data source name given in the settings also serves as the database name passed to
        // the table-name lookup and stored on the snapshot.
        DataSource srcDataSource = DBUtil.createdDataSource(dataSourceInfo.getDriver(), dataSourceInfo.getUrl(),dataSourceInfo.getUsername(), dataSourceInfo.getPassword(),dataSourceInfo.getDatasourceName());
        List<String> allTables = DataBaseParseUtil.getAllTableNames(dataSourceInfo.getDatasourceName(), srcDataSource, dbType);
        DataBaseInfo dataBaseInfo = new DataBaseInfo();
        dataBaseInfo.setDbName(dataSourceInfo.getDatasourceName());
        List<TableStructureInfo> tableStructureInfos = new ArrayList<>();
        for(String tableName : allTables){
            // A new task is built for each table and carries the database type, the connection
            // settings and the full table list that the column lookup receives.
            SyncDataTask syncDataTask = new SyncDataTask(null, dbType, dataSourceInfo, null, allTables);
            List<ColumnInfo> columnInfos = DataBaseParseUtil.getTableStruValue(tableName, srcDataSource, syncDataTask);
            TableStructureInfo tableStructureInfo = new TableStructureInfo();
            tableStructureInfo.setColumnInfos(columnInfos);
            tableStructureInfo.setTableName(tableName);
            tableStructureInfo.setDatabase(dataBaseInfo.getDbName());
            tableStructureInfos.add(tableStructureInfo);
        }
        // Tables are stored in the order the table-name lookup returned them, and that order also
        // decides the order of the comparison results.
        dataBaseInfo.setTableStructureInfos(tableStructureInfos);

        return dataBaseInfo;
    }
}
