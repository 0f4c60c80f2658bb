/*
 * Serves a dashboard card's icon as a base64 string, reading the PNG from the classpath once per
 * card type and caching the result in a static concurrent map.
 */
package weaver.monitor.rule.common.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 首页看板卡片的图标：classpath 下 dashboard/icons/&lt;cardType&gt;.png
 */
public class DashBoardCardConstant {

    public static final String ICON_DIR = "dashboard/icons/";

    private static final Map<String, String> ICON_CACHE = new ConcurrentHashMap<>();

    /**
     * The card type's icon as base64; a type without an icon file is returned as it is.
     */
    public static String getIconBase64(String cardType) {
        if (cardType == null) {
            return null;
        }
        // readIcon returns an empty string rather than null, because computeIfAbsent would store
        // nothing for null and icon.isEmpty() would then fail. As a result, a missing file or read
        // error is cached as "" and that type is never read again.
        String icon = ICON_CACHE.computeIfAbsent(cardType, DashBoardCardConstant::readIcon);
        return icon.isEmpty() ? cardType : icon;
    }

    private static String readIcon(String cardType) {
        try (InputStream in = DashBoardCardConstant.class.getClassLoader().getResourceAsStream(ICON_DIR + cardType + ".png")) {
            if (in == null) {
                return "";
            }
            return Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }
}
