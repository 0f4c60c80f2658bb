package weaver.monitor.rule.common.upload;

import weaver.monitor.model.HttpResponse;

/**
 * Each implementation handles one kind of uploaded package and reports the outcome in the
 * response.
 */
public interface UploadInterface {

    /**
     * Handles an uploaded file.
     * @param fileName name of the uploaded file
     * @param sourceFilePath path of the uploaded file
     * @return the response for the upload
     */
    HttpResponse<Object> uploadMethod(String fileName, String sourceFilePath);

}
