/*
 * Runs a one-off table structure comparison between two MySQL data sources and passes the result
 * to SQL generation. The compare call is evaluated first as an argument, so its result and both
 * data source descriptions reach the generation call together. main keeps no return value, and any
 * exception from either service propagates out of main.
 */
package com.sd.wyx;

import com.sd.wyx.constants.DBType;
import com.sd.wyx.entity.DataSourceInfo;
import com.sd.wyx.service.compare.TableStructureCompareService;
import com.sd.wyx.service.generation.TableStructureSqlGenerationService;

public class Test {

    public static void main(String[] args) throws Exception {
        // The source and target below are built with identical settings, so the comparison runs
        // one database against itself.
        DataSourceInfo srcDataSourceInfo = DataSourceInfo.builder()
                .datasourceName("eteams")
                .url("jdbc:mysql://203.0.113.14:3306/eteams?useUnicode=true;useSSL=false;characterEncoding=utf8;serverTimezone=Asia/Shanghai")
                .username("readonly")
                .password("<password>")
                .driver("com.mysql.cj.jdbc.Driver")
                .dbType(DBType.MYSQL)
                .build();

        DataSourceInfo targetDataSourceInfo = DataSourceInfo.builder()
                .datasourceName("eteams")
                .url("jdbc:mysql://203.0.113.14:3306/eteams?useUnicode=true;useSSL=false;characterEncoding=utf8;serverTimezone=Asia/Shanghai")
                .username("readonly")
                .password("<password>")
                .driver("com.mysql.cj.jdbc.Driver")
                .dbType(DBType.MYSQL)
                .build();

        TableStructureSqlGenerationService.getInstance().generationTableStructureSyncSql(
                TableStructureCompareService.getInstance().compareTableStructure(srcDataSourceInfo, targetDataSourceInfo),
                srcDataSourceInfo, targetDataSourceInfo);
    }

}
