/*
 * Recognises working directories left under a backup root. A name qualifies when it starts with
 * ecology_backup_temp_ followed by an identifier. listBackupTempDirCandidates returns the matching
 * non-link subdirectories, or an empty list for null, missing or unreadable input.
 */
package weaver.monitor.rule.backup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class EcologyBackupTempDirUtils {

    static final String TEMP_DIR_PREFIX = "ecology_backup_temp_";

    private static final int TEMP_DIR_ID_MIN_LEN = 32;
    /**
     * Accepts 32 hex digits or a hyphenated UUID directly after the prefix, with anything allowed
     * after it.
     */
    private static final java.util.regex.Pattern TEMP_DIR_PATTERN = java.util.regex.Pattern.compile(
            "^" + java.util.regex.Pattern.quote(TEMP_DIR_PREFIX)
                    + "(?:[0-9a-fA-F]{" + TEMP_DIR_ID_MIN_LEN + "}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}).*$"
    );

    private EcologyBackupTempDirUtils() {
    }

    static boolean isBackupTempDirName(String dirName) {
        if (dirName == null) {
            return false;
        }
        if (!dirName.startsWith(TEMP_DIR_PREFIX)) {
            return false;
        }
        final String suffix = dirName.substring(TEMP_DIR_PREFIX.length());
        if (suffix.isEmpty()) {
            return false;
        }
        // 匹配 32 位十六进制或标准 UUID（其后可带额外内容）
        if (TEMP_DIR_PATTERN.matcher(dirName).matches()) {
            return true;
        }
        // Any suffix of 32 or more characters passes here, even when it is not hex. Anything
        // shorter has already failed the pattern and is rejected. A UUID suffix is 36 characters
        // and passes either way.
        return suffix.length() >= TEMP_DIR_ID_MIN_LEN;
    }

    static List<Path> listBackupTempDirCandidates(Path backupRoot) {
        if (backupRoot == null) {
            return Collections.emptyList();
        }
        if (!Files.exists(backupRoot) || !Files.isDirectory(backupRoot)) {
            return Collections.emptyList();
        }

        try (Stream<Path> stream = Files.list(backupRoot)) {
            return stream
                    .filter(Objects::nonNull)
                    .filter(p -> Files.isDirectory(p) && !Files.isSymbolicLink(p))
                    .filter(p -> {
                        final Path fileNamePath = p.getFileName();
                        if (fileNamePath == null) {
                            return false;
                        }
                        final String dirName = fileNamePath.toString();
                        return EcologyBackupTempDirUtils.isBackupTempDirName(dirName);
                    })
                    .collect(Collectors.toList());
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }
}
