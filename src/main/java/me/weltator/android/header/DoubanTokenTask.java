/*
 * Exchanges an authorization code for an access token in the background and reports it to the
 * owning dialog's callback. onPreExecute shows a progress dialog, and doInBackground posts the
 * OAuth2 token request through exchangeToken. onPostExecute then passes the parsed JSON to
 * onTokenReceived on the main thread. setCode must be called before execute, because the code is
 * read in the background step.
 */
package me.weltator.android.header;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.util.DesDecryptor;
import me.weltator.android.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

class DoubanTokenTask extends AsyncTask
{
  final DoubanLoginDialog owner;
  String code;
  private ProgressDialog progressDialog;

  DoubanTokenTask(DoubanLoginDialog owner)
  {
      this.owner = owner;
  }

  public DoubanTokenTask setCode(String code) {
      this.code = code;
      return this;
  }

  @Override
  protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(owner.activity);
      progressDialog.setMessage("连接中...");
      progressDialog.setIndeterminate(false);
      progressDialog.setCancelable(true);
      progressDialog.show();
  }

  /**
   * Returns null when the request, the body read or the JSON parse fails; each failure is only
   * printed.
   */
  protected JSONObject exchangeToken(String[] args)
  {
      HttpResponse response = null;
      try {
          List<NameValuePair> params = new ArrayList<NameValuePair>();
          params.add(new BasicNameValuePair("client_id", DesDecryptor.INSTANCE.decrypt("0265DB96BE159D719DA2173B613D705D2FD068D154942565E0E55E7F13D82774E6D0F664FD4621B2", "YOUR_DECRYPT_KEY")));
          params.add(new BasicNameValuePair("client_secret", URLEncoder.encode("YOUR_CLIENT_SECRET", "utf-8")));
          // Must equal the redirect URI used in the authorization request, as OAuth2 requires.
          params.add(new BasicNameValuePair("redirect_uri", "http://www.app.example"));
          params.add(new BasicNameValuePair("grant_type", "authorization_code"));
          params.add(new BasicNameValuePair("code", code));
          response = HttpUtil.INSTANCE.post(System.getProperty("service.url", "https://www.douban.com") + "/service/auth2/token", params);
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      }
      // Null is returned here both when the post gives nothing and when encoding the secret
      // throws, since response then stays null.
      if (response == null) {
          return null;
      }
      HttpEntity entity = response.getEntity();
      String result = null;
      try {
          result = EntityUtils.toString(entity);
      } catch (ParseException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }
      Log.d("DEBUG", "response received");
      JSONObject json = null;
      if (result != null) {
          try {
              json = new JSONObject(result);
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }
      return json;
  }

  protected void onTokenReceived(JSONObject json)
  {
    progressDialog.dismiss();
    if (json != null) {
       try {
           // All three keys must be present; a missing one throws, is printed, and onBound is not
           // called. owner.callback must be non-null at this point.
           String token = json.getString("access_token");
           String name = json.getString("douban_user_name");
           String id = json.getString("douban_user_id");
           owner.callback.onBound(token, name, id);
       } catch (JSONException e) {
           e.printStackTrace();
       }
    } else {
      // A null result covers every request or parse failure.
      Toast.makeText(this.owner.activity, "绑定失败，请稍后重试", Toast.LENGTH_SHORT).show();
      progressDialog.dismiss();
    }
  }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast succeeds because execute is given a String array, as DoubanLoginDialog passes.
        return exchangeToken((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onTokenReceived((JSONObject) o);
    }
}
