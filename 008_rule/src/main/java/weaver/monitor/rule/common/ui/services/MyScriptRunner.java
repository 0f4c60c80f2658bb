/*
 * Setters configure a runner that wraps one JDBC connection. runScript then switches the
 * connection to the wanted auto-commit mode, reads the script either whole or through
 * runLineByLine, commits when auto-commit is off, and puts the caller's mode back. Every statement
 * passes through execute, which hands a failure either to fail or to the ignore log, and both
 * paths end in log, which appends one stamped entry to a file. hasError and error keep the latest
 * failure across runs until the setters reset them. currentFileId tags the log entries, so callers
 * set it before each script.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Runs the SQL scripts of an install against one connection: statement by statement (split at the
 * delimiter, or at a line holding only the delimiter when fullLineDelimiter) or the whole script at
 * once. A failing statement whose message holds one of the igNoreError texts is only written to the
 * ignore log; any other failure sets hasError and error, is written to the error log, and ends the
 * script when stopOnError.
 */
public class MyScriptRunner {

    /**
     * The connection every statement runs on; runScript changes its auto-commit mode only for the
     * length of one run, and closeConnection closes it.
     */
    private final Connection connection;

    /**
     * When true, runLineByLine returns after the first statement that fails with an error that is
     * not ignored, and the rest of the reader is never read.
     */
    private boolean stopOnError;

    /**
     * Auto-commit mode used during runScript; when false, the statements of a run that succeeded
     * are committed together after the last one.
     */
    private boolean autoCommit = true;

    /**
     * When true, the whole reader goes to the driver as one statement, with no splitting and no
     * comment skipping.
     */
    private boolean sendFullScript;

    /**
     * When true, lines are joined with \n rather than the platform separator, and every \r\n or
     * lone \r in a statement becomes \n before it runs.
     */
    private boolean removeCRs;

    private String delimiter = ";";

    private boolean fullLineDelimiter;

    /**
     * A null or empty path turns this log off, and the same holds for the ignore log.
     */
    private String errorLogPath;

    private String ignoreErrorLogPath;

    /**
     * Substrings of a driver message that mark a failure as ignorable; an empty list ignores
     * nothing.
     */
    private List<String> igNoreError = new ArrayList<>();

    private boolean hasError;

    /**
     * Holds the message of the latest failure, not the first; a connection or read error lands
     * here too.
     */
    private String error = "";

    /**
     * Id of the script file being run; it leads the lines of the error logs.
     */
    private String currentFileId;

    public MyScriptRunner(Connection connection) {
        this.connection = connection;
    }

    public void runScript(Reader reader) {
        try {
            // The caller's mode is read first so that the finally block can restore it even when
            // reading fails with an IOException.
            boolean originalAutoCommit = connection.getAutoCommit();
            if (originalAutoCommit != autoCommit) {
                connection.setAutoCommit(autoCommit);
            }
            try {
                if (sendFullScript) {
                    String script = read(reader);
                    // A script of only whitespace sends nothing to the driver.
                    if (!script.trim().isEmpty()) {
                        execute(script);
                    }
                } else {
                    runLineByLine(reader);
                }
                // In manual mode, the statements that succeeded are made durable here in one
                // commit at the end of the run.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
            } finally {
                if (connection.getAutoCommit() != originalAutoCommit) {
                    connection.setAutoCommit(originalAutoCommit);
                }
            }
        } catch (SQLException | IOException e) {
            // Connection and read errors are recorded like a failed statement, with empty SQL text
            // in the log entry.
            fail("", e.getMessage());
        }
    }

    private void runLineByLine(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        StringBuilder command = new StringBuilder();
        String line;
        while ((line = lines.readLine()) != null) {
            String trimmed = line.trim();
            // Blank lines and lines starting with -- or // are dropped only between statements;
            // inside a statement they are kept and sent to the driver.
            if (command.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("//"))) {
                continue;
            }
            // With delimiter ';', the line 'select 1;' ends a statement. With fullLineDelimiter
            // and delimiter 'GO', only a line that trims to 'go' in any case does, and 'select 1;'
            // is appended instead.
            boolean end = fullLineDelimiter ? trimmed.equalsIgnoreCase(delimiter)
                    : trimmed.endsWith(delimiter);
            if (!end) {
                command.append(line).append(removeCRs ? "\n" : System.lineSeparator());
                continue;
            }
            if (!fullLineDelimiter) {
                // Cuts the line at its last delimiter; since the trimmed line ends with it, only
                // trailing blanks are lost, and 'a;;' keeps 'a;'.
                command.append(line, 0, line.lastIndexOf(delimiter));
            }
            // A lone delimiter line yields an empty statement, which is skipped rather than sent.
            String sql = command.toString().trim();
            command.setLength(0);
            if (!sql.isEmpty() && !execute(sql) && stopOnError) {
                return;
            }
        }
        // Text after the last delimiter still runs as one statement; its outcome stops nothing,
        // since the reader is already used up.
        String rest = command.toString().trim();
        if (!rest.isEmpty()) {
            execute(rest);
        }
    }

    /**
     * false when the statement failed with an error that is not ignored.
     */
    private boolean execute(String sql) {
        // Done here so that full-script mode gets normalised line ends too; '\r\n' is replaced
        // before '\r' so that each pair becomes one '\n', not two.
        if (removeCRs) {
            sql = sql.replace("\r\n", "\n").replace("\r", "\n");
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return true;
        } catch (SQLException e) {
            // When the driver gives no message, toString supplies at least the exception's class
            // name, so the ignore check still has text to match.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            for (String ignore : igNoreError) {
                // Matching is a plain, case-sensitive substring test; the first match wins and the
                // statement counts as a success for stopOnError.
                if (message.contains(ignore)) {
                    log(ignoreErrorLogPath, sql, message);
                    return true;
                }
            }
            fail(sql, message);
            return false;
        }
    }

    private void fail(String sql, String message) {
        hasError = true;
        error = message;
        log(errorLogPath, sql, message);
    }

    private void log(String path, String sql, String message) {
        if (path == null || path.isEmpty()) {
            return;
        }
        // Each entry is a header '[time] [fileId] message' followed by the SQL on the next line;
        // the file id part is left out when it is unset.
        String line = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "]"
                + (currentFileId == null ? "" : " [" + currentFileId + "]") + " " + message + System.lineSeparator() + sql;
        try {
            FileUtils.writeLines(new File(path), StandardCharsets.UTF_8.name(), Collections.singletonList(line), true);
        } catch (IOException e) {
            // the run goes on when its log can't be written
        }
    }

    /**
     * Reads the reader to its end in 8192-char chunks and does not close it.
     */
    private static String read(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    public void closeConnection() {
        try {
            connection.close();
        } catch (Exception e) {
            // already closed
        }
    }

    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setSendFullScript(boolean sendFullScript) {
        this.sendFullScript = sendFullScript;
    }

    public void setRemoveCRs(boolean removeCRs) {
        this.removeCRs = removeCRs;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setFullLineDelimiter(boolean fullLineDelimiter) {
        this.fullLineDelimiter = fullLineDelimiter;
    }

    public void setErrorLogPath(String errorLogPath) {
        this.errorLogPath = errorLogPath;
    }

    public void setIgnoreErrorLogPath(String ignoreErrorLogPath) {
        this.ignoreErrorLogPath = ignoreErrorLogPath;
    }

    public void setIgNoreError(List<String> igNoreError) {
        // null becomes an empty list so that execute can loop without a null check; a given list
        // is held as is, not copied.
        this.igNoreError = igNoreError == null ? new ArrayList<>() : igNoreError;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        // Nothing in the runner clears hasError, so callers reset it here between runs.
        this.hasError = hasError;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setCurrentFileId(String currentFileId) {
        this.currentFileId = currentFileId;
    }
}
