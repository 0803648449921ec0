package com.draviria.remode.f.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class JsonUtil {

    /**
     * Supplies ArrayList and HashMap instances; createObjectContainer() also provides the empty
     * result in fromJson.
     */
    private static ContainerFactory factory = new ContainerFactory() {
        @Override
        public List creatArrayContainer() {
            return new ArrayList();
        }

        @Override
        public Map createObjectContainer() {
            return new HashMap();
        }
    };

    static String toJson(Map<String, Object> data) {
        return JSONValue.toJSONString(data);
    }

    /**
     * Null input, a ParseException or a result that is not a Map all yield an empty
     * HashMap.
     */
    public static Map<String, Object> fromJson(String data) {
        if(data == null) {
            return factory.createObjectContainer();
        }
        Map<String, Object> result;
        try {
            JSONParser deserializer = new JSONParser();
            result = (Map<String, Object>) deserializer.parse(data, factory);
        } catch(ClassCastException | ParseException ex) {
            result = factory.createObjectContainer();
        }

        return result;
    }
}
