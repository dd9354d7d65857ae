/*
 * Fills the header of a game the user tracks: the user's rating or a no-rating message, and a
 * timeline of recent status strings that ends in a "see more" button. initViews looks up the four
 * views and hands them to the GameActivity, so bindGame can only run after initViews. Each bind
 * rebuilds the timeline from scratch: timerLine receives dots joined by thin white lines, and
 * statusLine receives the matching texts.
 */
package me.weltator.android.fragment;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.activity.GameActivity;
import me.weltator.android.bean.UserGameEntity;
import me.weltator.android.framework.BaseFragment;
import me.weltator.android.util.DensityUtil;

@SuppressLint("ValidFragment")
public class MyGameHeaderFragment extends BaseFragment {

    private RatingBar ratingBar;
    private TextView commentCount;
    private LinearLayout timerLine;
    private LinearLayout statusLine;
    /**
     * Holds, in order, the rating bar, comment count, timeline and status line; the same list goes
     * to the activity and is returned by getViews.
     */
    private List<View> viewList;
    /**
     * Passed in through the constructor so it is available in initViews; other methods use
     * getActivity() instead.
     */
    private GameActivity activity;

    public List<View> getViews() {
        return viewList;
    }

    /**
     * Last entity bound; TimerShaftClickListener reads it when "see more" is clicked.
     */
    UserGameEntity userGame;

    public MyGameHeaderFragment(GameActivity activity) {
        super(R.layout.f_game_header_mine);
        this.activity = activity;
    }

    public void bindGame(UserGameEntity entity) {
        this.userGame = entity;

        // A rating of zero or less counts as unrated: only the message is set and the rating bar
        // keeps its previous value.
        if (userGame.rating <= 0) {
            commentCount.setText(getActivity().getString(R.string.no_my_rating));
        } else {
            ratingBar.setRating(userGame.rating);
        }

        bindStatus(this.userGame.recentStatus);
    }

    private void bindStatus(List<String> statusList) {
        // Both containers are emptied first so repeated binds do not stack entries; a null or
        // empty list leaves them empty with no "see more" button.
        timerLine.removeAllViews();
        statusLine.removeAllViews();
        if (statusList == null || statusList.size() < 1) {
            return;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Connector lines are 0.5dp wide and 25dp tall.
        LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams((int) DensityUtil.INSTANCE.dpToPx(0.5f),
                (int) DensityUtil.INSTANCE.dpToPx(25));
        // one entry past the end adds the "see more" button
        for (int i = 0; i <= statusList.size(); i++) {
            // Every dot after the first is preceded by a connector, so n statuses plus the button
            // give n+1 dots and n lines; for example 2 statuses yield dot, line, dot, line, dot.
            if (i > 0) {
                View line = new View(getActivity());
                line.setBackgroundColor(getResources().getColor(R.color.white));
                timerLine.addView(line, lpLine);
            }
            ImageView point = new ImageView(getActivity()); // 小圆点
            point.setImageResource(R.drawable.game_timer_shaft_point);
            point.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            timerLine.addView(point, lp);

            TextView statusText = new TextView(getActivity());
            statusText.setTextColor(getResources().getColor(R.color.white));
            statusText.setTextSize(16);
            statusText.setIncludeFontPadding(false);
            statusText.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top margins are 0 for the first status, 17dp for later statuses and 11dp for the
            // button, which also gets 14sp text, a background and 35dp by 6dp padding.
            if (i == 0) {
                tlp.topMargin = 0;
                statusText.setText(statusList.get(i));
            } else if (i == statusList.size()) {
                statusText.setTextSize(14);
                tlp.topMargin = (int) DensityUtil.INSTANCE.dpToPx(11);
                statusText.setBackgroundResource(R.drawable.bg_game_status);
                int paddingH = (int) DensityUtil.INSTANCE.dpToPx(35);
                int paddingV = (int) DensityUtil.INSTANCE.dpToPx(6);
                statusText.setPadding(paddingH, paddingV, paddingH, paddingV);
                statusText.setText(getString(R.string.see_more));
                // The click opens the full timeline screen for the bound userGame.
                statusText.setOnClickListener(new TimerShaftClickListener(this));
            } else {
                tlp.topMargin = (int) DensityUtil.INSTANCE.dpToPx(17);
                statusText.setText(statusList.get(i));
            }
            statusLine.addView(statusText, tlp);
        }
    }


    @Override
    protected void initViews() {
        ratingBar = (RatingBar) findView(R.id.rating_game_info);
        timerLine = (LinearLayout) findView(R.id.game_timershaft_line);
        statusLine = (LinearLayout) findView(R.id.game_timershaft_status);
        commentCount = (TextView)findView(R.id.txt_game_info_comment_count);
        viewList = new ArrayList<View>();
        viewList.add(ratingBar);
        viewList.add(commentCount);
        viewList.add(timerLine);
        viewList.add(statusLine);
        // All four fields must be set here before bindGame runs, since bindGame uses them without
        // null checks.
        activity.addFadeViews(viewList);
    }

}
