/*
 * Downloads, validates and caches a per-code logo image, and builds the drawable for the active
 * code. refresh asks the branding endpoint for the code's logo metadata and passes it to fetch.
 * fetch downloads the image into a file named from code and revision, unless a decodable copy is
 * already there. apply then records that code and revision in shared preferences, and drawable and
 * customDrawable read them back, falling back to the bundled wordmark when nothing usable is
 * cached. The preferences file and the brand-assets directory are the state these methods share.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class BrandAssets {
    /**
     * Byte cap of 512 KiB, enforced both while downloading and when decode reopens a cached file.
     */
    static final int MAX = 512 * 1024;
    static final class Result { final String code, revision; Result(String c,String r){code=c;revision=r;} }
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("evsanix", Context.MODE_PRIVATE); }
    // Cached logo file named by the SHA-256 of code and revision
    private static File file(Context c,String code,String rev){try{byte[]h=MessageDigest.getInstance("SHA-256").digest((code+":"+rev).getBytes(StandardCharsets.UTF_8));StringBuilder s=new StringBuilder();for(byte b:h)s.append(String.format(Locale.ROOT,"%02x",b&255));return new File(new File(c.getFilesDir(),"brand-assets"),s+".img");}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Changes only the active code; customDrawable then uses whatever revision was last applied
     * for that code, so a code that was never applied shows the default wordmark.
     */
    static void useCode(Context c,String code){prefs(c).edit().putString("brand_code",code).apply();}
    static BrandDrawable drawable(Context c){BrandDrawable x=customDrawable(c);return x==null?new BrandDrawable(c.getResources()):x;}
    /**
     * The code comes from brand_code, else access_code, else empty; an empty code or revision, or
     * a file that decode rejects, yields null so drawable can fall back.
     */
    static BrandDrawable customDrawable(Context c){String code=prefs(c).getString("brand_code",prefs(c).getString("access_code","")),rev=prefs(c).getString("brand_revision_"+code,"");if(code.isEmpty()||rev.isEmpty())return null;Bitmap b=decode(file(c,code,rev));return b==null?null:new BrandDrawable(b);}
    /**
     * A bounds-only pass rejects missing or oversized files and images with a side of zero or
     * above 2048. The sample size is the longer side divided by 1024 with integer division:
     * 2048x900 gives 2 and decodes to 1024x450, while 1500x900 gives 1.
     */
    private static Bitmap decode(File f){if(!f.isFile()||f.length()>MAX)return null;BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeFile(f.getPath(),o);if(o.outWidth<1||o.outHeight<1||o.outWidth>2048||o.outHeight>2048)return null;BitmapFactory.Options d=new BitmapFactory.Options();d.inScaled=false;d.inSampleSize=Math.max(1,Math.max(o.outWidth,o.outHeight)/1024);return BitmapFactory.decodeFile(f.getPath(),d);}
    /**
     * A null logo returns an empty revision, which apply stores so the default wordmark shows. A
     * cached, decodable file skips the download. The image URL must keep the base scheme and
     * authority, hit exactly the image path and carry no user info. Data goes to a randomly named
     * temp file in the same directory and is decoded as a check before the rename, so a failed or
     * cancelled download never leaves a partial file under the final name. After a successful
     * rename the temp no longer exists, so the finally's delete only cleans up failures.
     */
    static Result fetch(Context c,String base,String code,JSONObject logo,NetworkClient.RequestControl cancel)throws IOException{String normalized=CodeResolver.normalize(code);if(logo==null)return new Result(normalized,"");String rev=logo.optString("revision");if(!rev.matches("[A-Za-z0-9_-]{1,80}"))throw new IOException("Logo inválida.");File target=file(c,normalized,rev);Bitmap existing=decode(target);if(existing!=null){existing.recycle();return new Result(normalized,rev);}URI b=URI.create(base),u=b.resolve(logo.optString("url"));if(!b.getScheme().equals(u.getScheme())||!b.getAuthority().equals(u.getAuthority())||!"/api/branding/image".equals(u.getPath())||u.getUserInfo()!=null)throw new IOException("Endereço da logo inválido.");byte[]data=NetworkClient.readNative(u.toString(),MAX,cancel,(in,h,s)->{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]x=new byte[8192];int n;while((n=in.read(x))!=-1){cancel.check();if(o.size()+n>MAX)throw new IOException("Logo muito grande.");o.write(x,0,n);}return o.toByteArray();});target.getParentFile().mkdirs();File temp=new File(target.getParentFile(),"temp-"+UUID.randomUUID());try{try(FileOutputStream out=new FileOutputStream(temp)){out.write(data);}Bitmap check=decode(temp);if(check==null)throw new IOException("Imagem da logo inválida.");check.recycle();cancel.check();if(!temp.renameTo(target))throw new IOException("Não foi possível salvar a logo.");return new Result(normalized,rev);}finally{temp.delete();}}
    /**
     * The response is capped at 16384 bytes and must echo the requested code as sent, after
     * normalization.
     */
    static Result refresh(Context c,String code,NetworkClient.RequestControl cancel)throws IOException{String normalized=CodeResolver.normalize(code);JSONObject r=NetworkClient.readNative("https://admin.example/api/branding?code="+normalized,16384,cancel,(s,h,st)->{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]x=new byte[2048];int n;while((n=s.read(x))!=-1){if(o.size()+n>16384)throw new IOException("Resposta inválida.");o.write(x,0,n);}try{return new JSONObject(o.toString("UTF-8"));}catch(Exception e){throw new IOException("Resposta inválida.");}});if(!normalized.equals(r.optString("code")))throw new IOException("Código da logo inválido.");return fetch(c,"https://admin.example",code,r.optJSONObject("logo"),cancel);}
    /**
     * Commits the code and its revision in one edit; call it only after fetch or refresh has
     * succeeded, since the revision is what customDrawable uses to find the cached file.
     */
    static void apply(Context c,Result r){prefs(c).edit().putString("brand_code",r.code).putString("brand_revision_"+r.code,r.revision).apply();}
}
