/*
 * Sends HTTP GET and POST requests and reduces each reply to a status code and body text. The two
 * license helpers build a client per call over a static pooled connection manager capped at 10
 * connections, use a 60 s read and 3 s connect timeout, and return an HttpResonse in which -1
 * marks an I/O failure. doGetAndCode instead creates its own client on every call and closes it
 * when done. It reports the code, the runtime in milliseconds, the content and any error in a map.
 */
package weaver.monitor.robot.core.connect;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.util.JsonUtil;

public class HttpClient {
    private static Logger logger = LogManager.getLogger(HttpClient.class.getName());

    /**
     * Shared static pool with the library's default limits; in this class only getHttpclientPool
     * hands clients over it.
     */
    static PoolingHttpClientConnectionManager clientPool = new PoolingHttpClientConnectionManager();
    /**
     * Pool for the license calls; the static block below caps it at 10 connections in total,
     * shared by every client built on it.
     */
    static PoolingHttpClientConnectionManager clientPoolLicense = new PoolingHttpClientConnectionManager();
    static {
        clientPoolLicense.setMaxTotal(10);
    }
    private static int socketTimeout = 60 * 1000;
    private static int connectTimeout = 60 * 1000;

    private final static String charset = "UTF-8";

    /**
     *
     * @param url
     * @param requestParam
     * @param charset
     *
     * 带编码获取路由信息
     */
    public static Map<String, Object> doGetAndCode(String url, Map<String, Object> requestParam, String charset) {
        // Defaults to a 10 s socket timeout and a 3 s connect timeout, then delegates to the
        // four-argument overload.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(10 * 1000).setConnectTimeout(3 * 1000).build();
        return doGetAndCode(url, requestParam, charset, requestConfig);
    }


    /**
     * A new client object is built on each call, but it leases connections from the shared
     * clientPool, so connections can be reused across callers.
     */
    public static CloseableHttpClient getHttpclientPool(RequestConfig requestConfig) {
        CloseableHttpClient httpclient = HttpClients.custom().setConnectionManager(clientPool).setDefaultRequestConfig(requestConfig).build();
        return httpclient;

    }

    /**
     * Same as getHttpclientPool, but backed by the license pool, so at most 10 connections are
     * open at once across all its clients.
     */
    public static CloseableHttpClient getHttpclientPoolLicense(RequestConfig requestConfig) {
        CloseableHttpClient httpclient = HttpClients.custom().setConnectionManager(clientPoolLicense).setDefaultRequestConfig(requestConfig).build();
        return httpclient;

    }


    public static HttpResonse doGetForLicense(String url){

        HttpResonse responseMessage = null;
        // Reads may wait up to 60 s; connecting may take up to 3 s.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(1000 * 60).setConnectTimeout(3 * 1000).build();
        CloseableHttpClient httpclient = getHttpclientPoolLicense(requestConfig);

        StringEntity entity =  new StringEntity("{}", "UTF-8");
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");

        HttpGet httpGet = new HttpGet(url);
        httpGet.setConfig(requestConfig);
        httpGet.addHeader("Content-type","application/json; charset=utf-8");
        httpGet.setHeader("Accept", "application/json");


        CloseableHttpResponse response = null;
        try {
            // If execute throws, the request is reset and HttpResonse(-1, message) is returned at
            // once, so the code below always has a non-null response.
            response = httpclient.execute(httpGet);
        } catch (IOException e) {
            e.printStackTrace();
            httpGet.reset();
            return new HttpResonse(-1,e.getMessage());
        }
        try {
            // Both branches read the body as UTF-8 and keep the real status, so a 404 with body
            // "x" becomes HttpResonse(404, "x"); only the status differs between them.
            int statusCode = response.getStatusLine().getStatusCode();
            String respContent = "DoPostSecurity failed";
            HttpEntity httpEntity ;
            if (statusCode == 200) {
                httpEntity = response.getEntity();
                respContent = EntityUtils.toString(httpEntity, Charset.forName("UTF-8"));

                responseMessage = new HttpResonse(statusCode, respContent);

            } else {

                httpEntity = response.getEntity();
                respContent = EntityUtils.toString(httpEntity, Charset.forName("UTF-8"));
                responseMessage = new HttpResonse(response.getStatusLine().getStatusCode(), respContent);

            }


        } catch (IOException e) {
            // A failure while reading the body replaces the result with status -1 and the
            // exception message.
            responseMessage = new HttpResonse(-1,e.getMessage());

        }finally {
            try {
                if(response!=null){
                    // Closing the response releases its connection back to the license pool.
                    // Without this, the 10-connection cap would be used up.
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            httpGet.reset();
        }
        return responseMessage;
    }


    public static HttpResonse doPostForLicense(String url,  Map<String, String> requestParam){
        HttpResonse responseMessage = null;
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(1000 * 60).setConnectTimeout(3 * 1000).build();
        CloseableHttpClient httpclient = getHttpclientPoolLicense(requestConfig);

        // Serializes the parameters as the JSON body. If serialization yields blank text, "{}" is
        // sent, so the server always gets a JSON object.
        String content = JsonUtil.toJson(requestParam);
        if(StringUtils.isBlank(content)){
            content = "{}";
        }
        StringEntity entity =  new StringEntity(content, "UTF-8");
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);
        httpPost.setConfig(requestConfig);
        httpPost.addHeader("Content-type","application/json; charset=utf-8");
        httpPost.setHeader("Accept", "application/json");


        CloseableHttpResponse response = null;
        try {
            // On an IOException the request is reset and -1 with the message is returned. The
            // response-handling block then never sees a null response.
            response = httpclient.execute(httpPost);

        } catch (IOException e) {
            e.printStackTrace();
            httpPost.reset();
            return new HttpResonse(-1,e.getMessage());

        }
        try {
            // As in doGetForLicense, any status is returned with its UTF-8 body; only an I/O error
            // produces -1.
            int statusCode = response.getStatusLine().getStatusCode();
            String respContent = "DoPostSecurity failed";
            HttpEntity httpEntity ;
            if (statusCode == 200) {
                httpEntity = response.getEntity();
                respContent = EntityUtils.toString(httpEntity, Charset.forName("UTF-8"));

                responseMessage = new HttpResonse(statusCode, respContent);

            } else {

                httpEntity = response.getEntity();
                respContent = EntityUtils.toString(httpEntity, Charset.forName("UTF-8"));
                responseMessage = new HttpResonse(response.getStatusLine().getStatusCode(), respContent);

            }


        } catch (IOException e) {
            e.printStackTrace();
            responseMessage = new HttpResonse(-1,e.getMessage());

        }finally {
            try {
                if(response!=null){
                    // Releases the pooled connection whatever happened above, then reset clears
                    // the request.
                    response.close();

                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            httpPost.reset();

        }
        return responseMessage;
    }



    /**
     * Plain result holder: statusCode is the HTTP status, or -1 after an I/O error; entity is the
     * body text or the exception message.
     */
    public static class HttpResonse {
        public int statusCode;
        public String entity;
        public HttpResonse(int statusCode, String entity) {
            this.statusCode = statusCode;
            this.entity = entity;
        }
        @Override
        public String toString() {
            // The entity is appended as-is between quotes: status 200 with entity ok gives
            // {"HttpResonse":{"statusCode":200,"entity":"ok"}}.
            StringBuilder builder = new StringBuilder();
            builder.append("{\"HttpResonse\":{");
            builder.append("\"statusCode\":");
            builder.append(statusCode);
            builder.append(",\"entity\":\"");
            builder.append(entity);
            builder.append('\"');
            builder.append("}}");
            return builder.toString();
        }
    }

    /**
     * <p>
     * 发送get请求
     * <p>
     *
     * @param url
     *            路径
     * @return key:code,状态码; key:runtime,请求运行时间,毫秒;
     *         key:content,string类型返回内容,失败时为空；key:error,错误信息，默认为空
     */
    public static Map<String, Object> doGetAndCode(String url, Map<String, Object> requestParam, String charset,
                                                   RequestConfig requestConfig) {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        Map<String, Object> result = new HashMap<String, Object>();
        if(url.indexOf("https") != -1) {
            try {
                SSLContext sslContext = SSLContexts.custom()
                        .loadTrustMaterial(null, new TrustStrategy() {
                            // 信任所有
                            public boolean isTrusted(X509Certificate[] x509Certificates, String s)
                                    throws CertificateException {
                                return true;
                            }
                        }).build();
                CloseableHttpClient defaultClient = httpclient;
                httpclient = HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(new NoopHostnameVerifier()).build();
                defaultClient.close();
            } catch (Exception e) {
                // 不处理
            }
        }

        // Timing starts before execute, and runtime is taken as soon as execute returns, so it
        // covers connecting and receiving the response head but not the body read.
        long startTime = System.currentTimeMillis();
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setConfig(requestConfig);

            httpGet.addHeader("Content-type","application/json; charset=utf-8");
            httpGet.setHeader("Accept", "application/json");
            CloseableHttpResponse response = httpclient.execute(httpGet);
            long runtime = System.currentTimeMillis() - startTime;
            try {
                int code = response.getStatusLine().getStatusCode();
                // code and runtime are stored before the body is read, so a non-200 reply still
                // reports both.
                result.put("code", code);
                result.put("runtime", runtime);
                // Only a 200 reads the body, decoded with the caller's charset. Any other status
                // puts error "状态码" plus the code (for example "状态码500") and sets no content key.
                if (code == HttpStatus.SC_OK) {
                    // 服务器端返回的数据，按指定编码转换
                    HttpEntity httpEntity = response.getEntity();
                    String respContent = EntityUtils.toString(httpEntity, Charset.forName(charset));
                    result.put("content", respContent);
                } else {
                    result.put("error", "状态码" + code);
                }
            } finally {
                // Closes the response even if decoding the body throws.
                response.close();
            }

        } catch (Exception e) {
            // Any exception, including an unknown charset name passed to Charset.forName, ends
            // here. It overwrites code with null and sets content to null. runtime is recomputed,
            // and the early return still runs the finally block that closes the client.
            logger.error("httpclient 网络错误，error:{}",e.getMessage());
            result.put("error", e.getMessage());
            long runtime = System.currentTimeMillis() - startTime;
            result.put("code", null);
            result.put("runtime", runtime);
            result.put("content", null);
            return result;
        } finally {
            try {
                // The client made for this call is always closed here; an IOException while
                // closing is ignored, so the map is returned regardless.
                httpclient.close();
            } catch (IOException e) {}
        }
        return result;
    }


}
