package com.sd.wyx.constants;

/**
 * 索引类型
 */
public enum TableIndexEnum {
    /** 主键 */
    PRIMARY,
    /** 唯一索引 */
    UNIQUE,
    /** 普通索引 */
    NORMAL,
    /** 全文索引 */
    FULLTEXT,
    /** 空间索引 */
    SPATIAL
}
