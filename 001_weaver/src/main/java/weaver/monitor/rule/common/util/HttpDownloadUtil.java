package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.CreateLogWebSocketDTO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Downloads a file over HTTP GET into a directory and uploads a local file to a monitor agent as
 * multipart form data. The download names the saved file after the last URL path segment. When a
 * target page is given, it also pushes fractional progress through WebSocketSender. The upload
 * looks up the agent's port by IP through MonitorAgentService, posts the file to that agent's
 * package-update endpoint, and fails with IOException on any status other than 200.
 */
public class HttpDownloadUtil {

    protected final static Logger logger = Logger.getLogger(HttpDownloadUtil.class);

    /**
     * Returns the saved file name on HTTP 200 and null for a malformed URL, a connection that
     * cannot be opened, a non-200 status, or a non-IO exception; any IOException inside the
     * transfer is rethrown as BaseException "500".
     */
    public static String downloadFile(String fileUrl, String saveDir, String targetPage) {

        URL url = null;
        try {
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        HttpURLConnection httpConn = null;
        try {
            httpConn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            httpConn.setRequestMethod("GET");
            // The 5000 ms timeouts bound the connect and each blocking read, not the whole
            // transfer, so a large file still completes while data keeps arriving.
            httpConn.setConnectTimeout(5000);
            httpConn.setReadTimeout(5000);

            int responseCode = httpConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = "";
                String urlString = url.toString();
                int index = urlString.lastIndexOf("/");
                if (index > -1) {
                    fileName = urlString.substring(index + 1);
                }
                httpConn.getHeaderField("Content-Disposition");
                httpConn.getContentType();
                // This is -1 when the server sends no length, and the progress expression then
                // reports 0 throughout.
                int contentLength = httpConn.getContentLength();
                long bytesCopied = 0;
                int flage = 0;
                InputStream inputStream;
                inputStream = httpConn.getInputStream();

                // The name is appended with no separator, so saveDir must end with one: "/data/" +
                // "pkg.zip" gives "/data/pkg.zip".
                String saveFilePath = saveDir + fileName;

                // opens an output stream to save into file
                File dest = new File(saveFilePath);
                // Missing parent directories are created so that the FileOutputStream can open the
                // path.
                if (!dest.getParentFile().exists()) {
                    dest.getParentFile().mkdirs();
                }
                try (FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {

                    int bytesRead = -1;
                    byte[] buffer = new byte[4096];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        if (!StringUtils.isEmpty(targetPage)) {
                            bytesCopied += (long) bytesRead;
                            // Progress is a fraction from 0 to 1, for example 40960 bytes copied
                            // of 81920 gives 0.5.
                            double progress = contentLength > 0 ? (double) bytesCopied / (double) contentLength : 0;
                            ++flage;
                            // A message goes out on every tenth read, which with full 4096-byte
                            // buffers is about every 40 KB, each with finish set to 0.
                            if (flage == 10) {
                                new WebSocketSender().send(CreateLogWebSocketDTO.builder().progress(progress).finish(0).build(), targetPage);
                                flage = 0;
                            }


                        }

                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // The connection's input stream is closed here even if a write to disk throws.
                    inputStream.close();
                }
                System.out.println("文件已下载到 " + saveFilePath);
                return fileName;
            } else {
                logger.info("定时版本升级，获取版本文件失败" + responseCode);
            }
        } catch (Exception e) {
            // Every IOException is reported as a disk-space error, including connect and read
            // timeouts from getResponseCode; other exception types fall through to the null return
            // below.
            if (e instanceof IOException) {
                throw new BaseException("500", "磁盘空间不足请清理后重试");
            }
        } finally {
            // Runs on every path after the connection object exists, including the BaseException
            // throw and the successful return.
            httpConn.disconnect();
        }
        logger.info("定时版本升级，获取版本文件失败");
        return null;

    }

    /**
     * The whole file is read into memory and sent as the multipart part "file"; the HTTP client is
     * closed by try-with-resources on every path.
     */
    public static void uploadFile(String ip, String directory, String filename) throws ClientProtocolException, IOException {

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            MonitorAgentService service = new MonitorAgentService();
            Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
            // The port comes from the agent record looked up by IP, so an IP without an agent
            // entry cannot produce a usable URL.
            HttpPost uploadRequest = new HttpPost("http://" + ip + ":" + monitoragent.get("port") + "/cu/uploadFile/updateMasterAndAgentPackage.json");
            Path path = Paths.get(directory, filename);
            // The file length is cast to int, so the buffer holds at most Integer.MAX_VALUE bytes.
            byte[] fileBytes = new byte[(int) path.toFile().length()];
            FileInputStream fileInputStream = new FileInputStream(path.toFile());
            // A single read call fills the buffer, and its return count is not checked against the
            // array length.
            fileInputStream.read(fileBytes);
            fileInputStream.close();

            ByteArrayBody byteArrayBody = new ByteArrayBody(fileBytes, ContentType.APPLICATION_OCTET_STREAM, filename);

            HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).addPart("file", byteArrayBody).build();

            // 设置请求实体
            uploadRequest.setEntity(entity);

            // 发送请求并获取响应
            HttpResponse response = httpClient.execute(uploadRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Unexpected response code: " + statusCode);
            }
        }

    }

    /**
     * Sample invocation that uploads a fixed package name from a fixed directory with an empty IP.
     */
    public static void main(String[] args) {
        String directory = "D:\\E10-prod\\dev";
        String filename = "e-monitor-robot-update1.0.12.zip";
        try {
            uploadFile("", directory, filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
