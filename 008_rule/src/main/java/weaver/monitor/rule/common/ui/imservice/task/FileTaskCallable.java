/*
 * Processes one file as a Callable: it applies the replacement entries from a FileReplaceService
 * through FileUtils.replace and collects the changes into the Response. If there are any, it saves
 * them as a properties file in a change folder under the working directory or under changePath.
 * The name comes from the file's absolute path with every separator turned into "_". Errors come
 * back as a Response with success false and a message instead of an exception.
 */
package weaver.monitor.rule.common.ui.imservice.task;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.imservice.common.util.FileUtils;
import weaver.monitor.rule.common.ui.imservice.pojo.Response;
import weaver.monitor.rule.common.ui.imservice.service.FileReplaceService;

public class FileTaskCallable implements Callable<Response> {

    public final String filePath = System.getProperty("user.dir");

    private final Logger logger = Logger.getLogger(FileTaskCallable.class);

    private String changePath;

    /**
     * Shared with other callables; only read here.
     */
    private final FileReplaceService abstractFileService;

    /**
     * Per-instance lock, so it orders only threads using this same callable.
     */
    private final Object lockObj = new Object();

    public File file = null;

    public FileTaskCallable(FileReplaceService abstractFileService, File file) {
        this.abstractFileService = abstractFileService;
        this.file = file;
    }

    public FileTaskCallable(FileReplaceService abstractFileService, File file, String changePath) {
        this.abstractFileService = abstractFileService;
        this.file = file;
        this.changePath = changePath;
    }

    @Override
    public Response call() throws Exception {

        logger.info("开始处理文件:" + file.getName());

        Response response = new Response();
        // 先初始化对象
        response.setChange(new Properties());
        response.setFileName(file.getName());
        // Only "Linux", ignoring case, sets the flag; "Win" or any other label means non-Linux.
        response.setLinux("Linux".equalsIgnoreCase(abstractFileService.getOperation()));

        try {
            Properties fileReplaceProperties = abstractFileService.getFileReplaceProperties();
            boolean replace = FileUtils.replace("Linux".equalsIgnoreCase(abstractFileService.getOperation()), this.file, fileReplaceProperties, response.getChange());
            // A false result is reported without writing any change file.
            if (!replace) {
                logger.error(this.file.getName() + "修改异常！");
                response.setSuccess(false);
                response.setErrorMsg(this.file.getName() + "修改异常！");
                return response;
            }
            if (!ObjectUtils.isEmpty(response.getChange())) {
                // On a Unix-style system "/opt/im/a.xml" becomes "_opt_im_a.xml" inside the change
                // folder under the working directory.
                String fileName = this.filePath + File.separator + "change" + File.separator + this.file.getAbsolutePath().replace(String.valueOf(File.separator), "_");
                if (!StringUtils.isEmpty(changePath)) {
                    File change = new File(changePath);
                    if (ObjectUtils.isEmpty(change) || change.exists()) {
                        change.mkdirs();
                    }
                    // changePath is joined to "change" without a separator, so "/tmp/out/" gives
                    // "/tmp/out/change/_opt_im_a.xml".
                    fileName = changePath + "change" + File.separator + this.file.getAbsolutePath().replace(String.valueOf(File.separator), "_");
                }
                File changeFile = new File(fileName);
                if (!changeFile.getParentFile().exists()) {
                    synchronized (this.lockObj) {
                        // Checked again under the lock so that a thread which waited skips mkdirs
                        // once the folder exists.
                        if (!changeFile.getParentFile().exists()) {
                            changeFile.getParentFile().mkdirs();
                        }
                    }
                }
                try (FileOutputStream fos = new FileOutputStream(changeFile)) {
                    // The stream is closed by try-with-resources; store writes the comment line, a
                    // timestamp and escaped entries, replacing any earlier file of the same name.
                    response.getChange().store(fos, "save change data");
                }
            }
        } catch (Exception e) {
            // Any failure, including a write failure after a successful replace, yields success
            // false with the exception message, which may be null.
            response.setSuccess(false);
            response.setErrorMsg(e.getMessage());
            return response;
        }

        response.setSuccess(true);
        return response;
    }
}
