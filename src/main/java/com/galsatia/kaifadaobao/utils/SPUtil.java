package com.galsatia.kaifadaobao.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsatia.kaifadaobao.MyApplication;

/**
 * SharedPreferences by name, on the application's context
 */
public class SPUtil {

    public static SharedPreferences getSp(String name) {
        return MyApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String get(String name, String key, String defValue) {
        return getSp(name).getString(key, defValue);
    }

    public static void put(String name, String key, String value) {
        getSp(name).edit().putString(key, value).commit();
    }
}
