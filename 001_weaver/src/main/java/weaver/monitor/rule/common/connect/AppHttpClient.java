/*
 * Singleton wrapper around Apache HttpClient. A holder class builds one CloseableHttpClient and
 * one 5-second RequestConfig once, and every call shares them. httpPost sends a JSON body and
 * returns the body only on status 200. The GET methods send no plain GET: httpGetForResponse
 * splits the query string into a parameter map and hands it to doPostSecurity. doPostSecurity
 * makes sure an AES salt exists and delegates to HttpClient.doGetSecurityForHttpResonse.
 */
package weaver.monitor.rule.common.connect;

import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import weaver.monitor.common.Const;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.util.AESCoder;

public class AppHttpClient {
    private static final Logger logger = Logger.getLogger(AppHttpClient.class);
    private final CloseableHttpClient httpclient;
    private final RequestConfig defaultConfig;
    private static final String MXP = "monitorXOperation.jsp";

    private AppHttpClient() {
        this.httpclient = createHttpClient();
        // All three timeouts are 5000 ms: connecting, leasing a connection, and waiting for data
        // on the socket.
        this.defaultConfig = RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000).setSocketTimeout(5000).build();
    }

    /**
     * Class loading creates the instance exactly once, on the first getInstance call, without
     * explicit locking.
     */
    private static class AppHttpClientHolder {
        private final static AppHttpClient appHttpClient = new AppHttpClient();
    }

    public static AppHttpClient getInstance() {
        return AppHttpClientHolder.appHttpClient;
    }

    public String httpPost(String url, String param)  {
        org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
        httpPost.setConfig(defaultConfig);
        StringEntity sentity = new StringEntity(param, Charset.forName("UTF-8"));
        sentity.setContentEncoding("UTF-8");
        sentity.setContentType("application/json");
        httpPost.setEntity(sentity);
        CloseableHttpResponse response = null;
        try {
            response = httpclient.execute(httpPost);
            StatusLine status = response.getStatusLine();
            HttpEntity entity = response.getEntity();
            String resp = null;
            // Non-200 responses return null, but their entity is still consumed below so the
            // connection can be reused. Exceptions are logged and also give null.
            if (status != null && status.getStatusCode() == 200) {
                resp = EntityUtils.toString(entity, Const.UTF8_CHARSET);
            }
            EntityUtils.consume(entity);
            return resp;
        } catch (Exception e) {
            logger.warn("httpPost error {}, msg: {}", new Object[]{url, e.getMessage()});
        } finally {
            // Runs on every path, including after the return inside the try.
            IOUtils.closeQuietly(response);
        }
        return null;
    }

    public String httpGet(String path) {
        return httpGet(path, Const.UTF8_CHARSET, defaultConfig);
    }

    public String httpGet(String path, Charset charset, RequestConfig config) {
        HttpClient.HttpResonse resonse = httpGetForResponse(path, config);
        // A null response from httpGetForResponse becomes null here; otherwise the response's
        // entity text is returned.
        if (resonse == null) {
            return null;
        }
        return resonse.entity;
    }

    public int httpGetForCode(String path) {

        // Passes a null RequestConfig instead of defaultConfig.
        return httpGetForResponse(path, null).statusCode;
    }

    public HttpClient.HttpResonse httpGetForResponse(String path, RequestConfig requestConfig) {

        String paramstring = path.indexOf("?") != -1 ? path.substring(path.indexOf("?") + 1) : "";
        path = path.indexOf("?") != -1 ? path.substring(0, path.indexOf("?")) : path + "";
        String url = path;
        List<String> params = Arrays.asList(paramstring.split("&"));
        Map<String, Object> requestParam = new HashMap<>();

        if (params.size() > 0) {
            params.forEach(item -> {
                int i = item.indexOf("=");
                if (i != -1) {
                    requestParam.put(item.substring(0, i), item.substring(i + 1));
                }
            });

        }

        // The parameters travel through doPostSecurity, not as a query string.
        return doPostSecurity(url, requestParam, requestConfig);

    }


    /**
     * A custom SSL context is built only when the configured ecologyUrl starts with "https". In
     * every other case, and when building it throws, the error is logged where relevant and
     * HttpClients.createDefault is used.
     */
    private CloseableHttpClient createHttpClient() {
        try {
            if (MonitorConfig.getProperty("ecologyUrl") != null && ((MonitorConfig.getProperty("ecologyUrl") + "").startsWith("https"))) {
                TrustStrategy trustStrategy = new TrustStrategy() {
                    @Override
                    public boolean isTrusted(X509Certificate[] ax509certificate, String s) throws CertificateException {
                        return true;
                    }
                };
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStrategy).build();
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
                CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
                return client;
            }
        } catch (Exception e) {
            logger.error("createHttpClient error", e);
        }
        return HttpClients.createDefault();
    }

    /**
     * When no salt is set yet, the AES key is initialized first, so only the first call pays that
     * setup cost. The salt is then passed on with an empty string argument.
     */
    public static HttpClient.HttpResonse doPostSecurity(String url, Map<String, Object> requestParam, RequestConfig requestConfig) {
        String salt = AESCoder.getSalt();
        if (salt == null) {
            AESCoder.initEncryptionKey();
            salt = AESCoder.getSalt();
        }
        return HttpClient.doGetSecurityForHttpResonse(url, requestParam, "", salt, requestConfig);
    }

}
