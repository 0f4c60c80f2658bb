/*
 * Plain data holder, with Lombok-generated accessors, for one SQL statement and its associated
 * values.
 */
package com.sd.wyx.entity;

import lombok.Data;

import java.util.List;

@Data
public class InsertSqlInfo {
    private String sql;
    private long dataid;
    private String isUpdate;
    private long pkValue;
    private String deleteStr;
    private int status;
    private long versionID;
    /**
     * Starts as false rather than null.
     */
    private Boolean isCompareOperation = false;
    private List<Object> objectList;
}
