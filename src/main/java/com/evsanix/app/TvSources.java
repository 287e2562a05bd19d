/*
 * Keeps up to two saved playlist sources as JSON text under "slot_0" and "slot_1" in private
 * preferences, along with "active" and "target" slot indices. rememberValidated turns a validated
 * server address into a slot entry, preferring a slot that already holds the same login over the
 * chosen target.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

final class TvSources {
    static SharedPreferences storage(Context c){return c.getSharedPreferences("mistic_tv_sources",Context.MODE_PRIVATE);}
    /**
     * A missing slot or text that does not parse as JSON both give null.
     */
    static JSONObject get(Context c,int i){try{return new JSONObject(storage(c).getString("slot_"+i,""));}catch(JSONException e){return null;}}
    static int active(Context c){return storage(c).getInt("active",0);}
    /**
     * Only slots 0 and 1 exist, so any other index is rejected.
     */
    static void target(Context c,int i){if(i<0||i>1)throw new IllegalArgumentException("Lista inválida");storage(c).edit().putInt("target",i).apply();}
    static boolean hasSaved(Context c){return get(c,0)!=null||get(c,1)!=null;}
    static void remove(Context c,int slot) { storage(c).edit().remove("slot_"+slot).apply(); }

    static void rememberValidated(Context c,String address,String type,String code){
        Uri u=Uri.parse(address); String user=u.getQueryParameter("username"),password=u.getQueryParameter("password");
        if(!"Servidor".equals(type)||user==null||password==null)return;
        String dns=u.getScheme()+"://"+u.getEncodedAuthority(); String path=u.getEncodedPath(); if(path!=null&&path.contains("/"))dns+=path.substring(0,path.lastIndexOf('/'));
        // Without a stored target, the active slot is overwritten.
        int slot=storage(c).getInt("target",active(c));
        for(int i=0;i<2;i++){JSONObject s=get(c,i);
            // An existing slot is reused when its user matches and, if a code is given, its code
            // matches; with no code, its code must be empty and its base address equal.
            if(s!=null&&s.optString("user").equals(user)&&(!code.isEmpty()?s.optString("code").equals(code):s.optString("code").isEmpty()&&s.optString("dns").equals(dns))){slot=i;break;}}
        try{JSONObject s=new JSONObject().put("code",code).put("dns",dns).put("user",user).put("password",password).put("address",address).put("type",type);
            // Saving makes that slot both active and the target.
            storage(c).edit().putString("slot_"+slot,s.toString()).putInt("active",slot).putInt("target",slot).apply();}catch(JSONException ignored){}
    }
}
