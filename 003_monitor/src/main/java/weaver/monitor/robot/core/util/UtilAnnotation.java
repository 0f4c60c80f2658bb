package weaver.monitor.robot.core.util;

import cn.hutool.core.util.ClassUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class UtilAnnotation {

    /**
     * The classes of the package (and its sub-packages) that carry the annotation.
     */
    @SuppressWarnings("rawtypes")
    public static List<Class> filterClassByType(Class<? extends Annotation> annotation, String packageName) {
        return new ArrayList<>(ClassUtil.scanPackageByAnnotation(packageName, annotation));
    }
}
