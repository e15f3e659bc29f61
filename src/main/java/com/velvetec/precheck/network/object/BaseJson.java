/*
 * Maps JSON to and from an object's fields by reflection, matching each JSON key to a field of the
 * same name anywhere in the class hierarchy. fromJson walks the JSON keys, builds nested BaseJson
 * objects and arrays of them through public no-argument constructors, and converts numbers and
 * strings to match the field's type. toJson walks the fields, skips static and hidden ones, and
 * recurses into nested objects, arrays and Lists. A failure on one key or field is logged and
 * skipped, so the rest is still processed.
 */
package com.velvetec.precheck.network.object;

import com.velvetec.precheck.util.LogHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Json object
 */
public abstract class BaseJson {
    private static final String TAG = "PreCheckSDK.BaseJson";

    /**
     * Collects declared fields of every public, private and other visibility, subclass fields
     * first, then each superclass in turn.
     */
    private List<Field> getAllFields(Class<?> pType) {
        List<Field> result = new ArrayList<>(Arrays.asList(pType.getDeclaredFields()));

        if (pType.getSuperclass() != null) {
            result.addAll(getAllFields(pType.getSuperclass()));
        }
        return result;
    }

    /**
     * Returns the declaration nearest the given class, so a subclass field hides a superclass
     * field of the same name; returns null if no class in the chain declares it.
     */
    private Field getField(Class<?> pType, String fieldName) {
        Class<?> currentType = pType;
        Field result;
        while (true) {
            try {
                result = currentType.getDeclaredField(fieldName);
                break;
            }
            catch (NoSuchFieldException e) {
                // look further up the hierarchy
            }
            currentType = currentType.getSuperclass();
            if (currentType == null) {
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * Create an Object from JSONObject. Cast each value in Json object to
     * this class member. If a member only has getters and setters, this class is not able
     * to access it.
     * @param attrsJSON Json object
     */
    public void fromJson (JSONObject attrsJSON) {
        Iterator<String> it = attrsJSON.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                Object obj = attrsJSON.get(key);
                // For a key with no matching field, field is null; the next access throws, and the
                // general catch logs and skips the key.
                Field field = getField(getClass(), key);
                // A JSON null on a primitive field makes set throw, which is caught below.
                if (obj == JSONObject.NULL) { // null
                    field.setAccessible(true);
                    field.set(this, null);
                }
                else if (obj instanceof JSONArray) { //array
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    // The component type needs a public no-argument constructor, otherwise
                    // getConstructor throws and the key is skipped. Elements that are not JSON
                    // objects leave their slot null.
                    if (fieldType.isArray()) {
                        JSONArray arr = (JSONArray)obj;
                        Class<?> arrayType = fieldType.getComponentType();
                        Constructor<?> cons = arrayType.getConstructor();
                        Object newArray = Array.newInstance(arrayType, arr.length());
                        for (int i = 0; i < arr.length(); i++) {
                            Object curObj = arr.get(i);
                            if (curObj instanceof JSONObject) {
                                Object obj2 = cons.newInstance();
                                if (obj2 instanceof BaseJson) {
                                    ((BaseJson)obj2).fromJson((JSONObject)curObj);
                                }
                                Array.set(newArray, i, obj2);
                            }
                        }
                        field.set(this, newArray);
                    }
                    else {
                        // A JSON array aimed at a non-array field, such as a List, is logged and
                        // the field keeps its value.
                        LogHelper.e(TAG, "fromJson - Invalid argument. Expects an array for "
                                + "field " + key + "but receives " + fieldType.getName());
                    }
                }
                else if (obj instanceof JSONObject) { // object
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    Constructor<?> cons = fieldType.getConstructor();
                    Object obj2 = cons.newInstance();
                    // A nested object is assigned only when the field type extends BaseJson;
                    // otherwise the field is left unchanged.
                    if (obj2 instanceof BaseJson) {
                        ((BaseJson)obj2).fromJson((JSONObject)obj);
                        field.set(this, obj2);
                    }
                }

                else {
                    field.setAccessible(true);
                    // org.json hands back decimals as Double, whole numbers as Integer or Long, and
                    // may hand back quoted numbers as String. For example, "1.5" becomes 1.5f.
                    if (field.getType() == Float.TYPE || field.getType() == Float.class) {
                        if (obj instanceof Number) {
                            field.set(this, ((Number)obj).floatValue());
                        }
                        else if (obj instanceof String) {
                            field.set(this, Float.parseFloat((String)obj));
                        }
                        else {
                            field.set(this, obj);
                        }
                    }
                    else if (field.getType() == Integer.TYPE || field.getType() == Integer.class) {
                        // A Long is cut to 32 bits, so 4294967297 becomes 1.
                        if (obj instanceof Long){
                            field.set(this, ((Long)obj).intValue());
                        }
                        else if (obj instanceof String) {
                            // A non-numeric string throws NumberFormatException, which is logged
                            // and skipped.
                            field.set(this, Integer.parseInt((String)obj));
                        }
                        else {
                            field.set(this, obj);
                        }
                    }
                    // A boxed field takes no widened value, so a small number, parsed as Integer,
                    // is converted first.
                    else if (field.getType() == Long.class && obj instanceof Integer) {
                        field.set(this, ((Integer)obj).longValue());
                    }
                    else if (field.getType() == Double.class && obj instanceof Number) {
                        field.set(this, ((Number)obj).doubleValue());
                    }
                    else {
                        // Any type mismatch here makes set throw IllegalArgumentException, which
                        // is caught, so that field keeps its previous value.
                        field.set(this, obj);
                    }
                }
            }
            catch (IllegalAccessException e) {
                LogHelper.e(TAG, "fromJson - Cannot access field " + key + " of the class "
                        + this.getClass().getName(), e);
            }
            catch (Exception e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("unchecked")
	public JSONObject toJson() {
        JSONObject result = new JSONObject();
        List<Field> fieldList = getAllFields(this.getClass());
        for (Field field : fieldList) {
            //Skip static fields, and superclass fields hidden by a subclass field of the same name
            if (Modifier.isStatic(field.getModifiers()) || !field.equals(getField(getClass(), field.getName()))) {
                continue;
            }

            field.setAccessible(true);
            try {
                Object obj = field.get(this);
                if (obj instanceof BaseJson) {
                    result.put(field.getName(), ((BaseJson)obj).toJson());
                }
                else if (obj != null && (obj.getClass().isArray() || obj instanceof List)) {
                    JSONArray jArray = new JSONArray();
                    int length = obj.getClass().isArray() ? Array.getLength(obj) : ((List<Object>)obj).size();
                    for (int i = 0; i < length; i++) {
                        Object curObj = obj.getClass().isArray() ? Array.get(obj, i) : ((List<Object>)obj).get(i);
                        if (curObj instanceof BaseJson) {
                            jArray.put(((BaseJson) curObj).toJson());
                        }
                        else {
                            jArray.put(curObj);
                        }
                    }
                    result.put(field.getName(), jArray);
                }
                else {
                    // A null field value makes put remove the key, so null fields are left out of
                    // the output.
                    result.put(field.getName(), obj);
                }
            }
            catch (IllegalAccessException e) {
                LogHelper.e(TAG, "toJson - Cannot access field " + field.getName() + " of the class "
                        + this.getClass().getName(), e);
            }
            catch (JSONException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Construct BaseJson from a json string
     * @param jsonString
     * @throws JSONException
     */
    public BaseJson(String jsonString) throws JSONException {
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(jsonString);
            fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reflection in fromJson needs a public no-argument constructor on each nested type.
     */
    public BaseJson() {}
}
