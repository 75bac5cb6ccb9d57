/*
 * Checks in the background whether a remote JSON config offers a newer build and reports its
 * download link. doInBackground fetches the config from the constructor's URL and compares its
 * CURRENT_VERSION_CODE entry with the installed code. If the remote code is larger, it reads the
 * DOWNLOAD_URL entry, and onPostExecute hands that string, or null, to the listener. The config is
 * expected to be an object with a "config" array of id/value entries.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.fenlebex.library.messages.Logger;

public class UpdateChecker extends  AsyncTask<String, String, String>{
    private UpdateListener listener;
    private String url;
    private Context context;
    public UpdateChecker(String url, Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
        this.url = url;
    }

    /**
     * The execute arguments are ignored; the URL comes from the constructor.
     */
    @Override
    protected String doInBackground(String... strings) {
        JSONObject jsonObject = fetchConfig(url);
        if(isUpdateNeeded(jsonObject)){
            return extractDownloadUrl(jsonObject);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String downloadUrl){
        listener.onResult(downloadUrl);
    }

    /**
     * Returns null on any network, read or parse error, which isUpdateNeeded then reports as no
     * update.
     */
    public static JSONObject fetchConfig(String url){
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = okHttpClient.newCall(request).execute();
            ResponseBody body = response.body();
            return new JSONObject(body.string());
        }catch (Exception e){
            return null;
        }
    }

    /**
     * True only if a CURRENT_VERSION_CODE entry holds an integer greater than the installed code.
     * For example, installed 41 with value 42 gives true, and with value 41 gives false. A null
     * config or a non-integer value throws inside the try and ends as false.
     */
    public boolean isUpdateNeeded(JSONObject config){
        try {
            JSONArray entries = config.getJSONArray("config");
            for (int i=0;i<entries.length();i++){
                JSONObject entry = entries.getJSONObject(i);
                if (entry.get("id").equals("CURRENT_VERSION_CODE")){
                    if (getInstalledVersionCode() < (int)entry.get("value")){
                        Logger.info("UpdateChecker", "Update of app needed!");
                        return  true;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Logger.info("UpdateChecker", "Update of app not needed...");
        return false;
    }

    /**
     * Returns -1 when the package is not found, so any positive remote code then counts as newer.
     */
    public int getInstalledVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Returns the first DOWNLOAD_URL value, or null when there is none or the JSON lacks the
     * expected fields.
     */
    public String extractDownloadUrl(JSONObject jsonObject){
        try {
            JSONArray config = jsonObject.getJSONArray("config");
            for (int i=0; i<config.length(); i++){
                JSONObject config1 = config.getJSONObject(i);
                if (config1.get("id").equals("DOWNLOAD_URL")){
                    return (String) config1.get("value");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  null;
    }
}
