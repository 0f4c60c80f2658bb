/*
 * Holds one column's row from information_schema.COLUMNS and offers two separate checks: sameName
 * pairs columns by field name alone, and sameStructure tests whether their definitions match.
 */
package com.sd.wyx.entity;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 字段信息（取自 information_schema.COLUMNS）
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ColumnInfo {

    /** 库名称 */
    private String database;

    /** 表名称 */
    private String table;

    /** 字段名称 */
    private String field;

    /** 完整类型，如 varchar(50)、int(11) unsigned */
    private String type;

    /** 是否可空：YES/NO */
    private String isNull;

    /** 默认值，按库返回的原样保存 */
    private String defaultValue;

    /** 键：PRI/UNI/MUL/空 */
    private String key;

    /** 附加属性，如 auto_increment */
    private String extra;

    /** 注释 */
    private String comment;

    /**
     * 字段名相同（忽略大小写）
     */
    public boolean sameName(ColumnInfo other) {
        // A null field on this side never matches, not even another null field.
        return other != null && field != null && field.equalsIgnoreCase(other.getField());
    }

    /**
     * 类型、可空、默认值、键、附加属性、注释都相同（类型忽略大小写）
     */
    public boolean sameStructure(ColumnInfo other) {
        // Type ignores case, but isNull and defaultValue compare exactly, so a null default
        // differs from an empty-string default; key, extra and comment treat empty and null as
        // equal, e.g. key "" matches key null.
        return other != null
                && (type == null ? other.getType() == null : type.equalsIgnoreCase(other.getType()))
                && Objects.equals(isNull, other.getIsNull())
                && Objects.equals(defaultValue, other.getDefaultValue())
                && Objects.equals(emptyToNull(key), emptyToNull(other.getKey()))
                && Objects.equals(emptyToNull(extra), emptyToNull(other.getExtra()))
                && Objects.equals(emptyToNull(comment), emptyToNull(other.getComment()));
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
