package weaver.monitor.rule.common.i18n;

import weaver.monitor.i18n.common.CreateLabelJsonThread;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;

/**
 * Scheduled job whose work is done once in the static initializer when the class loads; each
 * scheduled run repeats it only if it has not yet completed.
 */
public class CreateLabelJson extends SimpleScheduleExecutableTemplate {

    private static final Logger logger = Logger.getLogger(CreateLabelJson.class);

    private static volatile boolean labelFilesCreated = false;

    static {
        init();
    }

    @Override
    public void process() {
        if (!labelFilesCreated) {
            init();
        }
    }

   
    /**初始化静态多语言json文件
     **/ 
    public static void init() {
        try {
            logger.info("开始初始化静态多语言json文件");
            CreateLabelJsonThread createLabelJsonThread = new CreateLabelJsonThread();
            createLabelJsonThread.createAllLabelFile();
            labelFilesCreated = true;
            logger.info("初始化静态多语言json文件结束");
        } catch (Throwable throwable) {
            logger.info("初始化静态多语言json文件失败: " + throwable);
            throwable.printStackTrace();
        }
    }
}
