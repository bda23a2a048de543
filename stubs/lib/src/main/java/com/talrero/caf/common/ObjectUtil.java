// Stand-in for the CAF object helpers (com.talrero.caf.common.ObjectUtil), which can't be had
// here: Java serialization, bean property reads and null-safe equality.
package com.talrero.caf.common;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.Objects;

public class ObjectUtil {
    public static byte[] save(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads one serialized object, resolving its classes through the given loader. */
    public static Object load(InputStream in, ClassLoader loader) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return ois.readObject();
        }
    }

    /** The bean property's getter value; for objects without that getter, their getProperty(name). */
    public static Object getPropertyValue(Object bean, String prop) throws Exception {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            if (pd.getName().equals(prop) && pd.getReadMethod() != null) {
                return pd.getReadMethod().invoke(bean);
            }
        }
        Method m = bean.getClass().getMethod("getProperty", String.class);
        return m.invoke(bean, prop);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
