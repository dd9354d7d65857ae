/*
 * Handles the reply to the post fetch made after a successful upload when syncWeixin was set. It
 * wraps the response's "post" sub-map in a PostEntity and passes it to
 * PostReadyReceiver.shareEntity. onError is empty, so a failed fetch shares nothing and reports
 * nothing.
 */
package me.weltator.android.receiver;

import android.content.Context;

import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;

class PostReadyReceiver$1$1 implements ResponseCallback {

    final PostReadyReceiver$1 outer;
    private final Context context;

   PostReadyReceiver$1$1(PostReadyReceiver$1 postReadyReceiver$1, Context context) {
      this.outer = postReadyReceiver$1;
       this.context = context;
   }

   @Override
   public void onSuccess(DataMap response) {
       PostEntity cPostEntity = new PostEntity(response.getSubMap("post"));
       PostReadyReceiver.shareEntity(context, cPostEntity);
   }

   @Override
   public void onError(Meta meta) {
   }
   
}
