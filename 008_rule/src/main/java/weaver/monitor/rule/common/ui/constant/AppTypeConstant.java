/*
 * Enumerates the application types, each paired with the display name that getName returns.
 */
package weaver.monitor.rule.common.ui.constant;

public enum AppTypeConstant {
    EMONITOR("Emonitor"), E10("E10"), EM7("Em7"),ESEARCH("Esearch");
    private String name;

    AppTypeConstant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
