/*
 * Lets the user vote a post up or down. Clicking a side that the post already carries cancels that
 * vote, and otherwise sends a new vote. The clicked view's selection is set right away, the other
 * side is cleared, and the dialog closes without waiting for the server. The response later
 * reaches the VoteListener on success, or a toast is shown on error. The post's ivote and idevote
 * flags are not changed here.
 */
package me.weltator.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import me.weltator.android.R;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ToastUtil;

public class VoteDialog extends Dialog {

	PostEntity post;
	
	VoteListener listener;
	
	public VoteDialog (Context context, PostEntity post, VoteListener listener) {
		super(context);
		this.post = post;
		this.listener = listener;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.d_vote);
		final View voteView = findViewById(R.id.vote);
		final View devoteView = findViewById(R.id.devote);
		voteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is toggled before the request is made, since the dialog closes
				// right after and the result arrives asynchronously.
				voteView.setSelected(!post.ivote);
				devoteView.setSelected(false);
				if (post.ivote) {
					cancelVote();
				} else {
					sendVote(true);
				}
				// The callbacks may run after dismissal. They use only getContext() and the
				// listener, both of which stay valid after the dialog closes.
				VoteDialog.this.dismiss();
			}
		});
		devoteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				devoteView.setSelected(!post.idevote);
				voteView.setSelected(false);
				if (post.idevote) {
					cancelVote();
				} else {
					sendVote(false);
				}
				VoteDialog.this.dismiss();
			}
		});
		// The initial selection mirrors the post's current flags, so at most the side the post
		// already carries starts selected.
		voteView.setSelected(post.ivote);
		devoteView.setSelected(post.idevote);
	}

	/**
	 * When vote is true the request goes to "post/vote", and otherwise to "post/devote". Both send
	 * the post id and invalidate=true.
	 */
	void sendVote(final boolean vote) {
		ApiClient.requestWithCallback(
				(vote ? "post/vote" : "post/devote"),
				ApiClient.newParams().addParam("postId", post.id).addParam("invalidate", "true"),					
				new ResponseCallback() {
					@Override
					public void onSuccess(DataMap data) {
						// The listener is called without a null check, so the constructor needs a
						// non-null listener.
						listener.onVoteResult(data);
					}
					@Override
					public void onError(Meta meta) {
						ToastUtil.show(getContext(), "投票失败");
					}
				});
	}
	
	void cancelVote() {
		ApiClient.requestWithCallback(
				"post/cancel/vote",
				ApiClient.newParams().addParam("postId", post.id).addParam("invalidate", "true"),
				new ResponseCallback() {
					@Override
					public void onSuccess(DataMap data) {
						listener.onVoteResult(data);
					}
					@Override
					public void onError(Meta meta) {
						ToastUtil.show(getContext(), "取消投票失败");
					}
				});
	}
	
}
