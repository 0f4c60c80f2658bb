/*
 * Assembles the AI chat input from three labelled sections, and supplies the separator that goes
 * before each appended data block.
 */
package weaver.monitor.rule.common.warn.ai.format;

public final class ChatInputFormat {

    private static final String WARN_CONTENT_TEMP = "告警内容：\n%s\n关联数据：\n%s\n特殊条件：\n%s";

    public static final String DIVIDING_LINE = "\n-------------------------------------------------------------------\n";

    public static String format(String warnContent, String linkedData, String condition){
        return String.format(WARN_CONTENT_TEMP, warnContent, linkedData, condition);
    }


    /**
     * Throwing here also stops instances from being created through reflection.
     */
    private ChatInputFormat() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
