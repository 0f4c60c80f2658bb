/*
 * Reads the newest tag of an image from a container registry and keeps a local per-image tag
 * counter. Registry user, password and address are loaded once from the Docker config file when
 * the class loads. getLastImageTag calls the registry's v2.0 artifacts API for project e10 and
 * returns the first tag of the first artifact. The other three methods read, increment and store
 * tags in the IMAGE_TAGS_PATH settings file: a caller reads with getLastTag, computes the next
 * value with getIncreaseTag, and persists it with setTag.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.setting.Setting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.util.Util;

public class ImageRepositoryUtil {

    /**
     * These static values are fixed at class load, so later edits to the config file take effect
     * only after a reload.
     */
    private final static String USERNAME = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "user");

    private final static String PASSWORD = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "password");

    private final static String ADDRESS = SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "imageRepository");

    public static void main(String[] args) {
        String lastImageTag = getLastImageTag("openjdk");
        System.out.println(lastImageTag);
    }

    public static String getLastImageTag(String imageName) {
        String tag = "";
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        String url = String.format("https://%s/api/v2.0/projects/e10/repositories/%s/artifacts", ADDRESS, imageName);
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Content-Type", "application/json");
        // 添加登录用户以及密码
        httpGet.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((USERNAME + ":" + PASSWORD).getBytes()));

        CloseableHttpResponse response = null;

        try {
            response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String info = EntityUtils.toString(entity);
                JSONArray jsonArray = JSONArray.parseArray(info);
                // Uses the first artifact and its first tag in the order the server returns; an
                // empty array or missing tags throws, which is caught below and leaves "" as the
                // result.
                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                JSONArray tags = jsonObject.getJSONArray("tags");
                JSONObject firstTag = (JSONObject) tags.get(0);
                tag = firstTag.getString("name");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The client is closed before the response, and both are closed whether or not the
            // request succeeded.
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns "" on any failure or an empty body, never null.
        return tag;
    }

    public static String getLastTag(String imageName) {

        // Returns "" when the image has no stored tag.
        return Util.null2String(SharedUtility.getSetting(ConfigPath.IMAGE_TAGS_PATH, imageName), "");
    }

    /**
     * Missing or non-numeric tags give "1.0". Numeric tags go through Double.toString before
     * BigDecimal so that 0.1 adds exactly: "1.2" gives "1.3", "1.9" gives "2.0", and "2" parses as
     * 2.0 and gives "2.1".
     */
    public static String getIncreaseTag(String imageName) {
        String imageTag = Util.null2String(SharedUtility.getSetting(ConfigPath.IMAGE_TAGS_PATH, imageName), "");
        if (org.apache.commons.lang3.StringUtils.isEmpty(imageTag)) {
            imageTag = "1.0";
        } else {
            try {

                double num = Double.parseDouble(imageTag);
                // Parsing through double drops trailing zeros, so "1.10" becomes 1.1 and then
                // "1.2", not "1.11".
                BigDecimal newImageTag = new BigDecimal(Double.toString(num)).add(new BigDecimal(Double.toString(0.1)));
                imageTag = newImageTag.toString();
            } catch (Exception e) {
                imageTag = "1.0";

            }

        }

        return imageTag;
    }

    public static void setTag(String imageName, String value) {
        // Loads the settings file fresh, overwrites this image's key and writes the whole file
        // back, keeping the other images' tags.
        Setting setting = new Setting(ConfigPath.IMAGE_TAGS_PATH);
        setting.set(imageName, value);
        setting.store(ConfigPath.IMAGE_TAGS_PATH);
    }

}
