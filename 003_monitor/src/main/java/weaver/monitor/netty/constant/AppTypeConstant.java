/*
 * Three application types, each paired with a name whose casing can differ from the constant, e.g.
 * EM7 gives "Em7".
 */
package weaver.monitor.netty.constant;

public enum AppTypeConstant {
    E10("E10"),EM7("Em7"),ESEARCH("Esearch");
    private String name;

    AppTypeConstant(String name ){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }
}
