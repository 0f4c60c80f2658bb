package weaver.monitor.i18n.common;

/**
 * Language of the request being served on this thread (7 Simplified Chinese, 8 English,
 * 9 Traditional Chinese), set at login.
 */
public class ThreadVarLanguage {

    public static final int DEFAULT_LANGUAGE = 7;

    private static final ThreadLocal<Integer> LANGUAGE = new ThreadLocal<>();

    private ThreadVarLanguage() {
    }

    /** Sets the language from its id; a missing or non-numeric id means the default. */
    public static void setLanguage(String languageId) {
        try {
            LANGUAGE.set(Integer.parseInt(languageId.trim()));
        } catch (RuntimeException e) {
            LANGUAGE.set(DEFAULT_LANGUAGE);
        }
    }

    public static int getLang() {
        Integer lang = LANGUAGE.get();
        return lang == null ? DEFAULT_LANGUAGE : lang;
    }
}
