/*
 * Maps upgrade outcomes to an integer code and a Chinese label: 1 for success, 0 for failure and 2
 * for unknown.
 */
package weaver.monitor.upgrade.entity;

public enum UpgradeStatusEnum {
    SUCCESS("成功",1),
    FAIL("失败",0),
    DEFAULT("未知的升级状态",2);
    private int state;
    private String info;

    UpgradeStatusEnum(String info,int state){
        this.state=state;
        this.info=info;
    }
    public int getState(){
        return state;
    }
    public String getInfo(){
        return info;
    }

    /**
     * Only 1 maps to SUCCESS; every other value, including 2, gives FAIL, whereas parse(int)
     * returns DEFAULT for 2.
     */
    public static UpgradeStatusEnum setState(int state){
        if (state==1){
            return SUCCESS;
        }
        return FAIL;

    }
    /**
     * Accepts the constant name, the label or the code as text, so "1" and "SUCCESS" both give
     * SUCCESS; null or unmatched text gives DEFAULT.
     */
    public static UpgradeStatusEnum parse(String info){
        UpgradeStatusEnum[] enumList = values();
        for(UpgradeStatusEnum en : enumList) {
            if(en.toString().equalsIgnoreCase(info) || en.getInfo().equalsIgnoreCase(info) || String.valueOf(en.getState()).equalsIgnoreCase(info)) {
                return en;
            }
        }
        return DEFAULT;
    }
    public static UpgradeStatusEnum parse(int i){
        UpgradeStatusEnum[] enumList = values();
        for(UpgradeStatusEnum en : enumList) {
            if(en.getState() == i) {
                return en;
            }
        }
        return DEFAULT;
    }
}
