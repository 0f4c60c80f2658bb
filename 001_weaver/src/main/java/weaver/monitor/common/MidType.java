package weaver.monitor.common;

/**
 * Middleware the platform or the managed services run in, with the midType code used in
 * app.properties.
 */
public enum MidType {
    TOMCAT("tomcat", "catalina"),
    TONGWEB("tw", "tongweb"),
    TONGWEB8("tw8", "tongweb"),
    APUSIC("apusic", "apusic"),
    AAS("aas", "apusic"),
    BES("bes", "bes"),
    BES955("bes955", "bes"),
    InforSuiteV10("inforv10", "cvicse"),
    FWCN("fwcn", "catalina"),
    PAS("pas", "pas"),
    TAS("tas", "tas"),
    TONGWEBCloud("twcloud", "tongweb"),
    TONGWEB8Cloud("tw8cloud", "tongweb"),
    BES955Cloud("bes955cloud", "bes"),
    APUSICCloud("aasv10cloud", "apusic"),
    InforSuiteV10Cloud("inforv10cloud", "cvicse");

    private final String midType;

    /** Text that marks this middleware's java process in a command line. */
    private final String cmdSignal;

    MidType(String midType, String cmdSignal) {
        this.midType = midType;
        this.cmdSignal = cmdSignal;
    }

    public String getCmdSignal() {
        return cmdSignal;
    }

    public String getMidType() {
        return midType;
    }

    /**
     * The type for a code, ignoring case; null when the code is unknown or empty.
     */
    public static MidType of(String code) {
        if (code == null) {
            return null;
        }
        for (MidType type : values()) {
            if (type.midType.equalsIgnoreCase(code.trim())) {
                return type;
            }
        }
        return null;
    }
}
