/*
 * Shows the timeline feed for one user-game in a list that scrolls under the header of a
 * GameTimerShaftActivity, with a comment bar below it. The constructor builds the adapter.
 * initViews adds a blank placeholder header, attaches a TimerShaftHeaderScrollListener that links
 * the list to the activity's real header, and tells the adapter how much screen height it has.
 * Text typed in the comment field enables the send button, and onClickComment posts the text to
 * "usergame/comment", then refreshes the feed on success. updateEntity keeps the current user-game
 * entity in adapter slot 0. initViews casts the host activity to GameTimerShaftActivity and the
 * constructor context to BaseActivity, so both must be of those types.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.feed.GameTimelineAdapter;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.BaseListFragment;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.header.TimerShaftHeaderScrollListener;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.ProgressDialogUtil;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.view.ActionBar;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("ValidFragment")
public class GameTimerShaftFragment extends BaseListFragment<GameTimelineAdapter>
        implements TextWatcher, View.OnClickListener {

    /**
     * Stays null when the fragment is built from a game string, until updateEntity sets it;
     * onClickComment does nothing while it is null.
     */
    private UserGameEntity gameEntity;
    public TimerShaftHeaderScrollListener scrollHelper;
    List<Integer> itemHeights = new ArrayList<Integer>();
    EditText commentEdit;
    private ViewGroup commentLayout;
    private ImageView sendButton;
    /**
     * This is the constructor's context, not getActivity(); the action-bar cast, the progress
     * dialog and the toasts all use it.
     */
    Context context;

    public GameTimerShaftFragment(UserGameEntity gameEntity, Context context) {
        super(R.layout.f_list_game_timershaft, R.id.list_view, null, true);
        this.context = context;
        this.gameEntity = gameEntity;
        this.adapter = new GameTimelineAdapter("feed/game", "userGameFeeds",
                gameEntity, context);
    }

    /**
     * Unlike the other constructor, this one leaves gameEntity null, so comments cannot be sent
     * until updateEntity supplies an entity.
     */
    public GameTimerShaftFragment(String game, Context context) {
        super(R.layout.f_list_game_timershaft, R.id.list_view, null, true);
        this.context = context;
        this.adapter = new GameTimelineAdapter("feed/game", "userGameFeeds",
                game, context);
    }

    public void updateEntity(UserGameEntity entity) {
        this.gameEntity = entity;
        updateHeadEntry(entity);
    }

    /**
     * Slot 0 is reserved for the user-game entity. If the first item is already one, it is
     * replaced in place; otherwise, including when the list is empty, the entity is inserted in
     * front. For example, [feedA, feedB] becomes [entity, feedA, feedB], and a second call on that
     * list replaces slot 0, so the count stays at 3.
     */
    private void updateHeadEntry(UserGameEntity updatedEntity) {
        if (adapter.getCount() > 0) {
            if (adapter.getEntity(0).getEntityType() == Entity.ENTITY_TYPE_USER_GAME) {
                adapter.setEntity(0, updatedEntity);
            } else {
                adapter.insertEntity(0, updatedEntity);
            }
        } else {
            adapter.insertEntity(0, updatedEntity);
        }
        adapter.notifyDataSetChanged();
    }

    public EditText getCommentInput() {
        return this.commentEdit;
    }

    /**
     * The parameter is ignored and this.adapter is always the one installed. The fragment becomes
     * the scroll listener only when loadMoreEnabled, and a ListView holds a single scroll
     * listener, so the later call in initViews replaces it.
     */
    @Override
    protected void setDataSource(GameTimelineAdapter adapter) {
        Log.d("debug", " setdatasource ---  ");
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this.adapter);
        if (loadMoreEnabled) {
            this.adapter.addLoadMore();
            listView.setOnScrollListener(this);
        }
        this.adapter.setInflater(this.inflater);
    }

    @Override
    protected void initViews() {
        super.initViews();

        commentLayout = (ViewGroup) findView(R.id.comment_layout);
        sendButton = (ImageView) findView(R.id.btn_comment_send);
        commentEdit = (EditText) findView(R.id.comment);

        // add header view
        View fakeHeadView = inflater.inflate(R.layout.v_game_fake_head, null);

        // The adapter is detached before addHeaderView and then reattached, because ListView on
        // older Android releases throws if a header is added after an adapter is set.
        ListAdapter tmpAdapter = listView.getAdapter();
        listView.setAdapter(null);
        listView.addHeaderView(fakeHeadView);
        listView.setAdapter(tmpAdapter);

        GameTimerShaftActivity gameTimerShaftActivity = (GameTimerShaftActivity) getActivity();
        // The helper receives the list, the blank placeholder header, the activity's real header
        // and this fragment, so it can follow the placeholder's scroll position.
        scrollHelper = new TimerShaftHeaderScrollListener(getActivity(),
                listView, fakeHeadView,
                gameTimerShaftActivity.getHeaderView(),
                this);

        // This replaces any scroll listener that setDataSource installed on the list.
        listView.setOnScrollListener(scrollHelper);

        ImageView iconView = (ImageView) ((GameTimerShaftActivity) getActivity()).getHeaderView()
                .findViewById(R.id.img_user_icon);

        scrollHelper.setIconView(iconView);

        commentEdit.addTextChangedListener(this);
        sendButton.setOnClickListener(this);
        // The button starts disabled; onTextChanged enables it once the field holds any text.
        sendButton.setEnabled(false);

        adapter.setListView(listView);
        ActionBar actionBar = ((BaseActivity) context).getCustomActionBar();
        // measure(0, 0) passes MeasureSpec.UNSPECIFIED, so getMeasuredHeight returns each view's
        // natural height before layout has run.
        actionBar.measure(0, 0);

        commentLayout.measure(0, 0);

        // The height is the screen minus the action bar and comment bar, plus the status bar on
        // API 19 and later. For example, with a 1920 screen, a 144 bar, a 120 comment bar and a 75
        // status bar, the result is 1731 on API 19+ and 1656 below it.
        if (Build.VERSION.SDK_INT >= 19) {

            int heightM = MyApplication.screenHeight - actionBar.getMeasuredHeight()
                    - commentLayout.getMeasuredHeight()
                    + ((GameTimerShaftActivity) getActivity()).getStatusBarHeight();
            adapter.setTotalHeight(heightM);
        } else {
            adapter.setTotalHeight(MyApplication.screenHeight - actionBar.getMeasuredHeight()
                    - commentLayout.getMeasuredHeight());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * scrollHelper is created in initViews, so this must not be called before the views exist.
     */
    public void scrollTo(int offset) {

        scrollHelper.smoothScrollToOffset(offset);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // StringUtils.isEmpty treats null and "" as empty; text made only of spaces still enables
        // the send button.
        if (StringUtils.isEmpty(s)) {
            this.sendButton.setEnabled(false);
        } else {
            this.sendButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_comment_send:
            onClickComment(v);
            break;
        default:
            break;
        }
    }

    /**
     * The local String named context shadows the Context field, which is why the field is always
     * reached as this.context or GameTimerShaftFragment.this.context.
     */
    public void onClickComment(View v) {
        if (this.gameEntity == null) {
            return;
        }
        final String context = this.commentEdit.getText().toString();
        // The input is cleared before the request completes; onError writes the saved text back so
        // nothing typed is lost.
        this.commentEdit.setText("");

        RequestParams params = ApiClient.newParams().addParam("comment", context)
                .addParam("userGame", this.gameEntity.id);

        // Any tag on the field is sent as the "at" parameter and must be a String, or the cast
        // fails.
        if (this.commentEdit.getTag() != null) {
            params.addParam("at", (String) (this.commentEdit.getTag()));
        }
        ProgressDialogUtil.show(this.context);
        ApiClient.requestWithCallback("usergame/comment", params, new ResponseCallback() {
            @Override
            public void onSuccess(DataMap dataMap) {
                ProgressDialogUtil.hide();

                // The adapter receives the id of the newly created feed from the response before
                // the list is reloaded.
                adapter.setSearchKey(dataMap
                        .getString("feedId"));

                refreshData();
                ToastUtil.show(GameTimerShaftFragment.this.context,
                        R.string.comment_success);
                commentEdit.setText("");
                commentEdit
                        .setHint(GameTimerShaftFragment.this
                                .getString(R.string.comment_home_hint));
                // Clearing the tag stops the next comment from carrying the same "at" value.
                commentEdit.setTag(null);
            }

            @Override
            public void onError(Meta meta) {
                ProgressDialogUtil.hide();
                commentEdit.setText(context);
                ToastUtil.show(GameTimerShaftFragment.this.context, R.string.net_error);
            }
        });
    }
}
