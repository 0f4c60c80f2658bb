/*
 * Stores uploaded license files in a data/license folder under the web-app root and submits them
 * to remote servers for verification. upload saves a multipart file that an earlier step placed on
 * the request as the attribute "file". check then takes each VoLicense, finds a stored file whose
 * name contains its license code, and posts it to that server's LicenseOperation.jsp. The reply is
 * turned into a readable message, so a file must be uploaded before check can find it. All
 * per-entry messages are joined into one JSON result.
 */
package weaver.monitor.rule.common.ui.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;

public class LicenseSubmit {
    private static Logger logger = Logger.getLogger(LicenseSubmit.class);

    private static class LicenseSubmitHolder {
        private final static LicenseSubmit instance = new LicenseSubmit();
    }

    public static LicenseSubmit getInstance() {
        return LicenseSubmitHolder.instance;
    }

    /**
     * 50-second socket and connect timeouts, applied only to the verification post.
     */
    private final static int socketTimeout = 50000;
    private final static int connectTimeout = 50000;
    private final static AppHttpClient APP_HTTP_CLIENT = AppHttpClient.getInstance();
    private final static String LICENSE_CODE_URL = "/join/monitorXOperation.jsp?op=getLicensecode&dataType=obj";
    private final static String HOOKEN_LICENSE_CODE_URL = "/cp/hookenLicenseCode.json";
    /**
     * 3-second limits used only by getLid through the shared application client.
     */
    private final static RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(3000)
            .setConnectionRequestTimeout(3000).setSocketTimeout(3000).build();
    /**
     * One folder shared by upload, which writes into it, and vertify, which reads from it. The
     * path is resolved once, at class load.
     */
    private final static String LICENSE_DIR = RuntimeUtil.getWebAppRootPath() + "data" + File.separatorChar
            + "license" + File.separatorChar;

    /**
     * Returns success false only when the list is null or empty. Otherwise success is true even if
     * every entry failed, because per-entry outcomes live only in msg, one line per entry such as
     * "<ip> 成功".
     */
    public JSONObject check(List<VoLicense> voLicenses) {
        JSONObject result = new JSONObject();

        if (null == voLicenses || voLicenses.isEmpty()) {
            result.put("success", false);
            result.put("msg", "未提供相关验证信息");
            return result;
        }

        StringBuilder sb = new StringBuilder();

        for (VoLicense voLicense : voLicenses) {
            String licenseCode = voLicense.getLid();
            String ecologyIPAndPort = voLicense.getIpAndPort();
            String ecologyIP = voLicense.getIp();
            String codeKey = voLicense.getCodeKey();

            // The post goes to the IP-and-port value, while the plain IP only labels the output
            // line.
            String msg = vertify(ecologyIPAndPort, codeKey, licenseCode);

            sb.append(ecologyIP).append(" ").append(msg).append("\n");
        }

        result.put("success", true);
        result.put("msg", sb.toString());
        return result;
    }

    /**
     * Returns a message string on every path and never throws. Problems are reported as text for
     * check to collect.
     */
    private String vertify(String ecologyIPAndPort, String codeKey, String licenseCode) {

        String url = "http://" + ecologyIPAndPort + "/system/LicenseOperation.jsp";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httppost = new HttpPost(url);

        File licenseDir = new File(LICENSE_DIR);
        String licenseFilePath = null;

        // A missing folder and a missing matching file return the same upload-failure text without
        // contacting the server.
        if (!licenseDir.exists()) {
            return "license文件上传失败";
        }

        // Uses the first name match in listFiles order, which is unspecified, so with several
        // matching files the choice is arbitrary. An empty license code matches every file.
        for (File licenseFile : licenseDir.listFiles()) {
            if (licenseFile.getName().contains(licenseCode)) {
                licenseFilePath = licenseFile.getAbsolutePath();
                break;
            }
        }

        if (null == licenseFilePath) {
            return "license文件上传失败";
        }

        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeout)
                .setConnectTimeout(connectTimeout).build();
        httppost.setConfig(requestConfig);
        FileBody bin = new FileBody(new File(licenseFilePath));
        StringBody code = new StringBody(codeKey, ContentType.create("text/plain", Consts.UTF_8));
        MultipartEntityBuilder mEntityBuilder = MultipartEntityBuilder.create();
        // The multipart body carries the file under "license" and the code key as UTF-8 text under
        // "code".
        mEntityBuilder.addPart("license", bin);
        mEntityBuilder.addPart("code", code);

        HttpEntity reqEntity = mEntityBuilder.build();
        httppost.setEntity(reqEntity);
        CloseableHttpResponse response = null;

        try {
            response = httpClient.execute(httppost);
            HttpEntity httpEntity = response.getEntity();
            String respContent = EntityUtils.toString(httpEntity, Charset.forName("UTF-8"));

            if (StringUtils.isNotBlank(respContent)) {
                // Extracts the text between "message=" and the first "&code=". For example,
                // "...message=1&code=..." gives "1", which maps to the success text. If either
                // marker is missing or they are out of order, the trimmed raw body is returned
                // instead.
                int start = respContent.indexOf("message=");
                int end = respContent.indexOf("&code=");

                if (start > -1 && end > start) {
                    // 8 is the length of "message=".
                    String msg = respContent.substring(start + 8, end);
                    return getLicenseMsg(msg);
                }

                return respContent.trim();
            }
            return "验证失败";
        } catch (Exception e) {
            logger.error("vertify error : ", e);
            return "验证异常";
        } finally {
            // Only the response is closed here, and an error while closing it is ignored.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Maps the reply status "0" to "6" to fixed messages. An empty or unlisted value gives the
     * generic submit-failure text.
     */
    private String getLicenseMsg(String msg) {
        if (StringUtils.isEmpty(msg)) {
            return "提交失败";
        }

        if ("0".equals(msg)) {
            return "License信息错误";
        } else if ("1".equals(msg)) {
            return "成功";
        } else if ("2".equals(msg)) {
            return "数据库连接或者执行出错";
        } else if ("3".equals(msg)) {
            return "License文件上传出错";
        } else if ("4".equals(msg)) {
            return "License信息错误,License过期";
        } else if ("5".equals(msg)) {
            return "License信息错误,注册用户数大于License申请人数";
        } else if ("6".equals(msg)) {
            return "选择的License文件不正确";
        }

        return "提交失败";
    }

    /**
     * Returns "success" after storing the file. It returns null when there is no file, the name
     * does not end in ".license", the resolved path leaves the license folder, or any exception
     * occurs.
     */
    public String upload(HttpServletRequest request) {
        MultipartFile file = (MultipartFile) request.getAttribute("file");

        if (null == file || file.isEmpty()) {
            return null;
        }

        try {
            File dir = new File(LICENSE_DIR);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            String originalFilename = file.getOriginalFilename();

            // The check is case-sensitive, so "a.LICENSE" is refused. A null original name throws
            // and is caught below, which also returns null.
            if (!originalFilename.endsWith(".license")) {
                logger.error("上传的文件格式有问题，文件名: " + originalFilename);
                return null;
            }

            // Canonicalising resolves ".." and links in the name, so the prefix test compares real
            // paths. For example, "../x.license" resolves to the parent folder and is refused.
            File targetFile = new File(dir, originalFilename).getCanonicalFile();

            if (!targetFile.toPath().startsWith(dir.getCanonicalFile().toPath())) {
                logger.error("上传的文件格式有问题，文件名: " + originalFilename);
                return null;
            }

            // An existing file with the same name is replaced.
            file.transferTo(targetFile);

        } catch (Exception e) {
            logger.error("文件上传失败", e);
            return null;
        }
        return "success";
    }

    /**
     * Fetches the license code through the shared application client with the 3-second config.
     * Returns the trimmed reply, or null when there is none.
     */
    private String getLid() {
        String resp = APP_HTTP_CLIENT.httpGet(LICENSE_CODE_URL, Const.UTF8_CHARSET, REQUEST_CONFIG);

        if (null != resp) {
            return resp.trim();
        }


        return null;
    }

}
