package weaver.monitor.controller;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * One chunk of a chunked upload (checkMD5.json, chunkUpload.json, mergeFileUpload.json).
 */
@Data
public class MultipartFileParam {
    private String taskId;
    private String fileName;
    private String fileMd5;
    private String uploadType;
    private Long chunkNumber;
    private Long totalChunks;
    private Long chunkSize;
    private MultipartFile file;
}
