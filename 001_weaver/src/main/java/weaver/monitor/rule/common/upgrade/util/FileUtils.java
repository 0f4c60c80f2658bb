package weaver.monitor.rule.common.upgrade.util;

/**
 * The upgrade center's file helper: commons-io FileUtils under the name its callers use.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
