/*
 * Reads a local file's whole contents as text and publishes it as a Nacos configuration entry by
 * POSTing a URL-encoded form. pushConfig depends on read for the content, and returns false
 * without any HTTP call when the file is missing or reads as empty.
 */
package weaver.monitor.rule.common.ui.imservice.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public abstract class NacosUtil {

    /**
     * The text read from this path is discarded. A directory passes the exists check in read, but
     * opening it as a stream fails, so read returns an empty string.
     */
    public static void main(String[] args) {
        read("E:\\example_work\\operation\\nacos\\2022-07-13\\");
    }

    /**
     * 推送配置到 nacos
     *
     * @param group 组名
     * @param dataId 配置ID
     * @param filePath 文件名
     * @param nacosApiUrl nacos地址
     */
    public static boolean pushConfig(String group,String dataId,String filePath,String nacosApiUrl){
        File file = new File(filePath);
        if(!file.exists()){
            return false;
        }
        RestTemplate ktRestTemplet = new RestTemplate();
        String str = read(filePath);

        // An empty result covers both an empty file and a failed read, and both return false
        // before any request is built.
        if(StringUtils.isEmpty(str)){
            return false;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> params= new LinkedMultiValueMap<String, String>();
        params.add("group", group);
        params.add("dataId", dataId);
        params.add("content", str);
        // The config type is always sent as "properties", whatever the file format is.
        params.add("type","properties");
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(params, headers);
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        // Timeouts are in milliseconds: 5 seconds to connect and 20 seconds to wait for the
        // response.
        simpleClientHttpRequestFactory.setConnectTimeout(5 * 1000);
        simpleClientHttpRequestFactory.setReadTimeout(20 * 1000);
        ktRestTemplet = new RestTemplate(simpleClientHttpRequestFactory);
        ResponseEntity<String> responseEntity = ktRestTemplet.exchange(nacosApiUrl, HttpMethod.POST, requestEntity, String.class);
        // Only an exact 200 counts as success. With the default error handler, 4xx and 5xx
        // responses throw from exchange instead of reaching this check.
        if(responseEntity !=null && responseEntity.getStatusCode().value() == 200){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 读取文件内容
     *
     * @param filename
     * @return
     */
    public static String read(String filename) {
        // Null, empty or whitespace-only names return "" without touching the file system.
        if (!StringUtils.hasText(filename)) return "";
        File file = new File(filename);
        if (!file.exists()) {
            return "";
        }
        // The buffer is sized to the file length in bytes.
        byte[] data = new byte[(int) file.length()];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(data);
        } catch (Exception e) {
            // Errors are printed and the caller receives an empty string.
            e.printStackTrace();
            return "";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Bytes are decoded with the platform default charset.
        String str = new String(data);
        return str;
    }
}
