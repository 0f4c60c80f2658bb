/*
 * Fixed set of deployment modes, each pairing a numeric index with a lower-case type code and a
 * Chinese label, plus static lookups that translate between index and type code by scanning every
 * constant.
 */
package weaver.monitor.rule.common.ui.constant;

/**
 * @Description 集群状态枚举
 */
public enum DeployEnum {

    //单体
    STANDALONE(0,"standalone","单体"),
    MICRO(1,"micro","微服务"),
    MERGE(2,"merge","组合安装"),
    NORMAL(3,"normal","正常安装"),
    ADD(4,"add","补充安装"),
    SPLIT(5,"split","拆分安装"),
    FUSION(6,"fusion","合并安装"),
    REMERGE(7,"remerge","重组");

    private int index;
    private String type;
    private String name;

    private DeployEnum(int index, String type, String name) {
        this.index = index;
        this.type = type;
        this.name = name;
    }

    /**
     * The loop never breaks, so a later match would win; an index with no constant yields an empty
     * string, and a null index fails when it is unboxed for the comparison. Example: getType(5)
     * returns "split".
     */
    public static String getType(Integer index) {
        DeployEnum[] deployEnums = values();
        String type = "";
        for (DeployEnum deployEnum : deployEnums) {
            if (deployEnum.index == index) {
                type = deployEnum.type;
            }
        }
        return type;
    }

    /**
     * Matching is case-sensitive and a miss returns -1, so getIndex("micro") gives 1 but
     * getIndex("MICRO") gives -1; a null type matches nothing and also gives -1.
     */
    public static int getIndex(String type) {
        DeployEnum[] deployEnums = values();
        int index = -1;
        for (DeployEnum deployEnum : deployEnums) {
            if (deployEnum.type.equals(type)) {
                index = deployEnum.index;
            }
        }
        return index;
    }

    /**
     * Unlike getIndex this ignores case, so containType("MICRO") is true even though
     * getIndex("MICRO") is -1.
     */
    public static boolean containType(String type) {
        DeployEnum[] deployEnums = values();
        for (DeployEnum deployEnum : deployEnums) {
            if (deployEnum.type.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
