package weaver.monitor.util;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.hutool.core.bean.BeanUtil;

/**
 * Beans as maps for the screens.
 */
public class POJOUtil {

    private POJOUtil() {
    }

    /** The bean's properties by name (null ones included); an empty map for null. */
    public static Map<String, Object> beanToMap(Object bean) {
        if (bean == null) {
            return new LinkedHashMap<>();
        }
        return BeanUtil.beanToMap(bean, new LinkedHashMap<>(), false, false);
    }
}
