/*
 * Cleanup run on the main looper three seconds after a post request succeeds. It deletes the draft
 * file at the uri's path and calls cancelPost to stop any upload task and drop the per-uri state.
 * It then broadcasts "post_sent" with the comma-joined game ids.
 */
package me.weltator.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import me.weltator.android.util.FileUtils;

class PostReadyReceiver$1$2 implements Runnable {

    final PostReadyReceiver$1 outer;
    private final Uri uri;
    private final Context context;
    private final String gameIds;

    PostReadyReceiver$1$2(PostReadyReceiver$1 postReadyReceiver$1, Uri uri, Context context,
            String gameIds) {
       this.outer = postReadyReceiver$1;
       this.uri = uri;
       this.context = context;
       this.gameIds = gameIds;
   }

   @Override
   public void run() {
      // Deleting the file first does no harm to cancelPost, which rebuilds a file uri from the
      // path only to look up the task.
      FileUtils.deleteFile(this.uri.getPath());
      // 从任务队列移除此次上传的帖子
      PostReadyReceiver.cancelPost(this.uri, context);
      context.sendBroadcast((new Intent("post_sent")).putExtra("gameIds", this.gameIds));
   }
}
