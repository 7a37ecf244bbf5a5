/*
 * Reads and writes values in one SharedPreferences file named "SpUtil", cached statically from the
 * first context passed in. Strings are stored directly; Lists and Maps are Java-serialized,
 * Base64-encoded and stored as strings, and getObject reverses those steps. List and Map reads and
 * writes catch every exception, logging it, so a failed read returns null instead of throwing.
 */
package com.lannoro.vis.eagvisentertainment.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 对首选项中的数据进行读取与保存
 */
public class PrefsUtil {

    /**
     * Set on first use; later calls reuse it whatever context they pass.
     */
    private static SharedPreferences prefs;

    // 获取SharedPreferences实例
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("SpUtil",
                    Context.MODE_MULTI_PROCESS);
        }
        return prefs;
    }

    // 根据键名获取数据，返回String类型的值
    public static String getString(Context context, String key) {
        // A missing key yields "" rather than null, which getObject treats as nothing stored.
        return getPrefs(context).getString(key, "");
    }

    // 以键值对的方式存储String类型的数据
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        // commit writes synchronously, blocking the caller until the value is saved.
        editor.commit();
    }

    // 此处是为了对List和Map<K,V>也可以存入首选项中
    private static void putObject(Context context, String key, Object object)
            throws IOException {
        // A null object writes nothing, so any earlier value under the key stays.
        if (object != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // 将对象放到OutputStream中
            // 将对象转换成byte数组，并将其进行base64编码
            String objectStr = new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT));
            baos.close();
            oos.close();
            putString(context, key, objectStr);
        }
    }

    // 存入List
    public static void putList(Context context, String key, List<? extends Serializable> list){
        try {
            putObject(context, key, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 存入Map
    public static <K extends Serializable,V extends Serializable> void putMap(Context context, String key, Map<K,V> map) {
        try {
            putObject(context, key, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得存入的List
    public static <E extends Serializable> List<E> getList(Context context, String key) {
        List<E> list = null;
        try {
            // Unchecked cast: only the List type is checked at this point, element types are not.
            list = (List<E>) getObject(context, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    // 取得存入的Map
    public static <K extends Serializable,V extends Serializable> Map<K,V> getMap(Context context, String key) {
        Map<K,V> map = null;
        try {
            // Returns null when nothing is stored under the key or deserialization fails.
            map = (Map<K,V>) getObject(context, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private static Object getObject(Context context, String key)
            throws IOException, ClassNotFoundException {
        Object object = null;
        String objectStr = getString(context, key);
        if (TextUtils.isEmpty(objectStr)) {
            object = null;
        } else {
            // Base64 text is ASCII, so the default charset does not alter these bytes.
            byte[] buffer = objectStr.getBytes();
            buffer = Base64.decode(buffer, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bais);
            object = ois.readObject();
            bais.close();
            ois.close();
        }
        return object;
    }
}
