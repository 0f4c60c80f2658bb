package weaver.monitor.rule.secondev.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;

/**
 * Custom (secondary development) warn ways: jars in the webapp's WEB-INF/lib whose manifest
 * Main-Class is a class of package weaver.monitor.secondDev.warn, the package the warn centre
 * loads custom warn ways from. Manifest attributes: Warn-Way-Name, the name shown (the class's
 * simple name when absent), and Default-Warn-Options, the comma-separated warn names of the
 * options the way is added to when first found, or "*" for all options.
 */
public class SecondDevManager {
    private static final Logger logger = Logger.getLogger(SecondDevManager.class);

    public static final String WARN_WAY_PACKAGE = "weaver.monitor.secondDev.warn.";
    static final String WARN_WAY_NAME = "Warn-Way-Name";
    static final String DEFAULT_WARN_OPTIONS = "Default-Warn-Options";

    public static List<SecondevJarParseResult> getAllWarnWay() {
        return getAllWarnWay(new File(RuntimeUtil.getWebAppRootPath(), "WEB-INF" + File.separator + "lib"));
    }

    /**
     * The warn ways of the jars of one folder; a jar that can't be read or whose class can't be
     * loaded is logged and left out.
     */
    static List<SecondevJarParseResult> getAllWarnWay(File libDir) {
        List<SecondevJarParseResult> rs = new ArrayList<>();
        File[] jars = libDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return rs;
        }
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                Manifest manifest = jarFile.getManifest();
                if (manifest == null) {
                    continue;
                }
                Attributes attributes = manifest.getMainAttributes();
                String mainClass = attributes.getValue(Attributes.Name.MAIN_CLASS);
                if (mainClass == null || !mainClass.trim().startsWith(WARN_WAY_PACKAGE)) {
                    continue;
                }
                Class<?> clazz = Class.forName(mainClass.trim());
                String defaults = StringUtils.trimToEmpty(attributes.getValue(DEFAULT_WARN_OPTIONS));
                rs.add(SecondevJarParseResult.builder()
                        .mainClasses(clazz)
                        .warnWayName(StringUtils.defaultIfBlank(attributes.getValue(WARN_WAY_NAME), clazz.getSimpleName()).trim())
                        .allDefaultWarnOption("*".equals(defaults))
                        .cusDefaultWarnOption("*".equals(defaults) ? new ArrayList<>() : Arrays.stream(defaults.split(","))
                                .map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList()))
                        .build());
            } catch (Exception | LinkageError e) {
                logger.error("custom warn way jar " + jar.getName() + " not loaded", e);
            }
        }
        return rs;
    }
}
