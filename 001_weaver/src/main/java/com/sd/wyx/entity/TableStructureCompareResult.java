/*
 * Collects the differences between two table structures into lists that all start empty and are
 * filled through setters or the add methods.
 */
package com.sd.wyx.entity;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class TableStructureCompareResult {
    private List<TableStructureInfo> sameNameTables = new ArrayList<>();
    private List<TableStructureInfo> lackOfTables = new ArrayList<>();
    private List<TableStructureInfo> addedTables = new ArrayList<>();
    private List<ColumnInfo> lackOfColumns = new ArrayList<>();
    private List<ColumnInfo> addedColumns = new ArrayList<>();
    private List<ColumnInfo> modifiedColumns = new ArrayList<>();
    private List<IndexInfo> lackOfIndexes = new ArrayList<>();
    private List<IndexInfo> addedIndexes = new ArrayList<>();
    private List<IndexInfo> modifiedIndexes = new ArrayList<>();


    /**
     * Only missing tables, missing columns and modified columns count. A result whose only
     * non-empty lists are addedColumns or any index list returns false.
     */
    public boolean changed() {
        return lackOfTables.size() > 0 || lackOfColumns.size() > 0 || modifiedColumns.size() > 0 ? true : false;
    }

    /**
     * Appends to the list already held rather than replacing it. A null argument makes addAll
     * throw NullPointerException.
     */
    public void addLackOfColumns(List<ColumnInfo> lackOfColumns) {
        this.lackOfColumns.addAll(lackOfColumns);
    }

    public void addModifiedColumns(List<ColumnInfo> modifiedColumns) {
        this.modifiedColumns.addAll(modifiedColumns);
    }

    public void addAddColumns(List<ColumnInfo> addedColumns) {
        this.addedColumns.addAll(addedColumns);
    }
}
