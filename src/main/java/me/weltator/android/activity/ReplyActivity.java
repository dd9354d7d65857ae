/*
 * Shows one post's reply thread and a box for sending a reply to it. The screen loads the post
 * from "post/get" using the "id" extra, fills the author header, and fills the adapter with the
 * post's sections, a toolbar entry and, for a normal post, a load-more row. Sending goes to
 * "reply", and the input's tag carries an optional comment being answered. commentCount keeps the
 * number of the last sent reply, so that a large jump in numbers inserts an entry that loads the
 * skipped replies. A receiver for "reply_modify" is registered in onCreate and unregistered in
 * onDestroy.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import me.weltator.android.R;
import me.weltator.android.bean.LoadTotalCommentEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.bean.ToolBarEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.RemoteListFragment;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.NotificationHelper;
import me.weltator.android.util.ToastUtil;

public class ReplyActivity extends RemoteListFragment<PostEntity> implements TextWatcher, OnClickListener {

    // View.
    private ImageView sendButton;
    /**
     * Its tag holds the id of the comment being answered, set from the "commentId" extra; null
     * means the reply goes to the post itself. sendComment sends the tag as "at" and clears it
     * after a successful send.
     */
    EditText commentInput;
    private TextView sourcePostView;
    
    // State.
    int commentCount;
    /**
     * Read from the "id" extra in onCreate and sent as "postId" by prepareRequest and sendComment.
     * commentCount, just above, starts at 0 and is updated only when a send succeeds.
     */
    String postId;
    
    // Receiver.
    private ReplyModifyReceiver replyReceiver;
    
    @Override
    protected int getLayoutId() {
        return R.layout.a_reply;
    }
    
    @Override
    protected int getHeaderLayoutId() {
    	return R.layout.v_reply_post_head;
    }
    
    @Override
    protected int getListViewId() {
    	return R.id.list_view;
    }
    
    @Override
    protected boolean isListEnabled() {
    	return true;
    }
    
    @Override
    public String toString() {
        return getString(R.string.reply_activity);
    }
    
    /**
     * Dereferences postEntity.user for the name, avatar and id, so both must be non-null. The
     * avatar and the name open the same UserActivity, passing the author's id and this screen's
     * toString as the source.
     */
    void bindAuthor(final PostEntity postEntity) {
        ((TextView) findViewById(R.id.author_name)).setText(postEntity.user.nickName);
        ((TextView) findViewById(R.id.time)).setText(DateFormatter.INSTANCE.format(postEntity.createTime));
        ImageLoader.INSTANCE.displayImage(postEntity.user.avatar, (ImageView) findViewById(R.id.avatar));

        ((ImageView) findViewById(R.id.avatar)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(getContext(), UserActivity.class);
                intent.putExtra("id", postEntity.user.id);
                intent.putExtra(getString(R.string.source_activity), ReplyActivity.this.toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.author_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(getContext(), UserActivity.class);
                intent.putExtra("id", postEntity.user.id);
                intent.putExtra(getString(R.string.source_activity), ReplyActivity.this.toString());
                startActivity(intent);
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // The soft keyboard is hidden before the default back handling closes the screen.
        hideSoftInput();
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// If is from notification.
    	final Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        // Only a launch flagged by the "fromNotification" extra resets the notification counter.
        if (fromNotification) NotificationHelper.INSTANCE.resetCount();
        
        // Init data.
        postId = getIntent().getStringExtra("id");
        
        // Init adapter.
        adapter = new ReplyAdapter(this);
        super.onCreate(savedInstanceState);
        
        // Log.
        FlurryAgent.logEvent(getString(R.string.comment_reply));
        
        // Init ListView.
        initListView();
        
        // Init comment widget.
        sendButton = (ImageView) findViewById(R.id.btn_comment_send);
        commentInput = (EditText) findViewById(R.id.comment);
        sourcePostView = (TextView) findViewById(R.id.source_post);
        
        // The button stays disabled until onTextChanged sees non-empty text.
        sendButton.setEnabled(false);
        commentInput.addTextChangedListener(this);
        sendButton.setOnClickListener(this);
        sourcePostView.setOnClickListener(this);
        
        // After a 300 ms delay, and only when the "reply" extra is true, the input takes focus and
        // the keyboard is shown. A non-empty "commentNickName" also puts that name into the hint
        // and stores "commentId" as the tag, which turns the next send into an answer to that
        // comment.
        commentInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                final boolean needReply = getIntent().getBooleanExtra("reply", false);
                if (needReply) {
                    commentInput.requestFocus();
                    setSoftInputShown(true);

                    final String nickName = getIntent().getStringExtra("commentNickName");
                    if (!StringUtils.isEmpty(nickName)) {
                        commentInput.setHint(getString(R.string.comment_other_hint, nickName));
                        commentInput.setTag(getIntent().getStringExtra("commentId"));
                    }
                }
            }
        }, 300);
        
        // Receiver intent.
        replyReceiver = new ReplyModifyReceiver(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("reply_modify");
        
        // The registration is paired with the unregisterReceiver call in onDestroy.
        registerReceiver(replyReceiver, filter);
        
        getCustomActionBar().setTitle(getString(R.string.actionbar_reply));
        
        // A pull resets the adapter's cursor to null before refresh() runs.
        refreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				final ReplyAdapter replyAdapter = (ReplyAdapter) adapter;
				replyAdapter.setCursor(null);
				refresh();
			}
		});
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches "post/get" for the given id and replaces only the adapter's sections with those from
	 * the "post" sub-map. The loading indicator is hidden on both success and error.
	 */
	public void loadPost(String id) {
        RequestParams params = ApiClient.newParams();
        params.addParam("postId", id);
        
        ApiClient.requestWithCallback("post/get", params, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap d) {
                PostEntity ps = new PostEntity(d.getSubMap("post"));
                final ReplyAdapter replyAdapter = (ReplyAdapter) adapter;
				replyAdapter.replaceSections(ps.sections);
				adapter.notifyDataSetChanged();
				hideLoading();
            }

            @Override
            public void onError(Meta meta) {
            	hideLoading();
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (replyReceiver != null) {
			unregisterReceiver(replyReceiver);
		}
    }
    
    @Override
    public void afterTextChanged(Editable text) {
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence query, int start, int before, int count) {
        // isEmpty is true only for null or zero-length text, so whitespace alone still enables the
        // button. sendComment then rejects blank text with a toast.
        if (StringUtils.isEmpty(query)) {
        	sendButton.setEnabled(false);
        } else {
        	sendButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_comment_send:
                sendComment(view);
                break;
            case R.id.source_post:
                onClickSourcePost(view);
                break;
        }
    }
    
    /**
     * Send comment to server.
     */
    private void sendComment(View view) {
        final String comment = commentInput.getText().toString();
        // isBlank also rejects whitespace-only input; nothing is sent, and the keyboard and
        // loading view are left as they are.
        if (StringUtils.isBlank(comment)) {
            ToastUtil.show(getContext(), "请输入评论内容");
            return;
        }

        hideSoftInput();
        showLoading();

        final RequestParams params = ApiClient.newParams()
                .addParam("content", comment)
                .addParam("postId", postId);
        if (commentInput.getTag() != null) {
            params.addParam("at", (String) commentInput.getTag());
        }
        
        // Every reply request sends "invalidate" as "true".
        params.addParam("invalidate", "true");
        
        ApiClient.requestWithCallback("reply", params, new ResponseCallback() {
            @Override
            public void onSuccess(final DataMap d) {
                final PostEntity ps = new PostEntity(d.getSubMap("post"));
                // The returned reply is marked level 1 before it may be added to the list.
                ps.level = 1;
                hideLoading();
                ToastUtil.show(getContext(), getString(R.string.comment_success));
                // Clearing the text, restoring the post-level hint and nulling the tag makes the
                // next send a plain reply to the post again.
                commentInput.setText("");
                commentInput.setHint(getString(R.string.comment_home_hint));
                commentInput.setTag(null);

                Log.d("debug", ps.number + " --sub-- " + commentCount);
                
                // Many replies since the last known one: insert an entry that loads the skipped ones.
                if (ps.number - commentCount > 10) {
                	final ReplyAdapter replyAdapter = (ReplyAdapter) adapter;
                	
                	if (replyAdapter.hasLoadMore()) adapter.removeLoadMore();
                	
                	final LoadTotalCommentEntity en = new LoadTotalCommentEntity();
                	en.currentNextCursor = ps.id;
                	en.loadNextCursor = replyAdapter.getCursor();
                    en.loadCount = ps.number - commentCount - 1;
                    
                    replyAdapter.addEntity(en);
                    replyAdapter.addEntity(ps);
                    replyAdapter.notifyDataSetChanged();
                    
                    replyAdapter.setCursor(null);
                    
                    listView.setSelection(adapter.getCount());
                } else if (((ReplyAdapter) adapter).getCursor() != null) {
					((ReplyAdapter) adapter).refresh();
                } else {
                    ((ReplyAdapter) adapter).setCursor(ps.id);
                    ((ReplyAdapter) adapter).refresh();
                }
                
                // Updated in every success branch, so the next comparison starts from this reply's
                // number.
                commentCount = ps.number;
            }

            @Override
            public void onError(Meta meta) {
            	hideLoading();
            	ToastUtil.show(getContext(), getString(R.string.net_error));
            }
        });
    }
    
    /**
     * The load-more row came into view: the next page of replies is fetched.
     */
    void onSectionBound() {
        loadMore();
    }

    /**
     * Shows or hides the keyboard for the comment input.
     */
    void toggleCommentInput(boolean visible) {
        // True shows the keyboard, false hides it.
        setSoftInputShown(visible);
    }

    public void onClickSourcePost(View view) {
        final Intent intent = new Intent(getContext(), PostActivity.class);
        // Opens PostActivity for data.parentId, the parent of the loaded post, and passes this
        // screen's toString as the source.
        intent.putExtra("id", data.parentId);
        intent.putExtra(getContext().getString(R.string.source_activity), this.toString());
        startActivity(intent);
    }
    
	/**
	 * Together, these hooks load "post/get" with the "postId" parameter under the key "post",
	 * parse the result into a PostEntity and bind it through showPost.
	 */
	@Override
	protected String getDataKey() {
		return "post";
	}
	
	@Override
	protected String getUrl() {
		return "post/get";
	}
	
	@Override
	protected void bindData(PostEntity data) {
		showPost(data);
	}
	
	@Override
	protected PostEntity parseData(DataMap dataMap) {
		return parsePost(dataMap);
	}
	
	@Override
	protected void prepareRequest(RequestParams params) {
		params.addParam("postId", postId);
	}
	
	protected PostEntity parsePost(DataMap dataMap) {
		return new PostEntity(dataMap);
	}
	
	/**
	 * Non-empty sections are added with the flag true; otherwise the adapter's data is cleared. A
	 * ToolBarEntity is appended in both cases. STATUS_NORMAL adds the load-more row. Any other
	 * status removes it and shows a toast for deleted, blocked, approving or user-blocked posts;
	 * other status values show no toast.
	 */
	protected void showPost(PostEntity postEntity) {
		bindAuthor(postEntity);
		
		if (postEntity != null && postEntity.sections != null && !postEntity.sections.isEmpty()) {
			((ReplyAdapter) adapter).addEntities(new ArrayList(postEntity.sections), true);
		} else {
		    ((ReplyAdapter) adapter).clearData();
		}
		
		((ReplyAdapter) adapter).addEntity(new ToolBarEntity(postEntity));

		// Post status.
		if (postEntity != null) {
			if (postEntity.status == PostEntity.STATUS_NORMAL) {
				adapter.addLoadMore();
			} else {
				adapter.removeLoadMore();
				if (postEntity.status == PostEntity.STATUS_ARTICLE_DELETED) {
                    ToastUtil.show(getContext(), R.string.article_deleted);
				} else if (postEntity.status == PostEntity.STATUS_ARTICLE_BLOCKED) {
				    ToastUtil.show(getContext(), R.string.article_blocked);
				} else if (postEntity.status == PostEntity.STATUS_ARTICLE_APPROVING) {
                    ToastUtil.show(getContext(), R.string.article_approving);
				} else if (postEntity.status == PostEntity.STATUS_USER_BLOCKED) {
                    ToastUtil.show(getContext(), R.string.user_blocked);
				}
			}
		}
	}
}
