/*
 * Wraps an org.json node (a JSONObject, a JSONArray or a leaf value) so that lookups can be
 * chained. get descends one level and wraps the child. The to* and get* accessors convert the held
 * value to a Java type and return 0, "", false or an empty list instead of throwing. The String
 * constructor parses only an object; malformed text, or an array, leaves the wrapper empty (null).
 */
package com.galtavio.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对json操作的简单封装
 */
public class Json {

    private Object _jobj;

    public Json(String json) {
        try {
            _jobj = new JSONObject(json);
        } catch (Exception ex) {
            _jobj = null;
        }
    }

    public Json(Object obj) {
        _jobj = obj;
    }

    /**
     * Array nodes take an Integer or numeric String index; object nodes use the key's string form.
     * The result is null when nothing is held or the node is a leaf, and an empty wrapper when the
     * index or key is missing. Because that empty wrapper's own get returns null, a third chained
     * call after a miss will fail.
     */
    public Json get(Object key) {
        if (_jobj == null) {
            return null;
        }
        try {
        if (_jobj instanceof JSONArray) {
            int k = 0;
            if (key instanceof Integer) {
                k = (Integer) key;
            } else {
                // Any key that is neither an Integer nor a String throws a ClassCastException
                // here, which the catch below turns into an empty wrapper.
                k = Integer.parseInt((String) key);
            }

            return new Json(((JSONArray) _jobj).get(k));
        } else {
            String k = "";
            if (key instanceof String) {
                k = (String) key;
            } else {
                k = key.toString();
            }

            if (_jobj instanceof JSONObject) {
                return new Json(((JSONObject) _jobj).get(k));
            }else{
                return null;
            }
        }
        }catch (Exception ex){
            return new Json(null);
        }

    }

    public int toInt() {
        if (_jobj == null) {
            return 0;
        }

        if (_jobj instanceof Integer) {
            return (Integer) _jobj;
        } else {
            try {
                // A numeric string such as "42" parses to 42, but a Double such as 3.5 prints as
                // "3.5", fails to parse and gives 0.
                return Integer.parseInt(_jobj + "");
            } catch (Exception ex) {

            }
        }

        return 0;
    }

    public long toLong() {
        if (_jobj == null) {
            return 0;
        }

        if (_jobj instanceof Long) {
            return (Long) _jobj;
        } else {
            try {
                // Integer values print as digits and parse, while text outside long range fails
                // and gives 0.
                return Long.parseLong(_jobj + "");
            } catch (Exception ex) {

            }
        }

        return 0;
    }


    public String toStr() {
        if (_jobj == null) {
            return "";
        }

        String v = _jobj + "";
        // JSONObject.NULL prints as "null", so JSON null reads as "", as does the literal string
        // "null".
        if ("null".equals(v)) {
            return "";
        }

        return v;
    }

    public boolean toBool() {
        if (_jobj == null) {
            return false;
        }

        // Only a real Boolean counts, so the string "true" gives false.
        if (_jobj instanceof Boolean) {
            return (Boolean) _jobj;
        } else {
            return false;
        }
    }


    public String getStr(String key) {
        Json c = get(key);
        // A missing key returns an empty wrapper rather than null, so the defaults usually come
        // from toStr itself.
        if (null == c) {
            return "";
        }
        return c.toStr();
    }

    public int getInt(String key) {
        Json c = get(key);
        if (null == c) {
            return 0;
        }
        return c.toInt();
    }

    public boolean getBool(String key) {
        Json c = get(key);
        if (null == c) {
            return false;
        }
        return c.toBool();
    }

    public JSONObject toJSONObject() {
        if (_jobj == null) {
            return null;
        }
        // Throws ClassCastException when the node is an array or a leaf.
        return (JSONObject) _jobj;
    }

    /**
     * A node that is not an array yields an empty list, and elements keep their index order.
     */
    public List<Json> toList() {
        List<Json> jsons = new ArrayList<>();
        if (_jobj instanceof JSONArray) {
            JSONArray arr = (JSONArray) _jobj;
            for (int i = 0; i < arr.length(); i++) {
                Json json = get(i);
                if (null == json) {
                    break;
                }
                jsons.add(json);
            }
        }
        return jsons;
    }

    public List<Json> getList(String key) {
        Json c = get(key);
        if (null == c) {
            return new ArrayList<>();
        }
        return c.toList();
    }

    public double toDouble(){
        if(_jobj == null){
            return 0;
        }
        // An Integer 7 prints as "7" and parses to 7.0.
        if (_jobj instanceof Double) {
            return (double)_jobj;
        } else {
            try{
                return Double.parseDouble(_jobj+"");
            }catch (Exception ex){

            }
        }
        return 0;
    }

    private String emptyStr = new JSONObject().toString();

    @Override
    public String toString() {
        try {
            // An empty wrapper throws a NullPointerException here, which ends as "".
            return _jobj.toString();
        } catch (Exception ex) {
        }
        return "";
    }
}
