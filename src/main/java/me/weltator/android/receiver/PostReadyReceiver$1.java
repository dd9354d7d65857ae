/*
 * Handles the reply to the create or update request sent by PostReadyReceiver.uploadPost, holding
 * the values captured when that request was built. On success it sets the draft's progress to 1.0,
 * broadcasts "post_progress_updated", logs a Flurry event with the content flags and broadcasts
 * "post_modify". It fetches the saved post for sharing if syncWeixin is set, and it schedules the
 * cleanup runnable for three seconds later. On error it stores -1.0 as the progress value, which
 * marks failure, and broadcasts the same update.
 */
package me.weltator.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

import me.weltator.android.R;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;

class PostReadyReceiver$1 implements ResponseCallback {

    private final Uri uri;
    private final Context context;
    private final Map eventParams;
    private final boolean syncWeixin;
    private final String gameIds;

   PostReadyReceiver$1(Uri uri, Context context, Map eventParams, boolean syncWeixin,
           String gameIds) {
       this.uri = uri;
       this.context = context;
       this.eventParams = eventParams;
       this.syncWeixin = syncWeixin;
       this.gameIds = gameIds;
   }

   @Override
   public void onSuccess(DataMap response) {
      PostReadyReceiver.progressByUri.put(this.uri.toString(), Double.valueOf(1.0D));
      context.sendBroadcast(new Intent("post_progress_updated"));
      FlurryAgent.logEvent(context.getString(R.string.post_succesful), eventParams);
      context.sendBroadcast(new Intent("post_modify"));
      // The fetch uses the id from this response and runs separately from the delayed cleanup
      // scheduled next, so sharing does not wait on cleanup or the reverse.
      if(this.syncWeixin) {
        // get cPostEntity
        ApiClient.requestWithCallback("post/get", ApiClient.newParams().addParam("postId", response.getString("id")), 
                new PostReadyReceiver$1$1(this, context));
      }

      (new Handler(Looper.getMainLooper())).postDelayed(new PostReadyReceiver$1$2(this, this.uri, context, this.gameIds),3000);
   }

   @Override
   public void onError(Meta meta) {
      Log.d("debug", "api fail");
      // cancelPost is not called here, so the draft file and its other per-uri entries stay in
      // place after a failure.
      PostReadyReceiver.progressByUri.put(this.uri.toString(), Double.valueOf(-1.0D));
      context.sendBroadcast(new Intent("post_progress_updated"));
   }


}
