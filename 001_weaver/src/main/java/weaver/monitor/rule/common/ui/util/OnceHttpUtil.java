package weaver.monitor.rule.common.ui.util;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import weaver.monitor.rule.common.ui.constant.HTTPTypeEnum;

/**
 * http请求工具类
 */
public class OnceHttpUtil {


    private static final String SCHEME = "http://";


    //以下为GET请求方式

    /**
     * 带参数的get请求
     * @param ip
     * @param port
     * @param url
     * @param type
     * @param pro
     * @return
     */
    public static String httpGet(String ip, String port, String url, HTTPTypeEnum type, Properties pro) {

        // A null or empty Properties sends the path unchanged, with no query string.
        if (pro == null || pro.isEmpty()) {
            return httpGet(ip, port, url, type);
        } else {
            // Builds "?k1=v1&k2=v2&" from the string-named properties; keys and values are
            // appended as they are, in the set's iteration order.
            Set<String> keySet = pro.stringPropertyNames();
            StringBuffer value = new StringBuffer("?");
            for (String key : keySet) {
                value.append(key + "=" + pro.get(key) + "&");
            }
            // Drops the trailing '&', so {a=1,b=2} becomes "?a=1&b=2", which is then appended to
            // url.
            value.deleteCharAt(value.length() - 1);
            return httpGet(ip, port, url + value, type);

        }
    }

    /**
     * 不带参数的get请求
     *
     * @param ip
     * @param port
     * @param type
     * @return
     */
    public static String httpGet(String ip, String port, HTTPTypeEnum type) {
        // Requests the server root by passing an empty path.
        return httpGet(ip, port, "", type);
    }

    /**
     * http请求　get方式
     *
     * @param ip
     * @param port
     * @param url
     * @param type
     * @return
     */
    public static String httpGet(String ip, String port, String url, HTTPTypeEnum type) {
        String result = "";
        CloseableHttpClient client = HttpClients.createDefault();

        try {
            HttpGet httpGet = new HttpGet(SCHEME + ip + ":" + port + url);

            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(3000)//设置连接超时时间，单位毫秒。
                    .setConnectionRequestTimeout(1000)//设置从connect Manager获取Connection超时时间，单位毫秒。
                    .setSocketTimeout(3000)//请求获取数据的超时时间，单位毫秒。
                    .build();
            httpGet.setConfig(requestConfig);
            CloseableHttpResponse resp = client.execute(httpGet);

            try {
                switch (type) {
                    case DATA:
                        // No fallback charset is passed here, unlike the POST path; a missing
                        // entity leaves the empty string.
                        HttpEntity entity = resp.getEntity();
                        if (null != entity) {
                            result = EntityUtils.toString(entity);
                        }
                        break;
                    case STATUS:
                        // Only the status code is returned; the body is not read before the
                        // response is closed.
                        result = String.valueOf(resp.getStatusLine().getStatusCode());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            } finally {
                // Closing in finally releases the response even when reading the body throws.
                resp.close();
            }
        } catch (Exception e) {
        } finally {
            try {
                // The client is closed on every path, including a failed execute, and a failure to
                // close is only printed.
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * 以下为POST请求方式
     *
     * @param ip
     * @param port
     * @param url         　请求路径
     * @param type        　返回值种类
     * @param list        　post请求参数集合
     * @return
     */
    public static String httpPost(String ip, String port, String url, HTTPTypeEnum type, List<NameValuePair> list) {

        String result = "";

        CloseableHttpClient client = HttpClients.createDefault();

        HttpPost httpPost = new HttpPost(SCHEME + ip + ":" + port + url);

        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(3000)//设置连接超时时间，单位毫秒。
                .setConnectionRequestTimeout(1000)//设置从connect Manager获取Connection超时时间，单位毫秒。
                .setSocketTimeout(3000)//请求获取数据的超时时间，单位毫秒。
                .build();
        httpPost.setConfig(requestConfig);
        try {
            // Form fields are URL-encoded as UTF-8 into the body; an error here, like one in
            // execute, goes to the outer catch and leaves ''.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
            httpPost.setEntity(entity);

            // 执行post请求访问
            CloseableHttpResponse resp = client.execute(httpPost);

            try {
                switch (type) {
                    case DATA:
                        HttpEntity respEntity = resp.getEntity();
                        if (null != respEntity) {
                            // UTF-8 is used when the response declares no charset.
                            result = EntityUtils.toString(respEntity, "UTF-8");
                        }
                        break;
                    case STATUS:
                        result = String.valueOf(resp.getStatusLine().getStatusCode());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            } finally {
                resp.close();
            }

        } catch (Exception e) {

        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
