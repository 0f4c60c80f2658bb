package weaver.monitor.robot.core.util;

/**
 * The file operations of commons-io (copy, delete, list, read, write, size) under the robot's
 * util package.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
