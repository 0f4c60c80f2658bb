/*
 * Converts objects to and from Java serialization bytes. javaObj2binary writes one object.
 * binary2javaObj reads one back and uses the obj argument only for its runtime class, which limits
 * the classes the stream may hold.
 */
package weaver.monitor.netty.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  对象二进制数组、二进制数组向对象转化
 */
public class ObjConverUtil {

    private ObjConverUtil() {
    }

    public static <T> T binary2javaObj(byte[] bytes, T obj) throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteInt = new ByteArrayInputStream(bytes);
        ObjectInputStream objInt = new ObjectInputStream(byteInt);
        // only obj's class and its subclasses are read, with the java.lang and java.util values they hold
        Class<?> type = obj.getClass();
        // obj must be non-null, because getClass runs before any read. matches tests the whole
        // package name, so java.util.concurrent classes are rejected. Checks that carry no class,
        // such as depth or array length checks, are allowed.
        objInt.setObjectInputFilter(info -> info.serialClass() == null || type.isAssignableFrom(info.serialClass())
                || info.serialClass().getPackageName().matches("java\\.(lang|util)") ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
        // The cast to T is unchecked, so a java.lang or java.util object that passed the filter
        // only fails when the caller uses it as T.
        obj = (T) objInt.readObject();
        return obj;
    }

    public static <T> byte[] javaObj2binary(T body) throws IOException {
        ByteArrayOutputStream byt = new ByteArrayOutputStream();
        ObjectOutputStream objOut = new ObjectOutputStream(byt);
        objOut.writeObject(body);
        byte[] bytes = byt.toByteArray();
        return bytes;
    }

}
