/*
 * Enumerates the upgrade policies, each with a key, a display name and a description, and resolves
 * a request value to one of them.
 */
package weaver.monitor.upgrade.entity;

import weaver.monitor.util.Util;

public enum UpPolicyEnum {
    /**
     * 	default：批量升级，整体停服务，全部升级（默认）
     * nodepolling：节点轮询升级
     * onebyone：逐个服务依次升级
     * half：半量升级，存在集群部署的情况下，分两批升级
     * diy：自定义升级
     *
     */
    ONE_BY_ONE("onebyone","逐个服务依次升级",""),
    NODE_POLLING("nodepolling","节点轮询升级",""),
    HALF("half","半量升级","存在集群部署的情况下，分两批升级"),
    DIY("diy","自定义升级",""),
    DEFAULT("default","批量升级","整体停服务，全部升级");
    private String name;
    private String key;
    private String desc;

    private UpPolicyEnum(String key,String name,String desc){
        this.key=key;
        this.name=name;
        this.desc=desc;
    }
    public String getKey(){
        return this.key;
    }
    public String getName(){
        return this.name;
    }
    public String getDesc(){
        return this.desc;
    }
    /**
     * A blank key yields DEFAULT, and a key matching a constant name or key, ignoring case, yields
     * that constant, e.g. "Half" gives HALF; any other text yields null, which callers must check.
     */
    public static UpPolicyEnum keyOf(String key){
        if (Util.isBlank(key)){
            return DEFAULT;
        }
        UpPolicyEnum[] enumList=values();
        for(UpPolicyEnum en:enumList){
            if(en.toString().equalsIgnoreCase(key)||en.getKey().equalsIgnoreCase(key)){
                return en;
            }
        }
        return null;
    }
}
