package com.sd.wyx.constants;

/**
 * 数据同步配置
 */
public class SyncDataConfigConstant {

    /**
     * 无条件
     * */
    public final static int NO_TERM = 1;

    /**
     * 后n条
     * */
    public final static int LIMIT_TERM = 2;

    /**
     * 按照某个字段
     * */
    public final static int CUSTOM_FIELD_TERM = 3;

    /**
     * 自定义SQL条件
     * */
    public final static int CUSTOM_SQL_TERM = 4;

}
