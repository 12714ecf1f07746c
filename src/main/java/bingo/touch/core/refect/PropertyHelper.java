/*
 * Reads typed values from an optional Bundle, falling back to a caller-supplied default. Each
 * getter returns the default when the bundle is null or the key is absent. When the stored value
 * has a different type, the boolean, integer and double getters convert it from its string form;
 * the string getter does not convert.
 */
package bingo.touch.core.refect;

import android.os.Bundle;

public class PropertyHelper {
	
	   private Bundle bundle = null;
	   
	   public PropertyHelper(Bundle bundle){
		   this.bundle = bundle;
	   }
	   
       public boolean getBooleanProperty(String key, boolean defaultValue) {
    	   Boolean val = null;
    	   if (bundle != null) {
			   try {
				   // A missing key casts to null without an exception, so the default is kept. A
				   // value of another type is compared by its string: only exactly "true" gives
				   // true, so "TRUE" or "1" give false.
				   val = (Boolean)bundle.get(key);
			   } catch (ClassCastException e) {
				   String s = bundle.get(key).toString();
				   if ("true".equals(s)) {
					   val = true;
				   } else {
					   val = false;
				   }
			   }
			   
			   if (val != null) {
				   defaultValue = val;
			   }
    	   }
    	   return defaultValue;
       }
       
       public int getIntegerProperty(String key, int defaultValue) {
    	   Integer val = null;
    	   if (bundle != null) {
	    	   try {
	    		   val = (Integer)bundle.get(key);
	    	   } catch (ClassCastException e) {
	    		   // A value stored under another type is parsed from its string, so "3000" gives
	    		   // 3000. A non-integer string such as "3.5" throws NumberFormatException to the
	    		   // caller.
	    		   val = Integer.parseInt(bundle.get(key).toString());
	    	   }
	    	   
	    	   if (val != null) {
	    		   defaultValue = val;
	    	   }
    	   }
    	   return defaultValue;
       }
       
       public String getStringProperty(String key, String defaultValue) {
    	   if (bundle != null) {
	    	   // getString gives null both for an absent key and for a non-String value, so either
	    	   // case keeps the default.
	    	   String val = bundle.getString(key);
	    	   if (val != null) {
	    		   defaultValue = val;
	    	   }
    	   }
    	   return defaultValue;
       }
       
       public double getDoubleProperty(String key, double defaultValue) {
    	   Double val = null;
    	   if (bundle != null) {
	    	   try {
	    		   val = (Double)bundle.get(key);
	    	   } catch (ClassCastException e) {
	    		   // Another type is parsed from its string, for example Integer 2 becomes "2" and
	    		   // then 2.0; a non-numeric string throws NumberFormatException.
	    		   val = Double.parseDouble(bundle.get(key).toString());
	    	   }
	    	   
	    	   if (val != null) {
	    		   defaultValue = val;
	    	   }
    	   }
    	   return defaultValue;
       }
}
