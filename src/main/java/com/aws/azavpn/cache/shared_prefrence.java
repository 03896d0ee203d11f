/*
 * Persists values in the app-wide SharedPreferences held by Splash, and reads cached server data
 * back as objects decoded with Gson. Writers store strings, ints, or any other object turned into
 * JSON, and they do nothing while Splash.global_sharedPreferences is null, so Splash must set it
 * before values are saved. Readers decode JSON stored under a key, either as a single
 * api_response_pojo or as the cached server list, and they return null when nothing usable is
 * found.
 */
package com.aws.azavpn.cache;

import android.content.SharedPreferences;

import com.aws.azavpn.Activity.Splash_Module.Splash;
import com.aws.azavpn.Background_Service.Api_Response_Service;
import com.aws.azavpn.pojo.api_response_pojo;
import com.aws.azavpn.pojo.model_from_api_pojo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class shared_prefrence {

    public static void storeValueToPreference (String key, String value){
        if (Splash.global_sharedPreferences !=null){
            // apply() queues the write, so it reaches disk asynchronously, and the put overrides
            // the earlier remove of the same key.
            SharedPreferences.Editor edit = Splash.global_sharedPreferences.edit();
            edit.remove(key);
            edit.putString(key,value);
            edit.apply();
        }
    }

    public static void storeValueToPreference (String key,int value){
        if (Splash.global_sharedPreferences !=null){
            SharedPreferences.Editor edit = Splash.global_sharedPreferences.edit();
            edit.putInt(key,value);
            edit.apply();
        }
    }

    /**
     * Any argument that does not match the other overloads exactly, including a boxed Integer,
     * lands here and is saved as Gson JSON; for example, Integer 5 is stored as the string "5".
     */
    public static void storeValueToPreference(String key, Object value) {
        if (Splash.global_sharedPreferences != null) {
            SharedPreferences.Editor editor = Splash.global_sharedPreferences.edit();
            Gson gson = new Gson();
            String json = gson.toJson(value);
            editor.putString(key, json);
            editor.apply();
        }
    }

    /**
     * Holds the last string read by getPreference; it is static and shared by every call.
     */
    public static String json_value;
    //getting data from preference


    public static Object getPreference(String key) {
        // Whatever the key, the stored JSON is decoded as api_response_pojo, and a missing, empty
        // or unparseable value yields null.
        Gson gson = new Gson();

        if (Splash.global_sharedPreferences != null) {
            json_value = Splash.global_sharedPreferences.getString(key, null);
        }

        if (json_value != null) {
            if (!json_value.isEmpty()) {
                try {
                    return gson.fromJson(json_value, api_response_pojo.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return null;
    }
    //best server after calculaion
    public static String bestServer_after_calculation = "metrix_vpn_bestServer_after_calculation";
    public static api_response_pojo getBestServer_after_calculation() {
        api_response_pojo gsonObject = (api_response_pojo) getPreference(bestServer_after_calculation);
        // A saved entry without a server IP is treated the same as no entry, so callers get null.
        if (gsonObject != null) {
            if (gsonObject.getServer_ip()!=null) {
                return gsonObject;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    public static ArrayList<api_response_pojo> getAllServers() {
        try {

            // Any exception while reading or decoding is printed and turns into a null result.
            Gson gson = new Gson();
            if (Splash.global_sharedPreferences != null) {
                String json = Splash.global_sharedPreferences.getString("My_Cache_List", null);
                if (json != null) {

                    if (!json.isEmpty()||!json.equals("")) {
                        // model_from_api_pojo is returned as ArrayList<api_response_pojo>, so it
                        // has to be such a list type.
                        return gson.fromJson(json, model_from_api_pojo.class);
                    } else {
                        // When the cached string is empty, the in-memory list from
                        // Api_Response_Service is used if it has entries; otherwise the method
                        // falls through to null.
                        if (Api_Response_Service.response_model_from_api != null && !Api_Response_Service.response_model_from_api.isEmpty()) {

                            return Api_Response_Service.response_model_from_api;

                        }
                    }
                }else{
                    // The same fallback applies when nothing is stored under My_Cache_List.
                    if (Api_Response_Service.response_model_from_api != null && !Api_Response_Service.response_model_from_api.isEmpty()) {

                        return Api_Response_Service.response_model_from_api;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
