/*
 * Thin static wrappers over fastjson that turn JSON text into a bean, a typed list, a map, or one
 * string field.
 */
package com.galrovik.bdeyes.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

public class JsonDealTool {



    public static <T> T json2Bean(String jsonStr, Class<T> beanClass){
        return JSON.parseObject(jsonStr,beanClass);
    }

    public static <T> List<T> jsonList(String jsonStr,Class<T> beanClass) {
        List<T> list = JSON.parseArray(jsonStr, beanClass);
        return list;
    }


    /**
     * content must be a JSON object; the result is null when the key is absent.
     */
    public static String retString(String content,String str){
        JSONObject jsonObject = JSON.parseObject(content);
       return jsonObject.getString(str);
    }

    public static <K, V> Map<K, V> jsonMap(String s) {
        return JSON.parseObject(s,
                new TypeReference<Map<K, V>>() {
                });
    }
}
