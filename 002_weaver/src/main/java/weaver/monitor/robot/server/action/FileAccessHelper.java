package weaver.monitor.robot.server.action;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;

import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.server.entity.FileAccessCheckResponse;
import weaver.monitor.robot.server.entity.FileAccessIssueType;

public final class FileAccessHelper {

    /**
     * Always returns a response and never throws. A null or malformed path ends up as AGENT_ERROR.
     */
    public static FileAccessCheckResponse check(String filePath) {
        FileAccessCheckResponse response = new FileAccessCheckResponse();
        response.setDetail("");
        response.setIssueType(FileAccessIssueType.NONE);
        // Stays null when the parent is missing, so the check below uses Boolean.FALSE.equals
        // rather than unboxing.
        response.setParentWritable(null);
        try {
            Path path = Paths.get(filePath);
            boolean exists = Files.exists(path);
            response.setExists(exists);
            // A bare name like "a.txt" has no parent, so a missing file reports NOT_FOUND.
            Path parent = path.getParent();
            boolean parentExists = parent != null && Files.exists(parent);
            response.setParentExists(parentExists);
            if (parentExists) {
                response.setParentWritable(Files.isWritable(parent));
            }
            if (exists) {
                response.setReadable(Files.isReadable(path));
                response.setWritable(Files.isWritable(path));
            } else {
                response.setReadable(false);
                response.setWritable(false);
            }
            FileAccessIssueType issueType = FileAccessIssueType.NONE;
            String detail = "";
            // A missing file under a writable parent counts as NONE, because the file can still be
            // created.
            if (!exists) {
                if (!parentExists) {
                    issueType = FileAccessIssueType.NOT_FOUND;
                    detail = "文件不存在且父目录缺失";
                } else if (Boolean.FALSE.equals(response.getParentWritable())) {
                    issueType = FileAccessIssueType.NO_PARENT_WRITE;
                    detail = "父目录缺少写权限";
                }
            } else {
                // Read is checked before write, so a file that is neither readable nor writable
                // reports NO_READ.
                if (!response.isReadable()) {
                    issueType = FileAccessIssueType.NO_READ;
                    detail = "文件缺少读权限";
                } else if (!response.isWritable()) {
                    issueType = FileAccessIssueType.NO_WRITE;
                    detail = "文件缺少写权限";
                }
            }
            if (issueType != FileAccessIssueType.NONE) {
                LoggerUtil.writeInfoLog("文件权限检测存在异常, path={}, issueType={}, detail={}", filePath, issueType, detail);
            }
            // The POSIX probe only changes detail; issueType stays NONE. It checks the file if
            // present, otherwise its parent.
            if (issueType == FileAccessIssueType.NONE) {
                Path posixTarget = exists ? path : parent;
                if (posixTarget != null) {
                    PosixFileAttributeView posixView =
                            Files.getFileAttributeView(posixTarget, PosixFileAttributeView.class);
                    if (posixView == null) {
                        detail = "POSIX 不可用";
                    }
                } else {
                    detail = "POSIX 不可用";
                }
            }
            response.setIssueType(issueType);
            response.setDetail(detail);
            return response;
        } catch (SecurityException e) {
            LoggerUtil.writeInfoLog("安全管理器阻止访问, path={}, msg={}", filePath, e.getMessage());
            // Being blocked by the security manager is reported as NO_READ.
            response.setIssueType(FileAccessIssueType.NO_READ);
            response.setDetail(e.getMessage());
            return response;
        } catch (Exception e) {
            LoggerUtil.writeInfoLog("文件权限检测未知异常, path={}", filePath, e);
            response.setIssueType(FileAccessIssueType.AGENT_ERROR);
            response.setDetail(e.getMessage());
            return response;
        }
    }

    private FileAccessHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
