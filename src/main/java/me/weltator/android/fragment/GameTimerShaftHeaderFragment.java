/*
 * Fills the header of a GameTimerShaftActivity with one user-game's icon, Chinese and English game
 * names, user nickname and play status, and opens GameActivity when the icon is tapped. The game
 * entity can be set before or after the views exist. initViews binds only if an entity is already
 * set, so a caller that sets one later must call bindData itself. initViews passes all six header
 * views to the activity's addFadeViews.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.activity.GameTimerShaftActivity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.BaseFragment;
import me.weltator.android.util.ImageLoader;

@SuppressLint("ValidFragment")
public class GameTimerShaftHeaderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * bindData and onClickGame dereference this entity and its game and user, so they must be
     * non-null when those run.
     */
    private UserGameEntity gameEntity;
    private TextView statusView;
    private TextView gameNameView;
    private TextView gameNameEnView;
    private TextView userNameView;
    private ImageView gameIconView;
    private ImageView angleIdentifyView;
    private GameTimerShaftActivity activity;
    private ArrayList<View> headerViews;
    
    public boolean showInfo = true;


    /**
     * The activity is kept from construction, not taken from getActivity(), and initViews uses it
     * to register the fade views.
     */
    public GameTimerShaftHeaderFragment(GameTimerShaftActivity activity) {
        super(R.layout.f_game_timershaft_header_info);
        this.activity = activity;
    }

    /**
     * Only stores the entity; the visible text does not change until bindData runs.
     */
    public void setGameEntity(UserGameEntity g) {
        gameEntity = g;
    }

    @Override
    protected void initViews() {
        gameIconView = (ImageView) findView(R.id.img_game_icon);
        userNameView = (TextView) findView(R.id.text_user_name);
        gameNameView = (TextView) findView(R.id.text_game_name);
        statusView = (TextView) findView(R.id.text_game_status);
        gameNameEnView = (TextView) findView(R.id.text_game_name_english);
        angleIdentifyView = (ImageView) findView(R.id.angle_identify);
        headerViews = new ArrayList<View>();
        headerViews.add(gameIconView);
        headerViews.add(userNameView);
        headerViews.add(gameNameView);
        headerViews.add(statusView);
        headerViews.add(gameNameEnView);
        headerViews.add(angleIdentifyView);
        activity.addFadeViews(headerViews);
        gameIconView.setOnClickListener(this);
        if (null != gameEntity) {
            bindData();
        }
    }
    
    

    /**
     * Requires initViews to have run so the views are found, and requires gameEntity with non-null
     * game and user.
     */
    public void bindData() {
        gameNameView.setText(gameEntity.game.name);
        statusView.setText(getStatusText(gameEntity));
        gameNameEnView.setText(gameEntity.game.ename);
        userNameView.setText(gameEntity.user.nickName);
        ImageLoader.INSTANCE.displayImage(gameEntity.game.icon, gameIconView);

    }

    /**
     * Type 0 maps to "want to play", 1 to "playing" and 2 to "played"; any other value, such as -1
     * or 3, falls to the cancel-collection string.
     */
    private String getStatusText(UserGameEntity gameEntity) {
        String statusText;
        switch (gameEntity.type) {
        case 0:
            statusText = getString(R.string.want_play);
            break;
        case 1:
            statusText = getString(R.string.is_playing);
            break;
        case 2:
            statusText = getString(R.string.has_played);
            break;
        default:
            statusText = getString(R.string.cancel_collection);
            break;
        }
        return statusText;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_game_icon:
            onClickGame(v);
            break;
        default:
            break;
        }

    }

    public void onClickGame(View v) {
        Intent intent =new Intent(getActivity(), GameActivity.class);
        intent.putExtra("id", gameEntity.game.id);
        // The extra's key is a string resource and its value is the current activity's toString().
        intent.putExtra(getString(R.string.source_activity), getActivity().toString());
        startActivity(intent);
    }
}
