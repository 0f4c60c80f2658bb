/*
 * Takes an uploaded upgrade package through two stages. First it empties the
 * versionupgrade/uploadpackage directory under the monitor root, accepts only names ending in .wes
 * or .zip, and copies the source file there, retrying if the copy fails. Then it reflectively
 * creates UpPackageFileUtil from the latest rule-ui rule and passes fileName to its
 * uploadPackageHandler, whose JSON status decides the response. Every failure response uses the
 * code "500".
 */
package weaver.monitor.rule.common.upload;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.ResponseUtil;

public class UploadUpgradePackage4Part implements UploadInterface{
    private static Logger logger = LogManager.getLogger(UploadUpgradePackage4Part.class);
    @Override
    public HttpResponse<Object> uploadMethod(String fileName, String sourceFilePath) {
        try {
            String uploadPackage_master = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "versionupgrade" + File.separator + "uploadpackage" + File.separator;
            // clear the upload directory first
            UpFileUtil.deleteFileWithForce(uploadPackage_master ,false);

            // The directory was already emptied before this check, so a rejected name still clears
            // any earlier upload.
            if(fileName.endsWith(".wes") || fileName.endsWith(".zip")){
                //copy
                try {
                    // The stored name comes from the last element of sourceFilePath, while the
                    // extension check above read fileName.
                    UpFileUtil.copyFile(new File(sourceFilePath),new  File(uploadPackage_master + Paths.get(sourceFilePath).getFileName()));
                } catch (Exception e) {
                    e.printStackTrace();
                    int retryCount = 0;
                    // There is one initial copy plus up to three retries, each after a 3 s pause,
                    // so four failures and about 9 s of waiting end in a 500 failure. An
                    // interrupted sleep counts as a failed retry.
                    while (retryCount < 3) {
                        try {
                            // wait 3s before retrying the copy
                            Thread.sleep(3000);
                            logger.info("\u8986\u76d6\u6587\u4ef6\uff1a" + sourceFilePath + "\u5931\u8d25\uff0c\u91cd\u8bd5\u7b2c" + (retryCount + 1) + "\u6b21\uff01", true);
                            FileUtils.copyFile(new File(sourceFilePath), new File(uploadPackage_master + Paths.get(sourceFilePath).getFileName()));
                            break;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            retryCount++;
                            if (retryCount >= 3) {
                                logger.info("\u8986\u76d6\u6587\u4ef6\uff1a" + sourceFilePath + "\u5931\u8d25\uff0c\u5df2\u91cd\u8bd53\u6b21\uff01\u9519\u8bef\u4fe1\u606f\uff1a" + e1, true);

                                return ResponseUtil.fail("500", "\u4e0a\u4f20\u8865\u4e01\u5305\u5931\u8d25:"+e1.getMessage());
                            }
                        }
                    }
                }

            }else{
                return ResponseUtil.fail("500","\u8865\u4e01\u5305\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4e0a\u4f20wes\u8865\u4e01\u5305!");
            }


            String upPackageFileUtilClassName = "weaver.monitor.upgrade.microup.UpPackageFileUtil";
            Class<?> upPackageFileUtilClass = null;
            // The handler class is resolved through the latest rule-ui rule's class loader on each
            // call. A missing rule, class or method lands in the outer catch as a 500.
            upPackageFileUtilClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(upPackageFileUtilClassName);
            Method uploadPackageHandlerMethod = upPackageFileUtilClass.getDeclaredMethod("uploadPackageHandler",String.class);
            Object webSocketUtilInstance = upPackageFileUtilClass.getDeclaredConstructor().newInstance();
            JSONObject result = (JSONObject) uploadPackageHandlerMethod.invoke(webSocketUtilInstance ,fileName);
            // fastjson's getIntValue yields 0 for a missing status, so only an explicit 1 counts
            // as success.
            if(result.getIntValue("status") != 1){
                return ResponseUtil.fail("500",result.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseUtil.fail("500",e.getMessage());
        }
        return HttpResponse.createInstance(true);
    }

}
