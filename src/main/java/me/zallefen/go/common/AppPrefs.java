/*
 * Stores app settings in a private SharedPreferences file through one process-wide instance.
 * Setters queue changes on a single shared editor and return the instance so calls can be chained.
 * Nothing is saved until commit() is called. The token is encrypted with TripleDesCipher using a
 * key string fetched from the native library, while the user id and isrc are kept as plain
 * strings.
 */
package me.zallefen.go.common;

import android.content.Context;
import android.content.SharedPreferences;

import me.zallefen.go.util.TripleDesCipher;

public class AppPrefs
{
    protected static AppPrefs instance;
    protected Context context;
    
    protected SharedPreferences prefs;     
    SharedPreferences.Editor editor;
    
    protected AppPrefs(Context context)
    {
        this.context = context;
        
        this.prefs = this.context.getSharedPreferences("mvpn_st", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }
    
    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static AppPrefs getInstance(Context context)
    {
        if (AppPrefs.instance == null) {
            AppPrefs.instance = new AppPrefs(context);
        }
        
        return AppPrefs.instance;    
    }
    
    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static AppPrefs getInstance()
    {
        return AppPrefs.instance;
    }

    /**
     * Writes every change queued on the shared editor since the last commit and returns false if
     * the write fails.
     */
    public boolean commit()
    {        
        return this.editor.commit();
    }
    
    public String getToken()
    {
        return this.getEncryptedString("tkn", "", BaseCoreJni.gkyd2j(13));
    }
    
    public AppPrefs setToken(String token)
    {
        return this.putEncryptedString("tkn", token, BaseCoreJni.gkyd2j(13));
    }
    
    public String getUserId()
    {        
        return this.getString("uid", "");
    }
    
    public AppPrefs setUserId(String uid)
    {        
        return this.putString("uid", uid);
    }
    
    public String getIsrc()
    {        
        return this.getString("isrc", "0");
    }
    
    public AppPrefs putInt(String key, int value)
    {			
        this.editor.putInt(key, value);
        
        return this;
    }
    
    public int getInt(String key, int defaultValue)
    {        
        return this.prefs.getInt(key, defaultValue);
    }
    
    protected AppPrefs putString(String key, String value)
    {			
        this.editor.putString(key, value);
        
        return this;
    }
    
    protected String getString(String key, String defaultValue)
    {        
        return this.prefs.getString(key, defaultValue);
    }

    protected AppPrefs putEncryptedString(String key, String value, String salt)
    {			
        String encrypted = "";
        
        // An empty value is stored unencrypted, so getEncryptedString later reads it as empty and
        // returns its default instead of decrypting.
        if(value.length() == 0)
        {
            return this.putString(key, value);
        }
        
        encrypted = TripleDesCipher.encrypt(value, salt);
        
        return this.putString(key, encrypted);
    }
    
    protected String getEncryptedString(String key, String defaultValue, String salt)
    {        
        // A missing key and a stored empty string both lead to the default value below.
        String result = this.getString(key, "");
        
        if(result == null || result.length() == 0)
        {
            return defaultValue;
        }
        else
        {
            result = TripleDesCipher.decrypt(result, salt);
        }
        
        return result;
    }
}
