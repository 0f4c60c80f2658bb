/*
 * Copies the contents of one source directory, fixed at construction, into a target directory
 * chosen per call, and returns the target path.
 */
package weaver.monitor.rule.common.ui.imservice.service;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.util.ObjectUtils;

import weaver.monitor.log.Logger;

public class CopyImService extends AbstractFileService {

    private String path;

    private String pathName = "_change";

    private Logger logger = Logger.getLogger(CopyImService.class);

    public CopyImService(String path) {
        this.path = path;
    }

    /**
     * Copies the source directory into the given target directory.
     *
     * @return the target directory path, or an empty string on failure
     */
    public String copy(String changePath) {
        logger.info("开始复制");
        File file = new File(path);
        if (!ObjectUtils.isEmpty(file) && file.exists() && file.isDirectory()) {
            try {
                String fileName = file.getName();
                // A separator is appended so the returned path ends with one, e.g. "out" becomes
                // "out/" on Unix, and callers can add names directly.
                changePath = changePath + File.separator;
                File changeDir = new File(changePath);
                if (ObjectUtils.isEmpty(changeDir) || !changeDir.exists()) {
                    changeDir.mkdirs();
                }
                // Commons IO copies the source's contents into the target rather than nesting the
                // source folder inside it; any exception yields an empty string.
                FileUtils.copyDirectory(new File(path), new File(changePath));
                logger.info("复制完成");
                return changePath;
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
