/*
 * Uses reflection over an object's own declared fields, not inherited ones, to print, clear, copy
 * and convert objects to and from flat name-to-value maps, and turns delimited key/value strings
 * and org.json objects into the same kind of map. Every field walk skips the synthetic this$
 * reference to an enclosing instance. A field whose text contains the owner's class name plus "$"
 * is treated as an inner-class instance and walked recursively, so its fields share one flat
 * namespace with the outer ones. parseStringToObject chains parseStringToMap and parseMapToObject,
 * and cloneObject builds on parseObjectToMapobj.
 */
package etc.obu.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class XReflect {
    /**
     * Passed with every message sent through logErr, so error lines from these helpers carry the
     * same tag.
     */
    private static final String  TAG = "XReflect";

    private static void         logErr(String msg){
        XDebug.log_e(TAG, msg);
    }

    private static void         logOut(String msg){
        XDebug.print(msg);
    }
    
    /**
     * Formats one " [name : value]" log entry, showing a null value as "null?". Java picks this
     * overload whenever both arguments are typed String, as with the "?" placeholders used further
     * down.
     */
    private static String   strKeyValue( String name, String obj ) {
        String result = "";
        try {
            result = " [" + name + " : " + ( obj==null ? "null?" : obj ) + "]";
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Picked when the value is typed Object, as in parseObjectToMapobj. An exception thrown by the
     * value's toString() yields "" instead of propagating.
     */
    private static String   strKeyValue( String name, Object obj ) {
        String result = "";
        try {
            result = " [" + name + " : " + ( obj==null ? "null?" : obj.toString() ) + "]";
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Used when the key is typed Object, as in printMap and appendTreeMap. A null key is shown as
     * "key".
     */
    private static String   strKeyValue( Object name, Object obj ) {
        String result = "";
        try {
            if ( name==null )
                name = "key";
            result = " [" + name.toString() + " : " + ( obj==null ? "null?" : obj.toString() ) + "]";
        } catch (Exception e) {
        }
        return result;
    }
    
    /**
     * Logs the dump without a caption; the built text is discarded.
     */
    public static void         printObject( Object obj){
        printObject(obj, null);
    }
    
    /**
     * Builds one text block, logs it, then returns it. The block holds an optional ---caption---
     * line, the runtime class name, then one " [name : value]" line per field between braces. A
     * null field shows an empty value, because the String overload receives "" rather than null. A
     * null obj returns "".
     */
    public static String         printObject( Object obj, String caption ){
        String msg = "";
        
        if ( obj!=null ) {
            if ( XData.strValid(caption) )
                msg += ( "---" + caption + "---" );
            
            try {
            	// Includes private and static fields declared by this class, in the order
            	// reflection reports them.
            	Field[] field = obj.getClass().getDeclaredFields();
                msg += "\r\n" + obj.getClass().getName() + ": " + "\r\n{";
            	for(Field f : field){
            		// Without this, f.get on a private field throws IllegalAccessException, which
            		// ends the whole dump.
            		f.setAccessible(true);
            		String key  = f.getName();
            		Object valObj= f.get(obj);
                    String valStr = "";
                    if ( valObj!=null )
                        valStr = valObj.toString();
                    String className = obj.getClass().getName();
                    
                    // skip the synthetic reference to the enclosing instance
                    if ( key.indexOf("this$")>=0 )
                    	continue;
                    
                    // the field holds an inner-class instance: print it separately
                    if ( valStr != null ){
                        // An inner-class instance using Object's default toString() prints as
                        // Outer$Inner@hash, which this text test finds. Its fields go out as a
                        // separate log entry and are not added to msg.
                        if ( valStr.indexOf( className+"$" )>=0 ){
                            printObject( valObj );
                            continue;
                        }
                    }
                    
                    msg += "\r\n" + strKeyValue( key, valStr );
            	}
                msg += "\r\n}";
                logOut(msg);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
	    return msg;
    }
    
    /**
     * Like printObject, but lists only fields with non-empty text, as "name : value" lines without
     * brackets. Only the caption line writes the class-less opening "{". Without a valid caption
     * the text starts directly with the fields, while the closing brace is always appended.
     */
    public static String         printObjectValidField( Object obj, String caption ){
        String msg = "";
        
        if ( obj!=null ) {
            if ( XData.strValid(caption) )
                msg += ( "\r\n" + caption + ": " + "\r\n{" );
            
            try {
            	Field[] field = obj.getClass().getDeclaredFields();
            	for(Field f : field){
            		f.setAccessible(true);
            		String key  = f.getName();
            		Object valObj= f.get(obj);
                    // Class.toString() gives "class java.lang.Boolean" for the wrapper and
                    // "boolean" for the primitive, so contains("Boolean") matches only the
                    // wrapper.
                    String type = f.getType().toString();
                    String valStr = "";
                    if ( valObj!=null )
                        valStr = valObj.toString();
                    String className = obj.getClass().getName();
                    
                    if ( key.indexOf("this$")>=0 )
                    	continue;
                    
                    if ( valStr != null ){
                        if ( valStr.indexOf( className+"$" )>=0 ){
                            printObject( valObj );
                            continue;
                        }
                    }
                    
                    // only non-empty values and Booleans that are not false
                    if ( valObj!=null && valStr!=null ) {
                        if ( valStr.length() != 0 && ( !type.contains("Boolean") || valStr!="false") ) {
                            msg += ( "\r\n" + key + " : " + valStr );
                        }
                    }
            	}
                msg += ( "\r\n}");
                logOut(msg);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }
	
    /**
     * Resets each declared field by type: String to stringValue, Integer or int to integerValue,
     * Boolean or boolean to false, and anything else to null. Inner-class instances are reset
     * recursively with the same values. Returns false only for a null obj, and true otherwise,
     * even when an exception stopped the reset part-way.
     */
    public static boolean       clearObject(Object obj, String stringValue, Integer integerValue) {
    	if (obj == null)
            return false;
    	boolean result = true;
    	
        try {
        	Field[] field = obj.getClass().getDeclaredFields();
        	for(Field f : field){
        		f.setAccessible(true);
        		String key  = f.getName();
        		Object valObj = f.get(obj);
                String valStr = "";
                // Yields text such as "class java.lang.String" for classes and bare "int" for
                // primitives, hence contains() for the former and equals() for the latter.
                String type = f.getType().toString();
                if ( valObj!=null )
                    valStr = valObj.toString();
                
                String className = obj.getClass().getName();
                
            	if (key.indexOf("this$") >= 0)
            		continue;
                
                if (valStr != null) {
                	if (valStr.indexOf(className + "$") >= 0) {
                		// The nested object is reset in place, and its own return value is not
                		// used.
                		clearObject(valObj, stringValue, integerValue);
                		continue;
                	}
                }

                if (type.contains("String")) {
                	// The String field receives a new String built from stringValue. A null stringValue makes
                	// the constructor throw, and the catch below then skips every remaining field.
                	f.set(obj,  f.getType().getConstructor(f.getType()).newInstance(stringValue));	
                }
                else if (type.contains("Integer") || type.equals("int")) {
                	// integerValue must be non-null once an Integer field is reached; otherwise the
                	// exception ends the loop.
                	f.set(obj, integerValue.intValue());
                }
                else if (type.contains("Boolean") || type.equals("boolean")) {
                	// Autoboxed to Boolean.FALSE, which Field.set accepts for both boolean and
                	// Boolean fields.
                	f.set(obj, false);
                }
                else {
                	// Primitives not matched above, such as long or double, also land here.
                	// Field.set refuses null for a primitive with IllegalArgumentException, which
                	// ends the loop.
                	logErr("set" + strKeyValue(key, "?") +", type" + type);
                	f.set(obj, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Copies by field name only, so objSource may be of a different class. Fields with no
     * same-named source field are set to null. Returns false, copying nothing, when the source
     * cannot be flattened (a field that cannot be read, or a name found twice).
     */
    public static boolean       cloneObject(Object obj, Object objSource) {
    	if (obj == null)
            return false;
    	boolean result = true;
    	
        try {
        	Field[] field = obj.getClass().getDeclaredFields();
        	// Receives the source's field values keyed by bare name. A null objSource makes the
        	// flattening fail, so false is returned before any target field is touched.
        	Map<String,Object> map = new HashMap<String,Object>();  
        	// The source is flattened first, including its inner-class fields, so a nested target
        	// field can find its value anywhere in the source. A source that cannot be flattened
        	// whole leaves the target as it was.
        	if (!parseObjectToMapobj( objSource, map ))
        		return false;
        	
        	for(Field f : field){
        		f.setAccessible(true);
        		String key  = f.getName();
        		Object valObj = f.get(obj);
                String valStr = "";
                if (valObj != null)
                    valStr = valObj.toString();
                
                String className = obj.getClass().getName();
                
            	if (key.indexOf("this$") >= 0)
            		continue;
                
                if (valStr != null) {
                	if (valStr.indexOf(className + "$") >= 0) {
                		// The whole objSource is flattened again for each nested target object,
                		// and the recursive result is ignored.
                		cloneObject(valObj, objSource);
                		continue;
                	}
                }

                if (map.containsKey(key)) {
                	// Assigns the source value's reference. A value whose type does not fit the
                	// target field throws IllegalArgumentException and ends the copy, yet true is
                	// still returned.
                	f.set(obj, map.get(key));	
                }
                else {
                	logErr("set" + strKeyValue(key, "?"));
                	f.set(obj, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void printMap(Map<String, String> map) {
    	printMap(map, null);
    }
    
    /**
     * Logs each entry as its own line between "Map: {" and "}", in the map's iteration order. key
     * and val are typed Object, so the Object overload of strKeyValue formats them.
     */
    public static void printMap(Map<String, String> map, String caption) {
    	if (map == null)
    		return;
    	
    	if (XData.strValid(caption))
			logOut("---" + caption + "---");
        try {
            java.util.Iterator<String> iter = map.keySet().iterator();
            logOut("Map: \r\n{");
            while (iter.hasNext()) {
                Object key = iter.next();
                Object val = map.get(key);
                logOut(strKeyValue(key, val));
            }
            logOut("}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds map's entries to tmap without overwriting. A key already in tmap keeps its value, is
     * logged, and makes the result false while the loop goes on. Null values are stored as "".
     */
    public static boolean appendTreeMap(TreeMap<String, String> tmap, Map<String, String> map) {
    	if (tmap == null || map == null) {
    		return false;
    	}
    	boolean result = true;
        try {
            java.util.Iterator<String> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                String val = "";
                Object obj = map.get(key);
                if (obj != null)
                    val = obj.toString();
                if (val == null)
                	val = "";

                if (tmap.containsKey(key)) {
                	logErr("put" + strKeyValue(key, val) + " already exist");
                	result = false;
                }
                else {
                    tmap.put(key.toString(), val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Fills obj's declared fields from map by field name, and fills inner-class fields from the
     * same map. A field with no map entry is logged and makes the result false, but the remaining
     * fields are still set.
     */
    public static boolean       parseMapToObject(Map<String, String> map, Object obj) {
    	if (obj == null || map == null)
            return false;
    	boolean result = true;
    	
        try {
        	Field[] field = obj.getClass().getDeclaredFields();
        	for(Field f : field){
        		String key = f.getName();
        		
        		f.setAccessible(true);
        		Object valObj = f.get(obj);
                String valStr = "";
                if (valObj != null)
                    valStr = valObj.toString();
                
                String className = obj.getClass().getName();
                
                if (key.indexOf("this$")>=0){
                	continue;
                }

                if (valStr == null) {
                    logErr("set" + strKeyValue(key, "null?"));
                    result = false;
                }
                else if (valStr.indexOf(className + "$") >= 0){
                	parseMapToObject( map, valObj );
                }
                else{
                    // Each map value is turned into a String before it reaches the constructor, so
                    // only field types with a public constructor taking a String (String, Integer,
                    // Boolean, ...) can accept it. For any other type, or text the constructor
                    // refuses, an exception ends the loop, and the result stays as it was before.
                    if(map.containsKey(key)){
                    	// For example, map value "42" becomes new Integer("42") for an Integer
                    	// field, or new String("42") for a String field.
                    	Object value = map.get(key);
                    	String mapValStr = "";
                    	if ( value!=null){
                    		mapValStr = value.toString();
                    	}
                    	logOut("set" + strKeyValue(key, mapValStr));
                    	// build the field value through the type's single-argument constructor
                    	f.set(obj, f.getType().getConstructor(String.class).newInstance(mapValStr));
                    }
                    else{
                    	logErr("set [" + key + "] not found in map");
                    	result = false;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } 
        return result;
    }
	
    /**
     * Values are stored as their toString() text, and null becomes "". If a name appears twice,
     * for example in an inner object, the first value is kept and the result is false. A field
     * that cannot be read ends the walk, and the result is false.
     */
    public static boolean       parseObjectToMap(Object obj, Map<String, String> map){
    	if (obj == null || map == null)
            return false;
    	
    	boolean result = true;
    	
        try {
        	Field[] field = obj.getClass().getDeclaredFields();
        	for(Field f : field){
        		f.setAccessible(true);
        		String key  = f.getName();
        		Object valObj = f.get(obj);
                String valStr = "";
                if ( valObj!=null )
                    valStr = valObj.toString();
                String className = obj.getClass().getName();
                
                if ( key.indexOf("this$")>=0 )
                	continue;
        		
                if ( valStr == null ) {
                    logErr(strKeyValue(key, "null?"));
                    result = false;
                }
                else if ( valStr.indexOf( className+"$" )>=0 ){
                	// The nested call's return value is not checked, so only duplicates met at
                	// this level change the result.
                	parseObjectToMap( valObj, map);
                }
                else {
                    if(map.containsKey(key)){
                        logErr("put" + strKeyValue(key, valStr) +" already exist");
                        result = false;
                    }
                    else{
                        // For example, an Integer field holding 5 is stored as "5", and a null
                        // field as "".
                        map.put( key, valStr );
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            result = false;
        } catch (IllegalAccessException e) {
            result = false;
        }
        return result;
    }

    /**
     * Stores the field values themselves, nulls included, rather than their text. The first value
     * seen for a name is kept, and the result is false; so it is when a field cannot be read.
     */
    public static boolean       parseObjectToMapobj(Object obj, Map<String, Object> map){
    	if (obj == null || map == null)
            return false;
    	
    	boolean result = true;
    	
        try {
        	Field[] field = obj.getClass().getDeclaredFields();
        	for(Field f : field){
        		f.setAccessible(true);
        		String key  = f.getName();
                Object valObj = f.get(obj);
                String valStr = "";
                if ( valObj!=null )
                    valStr = valObj.toString();
                String className = obj.getClass().getName();
                
                if ( key.indexOf("this$")>=0 )
                	continue;
        		
                if ( valStr != null ){
                    if ( valStr.indexOf( className+"$" )>=0 ){
                    	// Only the inner instance's fields enter the map, not the instance itself.
                    	parseObjectToMapobj( valObj, map);
                    	continue;
                    }
                }
                
                if(map.containsKey(key)){
                    logErr("put" + strKeyValue(key, valObj) +" already exist");
                    result = false;
                }
                else{
                    // Null values are stored too, so containsKey still sees the name and a later
                    // field with the same name counts as a duplicate.
                    map.put(key, valObj);
                }
            }
        } catch (IllegalArgumentException e) {
            result = false;
        } catch (IllegalAccessException e) {
            result = false;
        }
        return result;
    }
    
    /**
     * Splits keyvalue into items on sep1 and each item on sep2; String.split reads both as regular
     * expressions, so "|" or "." must be escaped. For "a=1;b;c=2=3" with ";" and "=", the map gets
     * a:"1", b:"" and c:"2", because parts after the second are dropped.
     */
    public static boolean parseStringToMap(String keyvalue, Map<String, String> map, String sep1, String sep2) {
        if (!XData.strValid(keyvalue) || map == null)
            return false;
        boolean result = false;
        // Earlier contents are discarded before parsing starts, even if the string later turns out
        // to hold duplicate keys.
        map.clear();
        result = true;
        
        try {
            String[] kv = keyvalue.split(sep1);

            for (int i = 0; i < kv.length; i++) {
                String[] msg = kv[i].split(sep2);
                // An item made only of separators, such as "=", splits to an empty array and is
                // skipped.
                if (msg.length == 0) {
                    logErr("parse keyvalue.length="+msg.length);
                    continue;
                }
                String key = msg[0];
                String val = "";
                if (msg.length > 1)
                    val = msg[1];
                if (val == null)
                	val = "";

                // The first value for a key is kept, and a repeat makes the result false without
                // stopping the loop.
                if(map.containsKey(key)){
                	logErr("parse" + strKeyValue(key, val) +" already exist");
                	result = false;
                }
                else{
                	map.put(key, val);
                    logOut("parse" + strKeyValue(key, val));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Parses the string into a sorted map, then fills obj from it. Since &= does not
     * short-circuit, the fields are filled even when parsing found a duplicate key, and a failure
     * in either step makes the result false. A keyvalue rejected by XData.strValid returns false
     * with obj untouched.
     */
    public static boolean parseStringToObject( String keyvalue, Object obj, String sep1, String sep2 ) {
        if ( !XData.strValid(keyvalue) || obj == null ) {
            return false;
        }
        boolean result = true;
        
        Map<String, String> map = new TreeMap<String, String>();
        try {
            result &= parseStringToMap( keyvalue, map, sep1, sep2 );
            result &= parseMapToObject( map, obj );
            printObject(obj, "parseStringToObject");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static void         printJsonObject( JSONObject jso ) {
        try {
            // Walks keys in the JSONObject's iteration order. A non-empty nested object is logged
            // in place by recursion without its own key, and an empty one is logged as
            // "jsonobject". jso must be non-null, since only JSONException is caught.
            Iterator<String> iter = jso.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object val = jso.get(key);
                
                if ( val instanceof JSONObject == true ) {
                    JSONObject temp = (JSONObject) val;
                    if ( temp.length()>0 )
                        printJsonObject( temp );
                    else 
                        logOut("json" + strKeyValue(key, "jsonobject"));
                }
                else {
                    logOut("json" + strKeyValue(key, val));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Flattens jso into map: nested objects' keys go into the same map, and empty nested objects
     * add nothing. Other values, arrays included, are stored as their toString() text. A key
     * already present keeps its first value and makes this level's result false, while nested
     * calls' results are not used. jso and map must be non-null.
     */
    public static boolean parseJsonToMap( JSONObject jso, Map<String, String> map ) {
        boolean result = true;
        
        try {
            Iterator<String> iter = jso.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object valobj = jso.get(key);
                // nested objects are flattened into the same map
                if ( valobj instanceof JSONObject == true ) {
                    JSONObject temp = (JSONObject) valobj;
                    if ( temp.length()>0 )
                        parseJsonToMap( temp, map );
                }
                else {
                    String val = "";
                    if (valobj != null)
                        val = valobj.toString();
                    if (val == null)
                    	val = "";
                    
                    if (map.containsKey(key)) {
                        logErr("json" + strKeyValue(key, val) +" already exist");
                        result = false;
                    }
                    else {
                        map.put( key, val );
                    }
                }
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        return result;
    }
}
