/*
 * Serilizer backed by fastjson: objects become UTF-8 JSON bytes, and bytes are parsed back into
 * the requested class.
 */
package weaver.monitor.netty.protocol;

import com.alibaba.fastjson.JSON;

public class JSONSerilizer implements Serilizer {

    @Override
    public byte[] serilize(Object object) {
        return JSON.toJSONBytes(object);
    }

    @Override
    public <T> T deSerilize(byte[] bytes, Class<T> clazz) {
        return JSON.parseObject(bytes, clazz);
    }
}
