/*
 * Static helpers that store and read String values in the private "sp" preferences file, which is
 * separate from loginDetails. setDefaults writes with apply. getDefaults returns the literal text
 * "NULL", not null, for a missing key.
 */
package tfa.example.PFM2FA.a2fasample.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class sharedPreferences {
    public static void setDefaults(String key, String value, Context ctx){
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor shareEdit = sharedPreferences.edit();
        shareEdit.putString(key, value);
        shareEdit.apply();
    }

    public static String getDefaults(String key,Context ctx){
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("sp", Context.MODE_PRIVATE);
        // Callers therefore test for an absent value by comparing with "NULL", not with null.
        return sharedPreferences.getString(key, "NULL");
    }
}
