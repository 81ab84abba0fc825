/*
 * Deep-copies a Serializable object by writing it to an in-memory byte stream and reading it back,
 * so the copy shares no object references with the source.
 */
package com.selroria.mylubancommon.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializeUtils {  
  
    /**  
     * 深度克隆对象.深度克隆需要该对象以及对象内部所有属性引用的对象都实现序列化接口  
     * */  
    public static <T extends Serializable> T deepCopy(T sourceObject) {  
        // Any failure, such as a non-serializable object in the graph, is printed, and null is
        // returned instead of a copy. A null source also yields null.
        T cloneObject = null;  
        try {  
            ByteArrayOutputStream out = new ByteArrayOutputStream();  
            ObjectOutputStream oo = new ObjectOutputStream(out);  
            oo.writeObject(sourceObject);  
            oo.close();
  
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());  
            ObjectInputStream ois = new ObjectInputStream(in);  
            cloneObject = (T) ois.readObject();  
            ois.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return cloneObject;  
    }
}
