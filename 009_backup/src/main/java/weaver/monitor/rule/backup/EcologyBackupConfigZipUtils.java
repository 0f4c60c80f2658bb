/*
 * Finds config backup archives directly inside one directory. It keeps only regular, non-link
 * files named config_ followed by 12 to 14 digits and .zip. Any failure gives an empty list.
 */
package weaver.monitor.rule.backup;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class EcologyBackupConfigZipUtils {

    static final String CONFIG_DIR_NAME = "config";
    // config_ + 12-14 位数字时间戳 + .zip
    private static final Pattern CONFIG_ZIP_PATTERN =
            Pattern.compile("^config_\\d{12,14}\\.zip$");

    private EcologyBackupConfigZipUtils() {
    }

    /**
     * The search does not recurse, and results come in whatever order Files.list yields them. A
     * null, missing or non-directory path returns an empty list, so callers never receive null.
     */
    static List<Path> listConfigZipCandidates(Path configDir) {
        if (configDir == null || !Files.exists(configDir) || !Files.isDirectory(configDir)) {
            return Collections.emptyList();
        }

        try (Stream<Path> stream = Files.list(configDir)) {
            return stream
                    .filter(Objects::nonNull)
                    .filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(p))
                    .filter(p -> {
                        final Path fileNamePath = p.getFileName();
                        if (fileNamePath == null) {
                            return false;
                        }
                        final String fileName = fileNamePath.toString();
                        return CONFIG_ZIP_PATTERN.matcher(fileName).matches();
                    })
                    .collect(Collectors.toList());
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }
}
