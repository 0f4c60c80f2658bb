/*
 * Base class for actions that call monitored servers over HTTP and wrap replies in a
 * status/msg/data map. GET requests go through doGetSecurityForHttpResonse, which URL-encodes a
 * parameter map onto the query string and uses a client with the system default SSL context for
 * https URLs; doGetSecurity and doMonitorXOperationHttp are thin layers over it. doPostSecurity
 * instead passes its parameters through getMD5Verify, which AES-encrypts each value with the
 * static securitySalt and adds an md5 signature, and then sends them as a JSON body.
 */
package weaver.monitor.robot.e10.action;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.SortMap;
import weaver.monitor.robot.core.util.UtilMD5;

public class ActionBase {
    private static Logger logger = LogManager.getLogger(ActionBase.class.getName());

    /**
     * Nothing in this class assigns it. getMD5Verify reads it at call time, both as the AES key
     * for each value and as the suffix of the hashed text.
     */
    protected static String securitySalt = null;
    private static final String charset = "UTF-8";
    private static final String MXP = "monitorXOperation.jsp";

    /**
     * Builds a new map with exactly the keys status, msg and data, and stores data as given,
     * including null.
     */
    public Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", status);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    protected String doMonitorXOperationHttp(String url) {
        String paramstring = url.contains("?") ? url.substring(url.indexOf("?") + 1) : "";
        url = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
        // Splitting an empty query yields one empty item, so the size check below is always true.
        // That empty item is skipped, as is any item without '=', such as "b".
        List<String> params = Arrays.asList(paramstring.split("&"));
        Map<String, Object> requestParam = new HashMap<String, Object>();
        if (params.size() > 0) {
            // 参数判断 请求执行
            params.forEach(item -> {
                int i = item.indexOf("=");
                if (i != -1) {
                    // Key and value are split at the first '=' and kept raw, and a repeated key
                    // keeps its last value. Values are not decoded here but are encoded again
                    // later, so "a%20b" is sent as "a%2520b".
                    requestParam.put(item.substring(0, i), item.substring(i + 1));
                }
            });
        }
        // Sent as a plain GET with no encryption or signing. The result is the body text, or null
        // if no response was read.
        return doGetSecurity(url, requestParam);
    }

    /**
     * Returns the body on HTTP 200, an empty string for any other status, and null if signing,
     * sending or reading throws; the client is closed in every case.
     */
    private static String doPostSecurity(String url, Map<String, Object> requestParam) {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            // Swaps in the encrypted, signed copy of the parameters. When the caller passed a map,
            // that map also gains a time entry.
            requestParam = getMD5Verify(requestParam);
            logger.debug("doPostSecurity {} param {} ", url, requestParam);
            String content = "{}";
            if (requestParam != null && !requestParam.isEmpty()) {
                JSONObject jsonObject = new JSONObject(requestParam);
                content = jsonObject.toString();
            }
            logger.debug("doPostSecurity {} param {} ", url, content);
            StringEntity entity = new StringEntity(content, charset);
            entity.setContentEncoding(charset);
            entity.setContentType("application/json");
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(6000).setConnectTimeout(6000).build();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            httpPost.setConfig(requestConfig);
            httpPost.addHeader("Content-type", "application/json; charset=utf-8");
            httpPost.setHeader("Accept", "application/json");
            CloseableHttpResponse response = httpclient.execute(httpPost);
            try {
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    String respContent = EntityUtils.toString(httpEntity, Charset.forName("UTF-8"));
                    return respContent;
                } else {
                    logger.warn("doPostSecurity {} response code {} ", url, response.getStatusLine().getStatusCode());
                }
            } finally {
                // The inner finally releases the response even if reading the body fails, before
                // the outer finally closes the client.
                response.close();
            }
            return "";
        } catch (Exception e) {
            logger.error("HTTP Post请求异常:" + url);
            return null;
        } finally {
            try {
                //用后一定要写此行代码
                httpclient.close();
            } catch (Exception e) {
                logger.error("HTTP Post Httpclient close异常:", e);
            }
        }
    }

    private static File cacheFile1 = null;
    private static File cacheFile2 = null;
    private static File cacheFile3 = null;
    private static File cacheFile4 = null;
    private static File cacheFile5 = null;


    /**
     * The body is returned whatever the status code; null means no response was obtained.
     */
    public static String doGetSecurity(String url, Map<String, Object> requestParam) {
        HttpResonse httpResonse = doGetSecurityForHttpResonse(url, requestParam);
        return httpResonse == null ? null : httpResonse.entity;
    }

    /**
     * 执行get请求
     *
     * @param url
     * @param requestParam
     */
    public static HttpResonse doGetSecurityForHttpResonse(String url, Map<String, Object> requestParam) {
        // Remains null unless a response body was read, so any failure while sending or reading
        // gives the caller null.
        HttpResonse httpResonse = null;
        CloseableHttpClient httpclient = HttpClients.createDefault();
        // Any URL containing "https" anywhere gets a client built on the system default SSL
        // context, and the default client is closed. If building throws, the default client is
        // kept.
        if (url.indexOf("https") != -1) {
            try {
                //使用系统默认的证书校验
                SSLContext sslContext = SSLContexts.createSystemDefault();
                CloseableHttpClient defaultClient = httpclient;
                httpclient = HttpClients.custom().setSSLContext(sslContext).build();
                defaultClient.close();
            } catch (Exception e) {
                logger.error("httpclient 网络错误,url:{}", url);
            }
        }

        //拼接请求字符串
        StringBuilder params = new StringBuilder("");
        int c = 0;
        try {
            // Parameters follow the map's iteration order, and each value becomes text through +
            // "", so null is sent as "null". A null map throws here; the exception is printed and
            // the request goes out with no query.
            for (String key : requestParam.keySet()) {
                params.append(c == 0 ? "" : "&").append(key).append("=").append(URLEncoder.encode(requestParam.get(key) + "", charset));
                c++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //创建httpGet
        try {
            HttpGet httpGet = null;
            if ("".equals(params.toString())) {
                httpGet = new HttpGet(url);
            } else {
                httpGet = new HttpGet(url + "?" + params);
            }

            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5 * 1000).build();
            httpGet.setConfig(requestConfig);
            //执行get请求
            CloseableHttpResponse response = httpclient.execute(httpGet);
            response.setHeader("Content-Type", "application/x-www-form-urlencoded");
            //获取响应体
            HttpEntity httpEntity = response.getEntity();
            // Non-200 statuses are still wrapped along with their body, which is decoded as UTF-8.
            httpResonse = new HttpResonse(response.getStatusLine().getStatusCode(), EntityUtils.toString(httpEntity, Charset.forName(charset)));
            response.close();
        } catch (Exception e) {
            logger.error("HTTP Get请求异常:" + url + "ERROR:" + e.getMessage());
        } finally {
            try {
                //用后一定要写此行代码
                httpclient.close();
            } catch (IOException e) {
                logger.error("HTTP Get Httpclient close异常:" + url, e);
            }
        }
        return httpResonse;
    }

    /**
     * Holder for a status code and the response body text, with public mutable fields.
     */
    public static class HttpResonse {
        public int statusCode;
        public String entity;

        public HttpResonse(int statusCode, String entity) {
            this.statusCode = statusCode;
            this.entity = entity;
        }
    }

    /**
     * Encrypts every value into a new map, then concatenates each key with its encrypted value in
     * the order SortMap.getSortMap returns, appends the salt, and takes the MD5 of the result. For
     * keys a and time the hashed text is "a"+enc(a)+"time"+enc(time)+salt. The hash is stored as
     * an unencrypted "md5" entry, and any value whose encryption throws is left out of both the
     * map and the hash.
     */
    private static Map<String, Object> getMD5Verify(Map<String, Object> requestParam) {
        StringBuilder securitytmp = new StringBuilder("");

        requestParam = requestParam == null ? new HashMap<String, Object>() : requestParam;

        long t = System.currentTimeMillis();
        String timetmp = t / 1000 + "";
        // Unix time in seconds, written into the caller's map, so any existing time value is
        // overwritten there.
        requestParam.put("time", timetmp);
        Map<String, Object> encryptedParams = new HashMap<String, Object>();
        Set<String> paramKeys = requestParam.keySet();
        Iterator<String> iterator = paramKeys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = requestParam.get(key);

            try {
                encryptedParams.put(key, AESCoder.encrypt(value + "", securitySalt));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // From here on only the encrypted copy is used and changed; the caller's map receives
        // nothing further.
        requestParam = encryptedParams;

        Map<String, Object> map = SortMap.getSortMap(requestParam);
        Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            securitytmp.append(key).append(map.get(key));
        }
        String MD5String = UtilMD5.MD5(securitytmp.toString() + securitySalt);
        requestParam.put("md5", MD5String);
        return requestParam;
    }
}
