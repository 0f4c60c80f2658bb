/*
 * Mutable holder of sync options with hand-written accessors. No constructor or initializer sets
 * any field, so each one starts at its Java default: false, 0 or null.
 */
package com.sd.wyx.entity;

public class SyncDataConfig {
    /**
     * Because the accessors are isAll and setAll, bean tooling sees this as a property named all,
     * not isAll.
     */
    private boolean isAll;
    private int term;
    /**
     * Boxed, so unlike term it stays null until set.
     */
    private Long limitSelectSize;
    private String customFieldName;
    private String customFieldValuesString;
    private String customSql;

    private boolean non;


    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    public int getTerm() {
        return term;
    }

    public void setTerm(int term) {
        this.term = term;
    }

    public Long getLimitSelectSize() {
        return limitSelectSize;
    }

    public void setLimitSelectSize(Long limitSelectSize) {
        this.limitSelectSize = limitSelectSize;
    }

    public String getCustomFieldName() {
        return customFieldName;
    }

    public void setCustomFieldName(String customFieldName) {
        this.customFieldName = customFieldName;
    }

    public String getCustomFieldValuesString() {
        return customFieldValuesString;
    }

    public void setCustomFieldValuesString(String customFieldValuesString) {
        this.customFieldValuesString = customFieldValuesString;
    }

    public String getCustomSql() {
        return customSql;
    }

    public void setCustomSql(String customSql) {
        this.customSql = customSql;
    }

    public boolean isNon() {
        return non;
    }

    public void setNon(boolean non) {
        this.non = non;
    }

    @Override
    public String toString() {
        // Prints every field except customSql. Strings are wrapped in single quotes, and a null
        // prints as null without quotes.
        return "SyncDataConfig{" +
                "isAll=" + isAll +
                ", term=" + term +
                ", limitSelectSize=" + limitSelectSize +
                ", customFieldName='" + customFieldName + '\'' +
                ", customFieldValuesString='" + customFieldValuesString + '\'' +
                ", non=" + non +
                '}';
    }
}
