package com.draviria.remode.f.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonUtil {

    /**
     * Supplies ArrayList and HashMap instances; b() also provides the empty result in fromJson.
     */
    private static org.json.a.a.a factory = new org.json.a.a.a() {
        @Override
        public List a() {
            return new ArrayList();
        }

        @Override
        public Map b() {
            return new HashMap();
        }
    };

    static String toJson(Map<String, Object> data) {
        return org.json.a.d.a(data);
    }

    /**
     * Null input, an org.json.a.a.c failure or a result that is not a Map all yield an empty
     * HashMap.
     */
    public static Map<String, Object> fromJson(String data) {
        if(data == null) {
            return factory.b();
        }
        Map<String, Object> result;
        try {
            org.json.a.a.b deserializer = new org.json.a.a.b();
            result = (Map<String, Object>) deserializer.a(data, factory);
        } catch(ClassCastException | org.json.a.a.c ex) {
            result = factory.b();
        }

        return result;
    }
}
