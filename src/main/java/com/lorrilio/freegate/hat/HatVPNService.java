/*
 * Wraps the VPN backend for the app. The constructor reads a stored server address and a device id
 * from shared preferences, along with any cached server list. getServersList fetches an
 * AES-encrypted list over HTTP, keeps the entries that have a usable ServerIP, caches them and
 * passes them to the delegate. activeAccount sends the device id and the current time to the
 * service endpoint and hands the raw reply to the caller's callback. serverListArray and
 * indexServer are public state that the list adapter reads and writes, and the OkHttp callbacks
 * run on background threads.
 */
package com.lorrilio.freegate.hat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.lorrilio.freegate.util.AESUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HatVPNService {
    Context context;
    HatVPNServiceDelegate delegate;
    OkHttpClient client;
    public SharedPreferences defaults;
    /**
     * Default host:port for every request; the constructor replaces it with the "radius_server"
     * preference when one is stored.
     */
    private String radiusServer = "203.0.113.10:3000";

    public long t_expiration_time = 0; //订阅到期时间
    public JSONArray serverListArray; //服务器列表
    /**
     * Selected server position; ServerAdapter writes it on click and compares rows against it to
     * place the checkmark.
     */
    public int indexServer;
    
    /**
     * Device id, used as the VPN username; getServerDictionary fills it, so it is non-null once
     * construction finishes.
     */
    private String uuid = null;
    
    public HatVPNService(Context para_context,HatVPNServiceDelegate para_delegate){
        
        context = para_context;
        delegate = para_delegate;
         //初始化网络调度工具
        defaults = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Reading the preference before any request is built means an overridden backend address
        // already applies to the first call.
        radiusServer = defaults.getString("radius_server", radiusServer);
        client =  new OkHttpClient();

        // Loads the id and the cached list synchronously, so serverCount and the name lookups work
        // before any network reply arrives.
        this.getServerDictionary();
    }

    //从缓存获取 一些基本数据信息
    private void getServerDictionary(){
        // ANDROID_ID may be null; md5 then throws NullPointerException at getBytes, and the catch
        // below falls back to a random UUID.
        String localStr = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        String uuidStr = null;
        try { 
            uuidStr = HatVPNService.md5(localStr);
        } catch (Exception ex) {
            // Doubling a 16-character id gives 32 characters, the same length as an MD5 hex
            // string.
            if(localStr!= null && localStr.length() == 16){
                uuidStr = localStr + localStr;
            }else{
                uuidStr = UUID.randomUUID().toString().toLowerCase();
            }
        }
        // A stored "uuid" preference takes precedence over the value computed above.
        uuid = defaults.getString("uuid",uuidStr);
        if(uuid == null){
            uuid = UUID.randomUUID().toString().toLowerCase();
        }
        
        //服务端数组
        try{
            // An absent or unparsable cache leaves serverListArray null, which serverCount reports
            // as 0.
            serverListArray = new JSONArray(defaults.getString("vpn_servers_cache",""));
        }catch(Exception ex){
            serverListArray = null;
        }
    }

    public String getUUID(){
        return uuid;
    }
    
    public void logUsing(){
    

    }

    public void getServersList(){
        // The reply body is expected to be AES-encrypted text that AESUtil.decrypt turns into
        // JSON.
        String url = "http://"+radiusServer+"/serverlist";
        Log.i("<<<<<<<<",url);

        try {
            Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

            // enqueue is asynchronous, so this method returns before the list changes; results
            // arrive only through the delegate and the cache.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures are only logged; the cached list stays in place and the delegate is
                    // not called.
                    Log.e(">>>>>>>>",e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String encryptedList = response.body().string();
                    String listJson = AESUtil.decrypt(encryptedList);
                    try{
                        JSONArray servers = new JSONArray();
                        // Expects an object with an "ips" array; anything else throws and is
                        // logged below, leaving the old list untouched.
                        JSONArray list = new JSONObject(listJson).getJSONArray("ips");
                        Log.i("<<<<<<<<","获取到服务器列表:"+list.toString());
                        JSONObject server;
                        int j = 0;
                        Object entry;
                        for( int i=0;i<list.length();i++ ){
                            entry = list.get(i);
                            // An entry wrapped in a nested array is unwrapped to its first
                            // element, so [[{...}]] and [{...}] read the same.
                            if(entry.getClass().equals(JSONArray.class)){
                               entry = ((JSONArray)entry).get(0);
                            }
                            
                            // Reparsing through toString accepts both JSONObject entries and
                            // strings that hold JSON.
                            server = new JSONObject(entry.toString());
                            Log.i("<<<<<<<<","获取到服务器列表:"+server.toString());
                            try{
                                String ip = server.getString("ServerIP");
                                if(ip==null||ip.length()<8){continue;}
                                if(ip.contains("null")){continue;}
                            }catch(Exception ex){
                                continue;
                            }
                            // j counts only kept entries, so the filtered array has no gaps.
                            servers.put(j,server);
                            j++;
                        }
                        // Replaced only after the whole loop succeeds; an exception part-way keeps
                        // the previous list.
                        serverListArray = servers;
                        Log.i("<<<<<<<","");

                        if(delegate != null){
                            // Called on OkHttp's callback thread, not the main thread.
                            delegate.vpnServer_didGetVPNServerList(HatVPNService.this,serverListArray);
                        }
                        // Written after the delegate call, so the next construction starts from
                        // this filtered list.
                        defaults.edit().putString("vpn_servers_cache",serverListArray.toString()).apply();
                    
                    }catch(Exception ex){
                        Log.i("<<<<<<<<","获取到服务器列表:"+ex.toString());
                    }
                }

            });
        }catch(Exception ex){
            Log.i(">>>>>>>>>>>>>>>","错误信息:"+ex.toString());
        }
        
    }
    
    /**
     * The caller's Callback gets the raw response and must read the body itself; network failures
     * go to delegate.vpnServer_errorMessage instead, without a null check on delegate.
     */
    public void activeAccount(final Callback _call){
        String url = "http://"+radiusServer+"/service";
        // The "time" header carries seconds, not milliseconds.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        try{
            Request request = new Request.Builder() .url(url) .header("time",""+currentTimestamp) .header("uuid",""+uuid) .get().build(); 

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    delegate.vpnServer_errorMessage(HatVPNService.this,e.toString());
                }
    
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    _call.onResponse(call,response);
                }
 
            });
        }catch(Exception ex){}
    }

    /**
     * Reads the "ips" and "name" fields at index. Every put follows every lookup, so a null list,
     * a bad index, a missing field or a uuid shorter than 20 characters returns an empty Bundle.
     * With a 32-character MD5 id, the password is its first 20 hex digits.
     */
    public Bundle getVPNBundle(int index){
        Bundle profile = new Bundle();
        
        try{
            JSONObject server = (JSONObject)this.serverListArray.get(index);
            String gateway = ((JSONArray)server.get("ips")).getString(0);
            String nameString = server.getString("name");
            String username = uuid;
            String password = username.substring(0, 20);
            profile.putString("gateway",gateway );
            profile.putString("username",username);
            profile.putString("password",password);
            profile.putString("name",nameString+"["+gateway+"]");
        }catch(Exception ex){
        }

        return profile;
    }


    /**
     * Parses UTC timestamps in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' into epoch milliseconds;
     * on ParseException it returns the current time instead.
     */
    public static long utctounixtime(String dateString){ 
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long unixTime = System.currentTimeMillis();
        try {
             unixTime = dateformat.parse(dateString).getTime();
        } catch (ParseException e) {
        }
        return unixTime;
    }

    /**
     * Returns 0 until a list has been loaded from the cache or fetched.
     */
    public int serverCount(){
        if(serverListArray!= null){
            return serverListArray.length();
        }else{
            return 0;
        }
    }

    /**
     * Returns "" for a null list, an out-of-range index or a missing "name".
     */
    public String serverNameAtIndex(int index){
        try{
            return ((JSONObject)serverListArray.get(index)).getString("name");
        }catch(Exception ex){
            return "";
        }
    }

    /**
     * Returns the first element of the entry's "ips" array, or "" on any failure.
     */
    public String serverAddressAtIndex(int index){
        try{
            return ((JSONArray)((JSONObject)serverListArray.get(index)).get("ips")).getString(0);
        }catch(Exception ex){
            return "";
        }
    }



    /**
     * Returns 32 lowercase hex characters for non-null input; a null s throws
     * NullPointerException, which getServerDictionary catches.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5"); digest.update(s.getBytes()); byte messageDigest[] = digest.digest();
            // Create Hex String  
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking with 0xFF keeps negative bytes from sign-extending, and the padding
                // keeps each byte at two digits, so 0x0a becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]); while (h.length() < 2) { h = "0" + h; } hexString.append(h);
            }  return hexString.toString(); 
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when the MD5 algorithm is unavailable.
        return ""; 
    }
}
