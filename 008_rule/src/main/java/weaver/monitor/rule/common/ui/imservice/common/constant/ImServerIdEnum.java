/*
 * Enumerates IM service identifiers, pairing each constant with a name string identical to the
 * constant's own identifier and an integer id; every id in the list is distinct, so an id such as
 * 100 (HANDLE1) or 213 (CONNECT1_WS) selects exactly one constant.
 */
package weaver.monitor.rule.common.ui.imservice.common.constant;

/**
 * IM 服务 ID 枚举
 *
 */
public enum  ImServerIdEnum {
    /**
     * 服务ID
     */
    WEAVER_IM_GROUP1_SID("WEAVER_IM_GROUP1_SID", 117),
    WEAVER_IM_HELPER1_SID("WEAVER_IM_HELPER1_SID", 120),
    WEAVER_IM_PPCHAT1_SID("WEAVER_IM_PPCHAT1_SID", 119),
    WEAVER_IM_CONNECT1_WS_SID("WEAVER_IM_CONNECT1_WS_SID", 213),
    WEAVER_IM_CONNECT1_TCP_SID("WEAVER_IM_CONNECT1_TCP_SID", 203),
    WEAVER_IM_AI1_SID("WEAVER_IM_AI1_SID", 116),
    WEAVER_IM_API1_SID("WEAVER_IM_API1_SID", 118),
    WEAVER_IM_ASYNC1_SID("WEAVER_IM_ASYNC1_SID", 124),
    WEAVER_IM_CENTER1_SID("WEAVER_IM_CENTER1_SID", 108),
    WEAVER_IM_DATA1_SID("WEAVER_IM_DATA1_SID", 121),
    WEAVER_IM_DBPROXY1_SID("WEAVER_IM_DBPROXY1_SID", 107),
    WEAVER_IM_HANDLE1_SID("WEAVER_IM_HANDLE1_SID", 100),
    WEAVER_IM_HOOK1_SID("WEAVER_IM_HOOK1_SID", 111),
    WEAVER_IM_LOGIN1_SID("WEAVER_IM_LOGIN1_SID", 123),
    WEAVER_IM_MDBPROXY1_SID("WEAVER_IM_MDBPROXY1_SID", 109),
    WEAVER_IM_NOSQL1_SID("WEAVER_IM_NOSQL1_SID", 106),
    WEAVER_IM_PROXY1_SID("WEAVER_IM_PROXY1_SID", 122),
    WEAVER_IM_PUSH1_SID("WEAVER_IM_PUSH1_SID", 110),
    WEAVER_IM_SQL1_SID("WEAVER_IM_SQL1_SID", 104),
    WEAVER_IM_STATE1_SID("WEAVER_IM_STATE1_SID", 101),
    WEAVER_IM_SYSMSG1_SID("WEAVER_IM_SYSMSG1_SID", 114),
    WEAVER_IM_THIRD1_SID("WEAVER_IM_THIRD1_SID", 115),
    WEAVER_IM_WRAP1_SID("WEAVER_IM_WRAP1_SID", 130),
    WEAVER_IM_WUKONG1_SID("WEAVER_IM_WUKONG1_SID", 140),
    WEAVER_IM_IMPORT1_SID("WEAVER_IM_IMPORT1_SID", 150);

    /**
     * Equal to the constant's declared identifier unless changed through setName.
     */
    private String name;

    private int id;

    ImServerIdEnum(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Enum constants are single shared instances, so this changes the name seen by every user of
     * the constant in the JVM.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * Like setName, this mutates the shared constant, so a later getId anywhere returns the new
     * value.
     */
    public void setId(int id) {
        this.id = id;
    }
}
