/*
 * Fetches a small remote version file over HTTP and compares version strings. getVersion downloads
 * the body, takes the text after "=" on its first two CRLF-separated lines as the latest and
 * minimum versions, and returns them in a MonitorVersionDTO. On failure it returns a DTO built
 * with only an error message. compareVersion orders two version strings segment by segment and is
 * independent of the fetch.
 */
package weaver.monitor.rule.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.MonitorVersionDTO;

public class MonitorVersionUtils {

    private static final Logger logger = Logger.getLogger(MonitorVersionUtils.class);

    /**
     * 获取远程版本信息
     *
     * @return 最新版本与最低版本，失败时带错误信息
     */
    public static MonitorVersionDTO getVersion() {
        String fileUrl = "https://updates.vendor.example/jiagou/version.emt";
        // 创建URL对象
        URL url = null;
        try {
            url = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // 打开连接
        HttpURLConnection httpConn = null;
        try {
            httpConn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // 设置请求方法
            httpConn.setRequestMethod("GET");
            //超时时间
            httpConn.setConnectTimeout(5 * 1000);
            httpConn.setReadTimeout(5 * 1000);
            // 获取响应码
            int responseCode = httpConn.getResponseCode();
            // Only status 200 is parsed. Any other code is logged, falls through to the error DTO
            // and still disconnects.
            if (responseCode == 200) {
                // 读取响应内容
                InputStream inputStream = httpConn.getInputStream();
                byte[] buffer = new byte[4096];
                // The body is read until end of stream and decoded with the platform charset.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                String result = new String(out.toByteArray());
                logger.info("定时版本升级，获取版本" + result);
                // The body must use CRLF breaks and hold at least two key=value lines. For
                // example, "a=V5.0.1\r\nb=V4.9.0" gives latest V5.0.1 and minimum V4.9.0. A body
                // with fewer lines or no "=" throws an index exception, which is caught below and
                // leads to the error DTO.
                String[] split = result.split("\\r\\n");
                String[] latestPair = split[0].split("=");
                String[] minimumPair = split[1].split("=");
                String latestVersion = latestPair[1];
                String minimumVersion = minimumPair[1];
                // 关闭输入流
                inputStream.close();
                return MonitorVersionDTO.builder().latestVersion(latestVersion).minimumVersion(minimumVersion).build();
            } else {
                logger.info("定时版本升级，获取版本文件失败"+responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, after the return value has been built.
            httpConn.disconnect();
        }
        logger.info("定时版本升级，获取版本文件失败");
        // Reached after a non-200 status or any caught exception. Only the error field is set on
        // the builder.
        return MonitorVersionDTO.builder().error("外网不通，请稍后再试").build();
    }

    /**
     * Compares two versions such as V5.0.9.920251012-RC segment by segment (the leading V left out,
     * "." and "-" between segments), numerically where both segments are numbers.
     */
    public static int compareVersion(String a, String b) {
        // A leading v or V is removed once, then the string is split on dots and hyphens.
        String[] x = a.replaceFirst("^[vV]", "").split("[.-]");
        String[] y = b.replaceFirst("^[vV]", "").split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing segment counts as "0". So 5.0 equals 5.0.0, and 5.0 is below 5.0.1.
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            // BigInteger keeps long numeric segments such as 920251012 exact at any length. If
            // either segment is not numeric, the comparison falls back to case-insensitive text.
            // For example, 5.0-RC against 5.0 compares "RC" with "0", which is positive because
            // 'r' sorts after '0'.
            int c = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q))
                    : p.compareToIgnoreCase(q);
            if (c != 0) {
                // The result is the first unequal segment's comparison. The text branch can return
                // any int, so only the sign carries meaning.
                return c;
            }
        }
        return 0;
    }
}
