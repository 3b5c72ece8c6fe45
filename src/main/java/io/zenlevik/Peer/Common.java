/*
 * Static helpers for the peer code: random alphanumeric tokens, a time-based query value with a
 * random fraction, path joining that leaves one separator at the seam, ordinal-to-enum lookup, and
 * lenient JSON field readers. The JSON readers do not throw: a null object, a missing key or a
 * value the reader cannot use gives the caller's default from the typed readers and null from the
 * object and array readers. No state is kept between calls.
 */
package io.zenlevik.Peer;

import java.io.File;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {

    static private final String TAG = Common.class.getSimpleName();

    // constant for token length (default)
    static public final Integer DEFAULT_TOKEN_LENGTH = 16;

    // make alphanumeric random token
    static public String randomToken(Integer iLength){
        // Each of the iLength rounds appends one of these 62 characters, picked by SecureRandom,
        // so 16 gives a 16-character token and zero or less gives an empty string.
        String strLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        int iLetterLen = strLetters.length();

        StringBuilder sb = new StringBuilder();
        int iPos = 0;

        SecureRandom rnd = new SecureRandom();

        for(int i = iLength; 0 < i; i--){
            iPos = rnd.nextInt(iLetterLen);
            sb.append(strLetters.charAt(iPos));
        }

        return sb.toString();
    }

    static public String getTSValue(){
        Calendar calSince = Calendar.getInstance(TimeZone.getDefault());
        // clear() zeroes the time fields, so the reference is local midnight of the date set next
        // rather than that date at the current time of day; month 0 is January.
        calSince.clear();
        calSince.set(1970, 0, 1);
        // [NOTE] unit is second
        long lSinceValue = calSince.getTimeInMillis()/1000;

        Calendar calNow = Calendar.getInstance(TimeZone.getDefault());
        // [NOTE] unit is second
        long lNowValue = calNow.getTimeInMillis()/1000;

        // Because the reference is local midnight, the result is Unix seconds shifted by the zone
        // offset: at UTC+9 the reference is -32400, so the value is Unix seconds plus 32400.
        long lValue = lNowValue - lSinceValue;
        String strTimeValue = String.format("%d", lValue);

        double dRandomValue = Math.random();
        String strRandomValue = String.format("%.16f", dRandomValue);
        // The fraction drops its leading zero, so 10000 seconds with a random 0.25 gives
        // "ts=10000.2500000000000000".
        return String.format("ts=%s%s", strTimeValue, strRandomValue.substring(1));
    }

    // Append path - check contain separator
    static public void appendPath(StringBuilder sbSource, String strPath) {
        int iLen = strPath.length();
        if (0 >= iLen) {
            return;
        }
        // An empty sbSource leaves chTail at 0, which counts as no separator, so joining "x" onto
        // it gives "/x" when the separator is "/".
        char chTail = 0;
        iLen = sbSource.length();
        if (0 < iLen) {
            iLen -= 1;
            chTail = sbSource.charAt(iLen);
        }
        char chHead = strPath.charAt(0);
        // Separators on both sides drop one, on neither side add one, and on one side stay as they
        // are: "dir/"+"/x", "dir"+"x" and "dir"+"/x" all give "dir/x".
        if (File.separatorChar == chTail) {
            if (File.separatorChar == chHead) {
                iLen = sbSource.length();
                iLen -= 1;
                sbSource.deleteCharAt(iLen);
            }
        } else {
            if (File.separatorChar != chHead) {
                sbSource.append(File.separator);
            }
        }
        sbSource.append(strPath);
    }

    // enum from value (ordinal)
    static public <E extends Enum<E>> E fromOrdinal(Class<E> enumClass, int ordinal) {
        // The ordinal is the declaration index, so for constants A, B, C an ordinal of 1 gives B;
        // a negative or too large value throws ArrayIndexOutOfBoundsException.
        E[] enumArray = enumClass.getEnumConstants();
        return enumArray[ordinal];
    }

    // get JSON Value
    static public String getStringValue(JSONObject jsonObj, String strKey, String strDefValue){
        String strResultValue = strDefValue;

        if(null == jsonObj){
            return strResultValue;
        }

        try{
            strResultValue = jsonObj.getString(strKey);
        }
        catch (Exception e){
            // none
        }

        return strResultValue;
    }

    static public Integer getIntegerValue(JSONObject jsonObj, String strKey, Integer iDefValue){
        Integer iResultValue = iDefValue;

        if(null == jsonObj){
            return iResultValue;
        }

        try{
            // A string is parsed as a decimal int, so "42" gives 42 while "4.2" throws and keeps
            // the default; other numbers are truncated by intValue, so 3.9 gives 3; booleans and
            // other types keep the default.
            Object objValue = jsonObj.get(strKey);
            if(objValue instanceof String) {
                String strValue = (String) objValue;
                iResultValue = Integer.parseInt(strValue);
            }
            else if(objValue instanceof Integer){
                iResultValue = (Integer) objValue;
            }
            else if(objValue instanceof Number){
                Number numValue = (Number) objValue;
                iResultValue = numValue.intValue();
            }
        }
        catch (Exception e){
            // none
        }

        return iResultValue;
    }

    static public Boolean getBooleanValue(JSONObject jsonObj, String strKey, Boolean bDefValue){
        Boolean bResultValue = bDefValue;

        if(null == jsonObj){
            return bResultValue;
        }

        try{
            Object objValue = jsonObj.get(strKey);
            if(objValue instanceof Boolean){
                bResultValue = (Boolean)objValue;
            }
            else if(objValue instanceof String){
                String strValue = (String)objValue;
                bResultValue = Boolean.parseBoolean(strValue);
            }
        }
        catch (Exception e){
            // none
        }

        return bResultValue;
    }

    static public JSONObject getJSONObject(JSONObject jsonObj, String strKey){
        JSONObject jsonResult = null;

        if(null == jsonObj){
            return null;
        }

        // A missing key or a value that is not an object throws, and that becomes null.
        try{
            jsonResult = jsonObj.getJSONObject(strKey);
        }
        catch (Exception e){
            jsonResult = null;
        }

        return jsonResult;
    }

    static public JSONArray getJSONArray(JSONObject jsonObj, String strKey){
        JSONArray jsonResult = null;

        if(null == jsonObj){
            return null;
        }

        try{
            jsonResult = jsonObj.getJSONArray(strKey);
        }
        catch (Exception e){
            jsonResult = null;
        }

        return jsonResult;
    }
}
