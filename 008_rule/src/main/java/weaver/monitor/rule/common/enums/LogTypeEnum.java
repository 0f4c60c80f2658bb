/*
 * Enumerates three log kinds, each pairing an integer code from 1 to 3 with a display label, and
 * offers lookups over those codes.
 */
package weaver.monitor.rule.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public enum LogTypeEnum {
    /**
     * 内存日志
     */
    MEMORY(1, "内存日志"),
    /**
     * 线程日志
     */
    THREAD(2, "线程日志"),
    /**
     * JSTACKLOG
     */
    JSTACKLOG(3, "JSTACKLOG");

    private final Integer type;
    private final String name;

    LogTypeEnum(Integer type, String name) {
        this.type = type;
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Collects the codes in declaration order, giving [1, 2, 3].
     */
    public static List<Integer> getLogTypeEnumS() {
        return Arrays.stream(values()).map(orderStatusTypes -> orderStatusTypes.type).collect(Collectors.toList());
    }

    /**
     * Matches codes with Objects.equals, so a null or unknown code such as 4 returns null; a match
     * returns the constant name through toString, not the label, so 2 gives "THREAD".
     */
    public static String getOrderStatusTypes(Integer bizStatus) {
        Optional<LogTypeEnum> opt = Arrays.stream(values())
                .filter(orderStatusEnum -> Objects.equals(orderStatusEnum.getType(), bizStatus)).findFirst();
        if (opt.isPresent()) {
            return opt.get().toString();
        }
        return null;
    }
}
