/*
 * Integer codes for warning options: query ways (MonitorDataSourceOperating.getData checks the
 * literal values 1 to 6), option categories and post-warning operation types.
 */
package weaver.monitor.rule.common.warnCenter.constant;

public class WarnConstants {

    /**
     * Query way 1 loads a class by reflection and way 2 runs stored SQL; ways 3 to 6 build queries
     * over a recent time window.
     */
    public static final int WARN_OPTION_QUERY_WAY_JAVA = 1;
    public static final int WARN_OPTION_QUERY_WAY_SQL = 2;
    public static final int WARN_OPTION_QUERY_WAY_1_MIN_FIELD_DIFF = 3;

    public static final int WARN_OPTION_QUERY_WAY_6_MIN_FIELD_AVG = 4;
    public static final int WARN_OPTION_QUERY_WAY_1_MIN_FIELD_AVG = 5;
    public static final int WARN_OPTION_QUERY_WAY_3_MIN_FIELD_AVG = 6;


    public static final int WARN_OPTION_CATEGORY_ALL = 0;

    public static final int WARN_OPTION_CATEGORY_APP_SERVER = 1;
    public static final int WARN_OPTION_CATEGORY_MACHINE = 2;
    public static final int WARN_OPTION_CATEGORY_AROUND_SERVER = 3;

    public static final int WARN_AFTER_OPERATION_TYPE_CLASS = 0;
    public static final int WARN_AFTER_OPERATION_TYPE_DELETELOG=1;
    public static final int WARN_AFTER_OPERATION_TYPE_RESTART=2;

    public static final int WARN_AFTER_OPERATION_TYPE_OUTPUT_THREAD=3;

}
