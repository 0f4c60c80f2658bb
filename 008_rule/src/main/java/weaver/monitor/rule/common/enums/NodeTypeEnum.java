/*
 * Enumerates the monitored node kinds, each pairing a lowercase type code with a display name, and
 * maps a type code back to the constant's name.
 */
package weaver.monitor.rule.common.enums;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public enum NodeTypeEnum {
    /**
     * server
     */
    SERVER("server", "服务"),
    /**
     * 数据库
     */
    DB("db", "数据库");

    private final String type;
    private final String name;

    NodeTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in declaration order and compares codes with Objects.equals, so "db"
     * yields "DB" through the default toString, while null or an unknown code matches nothing and
     * yields null.
     */
    public static String getOrderStatusTypes(String bizStatus) {
        Optional<NodeTypeEnum> opt = Arrays.stream(values())
                .filter(orderStatusEnum -> Objects.equals(orderStatusEnum.getType(), bizStatus)).findFirst();
        if (opt.isPresent()) {
            return opt.get().toString();
        }
        return null;
    }
}
