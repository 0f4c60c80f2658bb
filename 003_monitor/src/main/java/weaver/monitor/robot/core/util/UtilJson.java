/*
 * Serializes a map or a list of maps to a JSON string with Jackson, returning an empty string when
 * serialization fails.
 */
package weaver.monitor.robot.core.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

public class UtilJson {

    public static String toJson(Map<String, Object> map) {

        ObjectMapper mapper = new ObjectMapper();
        String rs = "";
        try {
            rs = mapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {

        }
        // An empty result means Jackson failed, so the map version falls back to fastjson; the
        // list version has no such fallback.
        if (rs.equals("")) {
            try {
                rs = JSON.toJSONString(map);
            } catch (Exception e) {

            }
        }
        return rs;
    }

    public static String toJson(List<Map<String, Object>> list) {
        ObjectMapper mapper = new ObjectMapper();
        String rs = "";
        try {
            rs = mapper.writeValueAsString(list);
        } catch (JsonProcessingException e) {

        }
        return rs;
    }
}
