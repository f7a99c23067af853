package com.gallatia.nautilus.util;

import com.alibaba.fastjson.JSONObject;

/**
 * 接口返回的 Map 数据转为实体对象（fastjson，按属性名对应）
 */
public class BeanConverter {

    /**
     * Map（或任意可序列化的对象）转为 clazz 的实例；source 为 null 时返回 null
     */
    public static <T> T toBean(Object source, Class<T> clazz) {
        return JSONObject.parseObject(JSONObject.toJSONString(source), clazz);
    }
}
