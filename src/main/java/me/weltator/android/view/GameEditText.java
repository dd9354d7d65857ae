/*
 * Edit text that shows a list of games as inline chips: each chip is an ImageSpan over the game's
 * name, followed by a space. Every change to the list calls refreshText. It builds the spanned
 * text on a background AsyncTask, applies it on the UI thread, and puts the cursor after the game
 * at gamePosition. The cursorOffset field is shared by both threads and guarded by locking on the
 * view. settingGame stays true from the start of a rebuild until showText finishes.
 */
package me.weltator.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.util.ImageLoader;

public class GameEditText extends TagEditText {

    private List<GameEntity> games;

    public GameEditText(Context context) {
        super(context);
    }

    public GameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean settingGame;

    public void setSettingGame(boolean settingGame) {
        this.settingGame = settingGame;
    }

    public int gamePosition = 0;

    /**
     * Sets gamePosition to the list size, so after the rebuild the cursor lands after the last
     * game.
     */
    public void setGames(List<GameEntity> tags) {
        gamePosition = tags.size();
        this.games = tags;
        refreshText();
    }

    public List<GameEntity> getGames() {
        if (this.games == null) {
            this.games = new ArrayList<>();
        }
        return games;
    }

    /**
     * After the rebuild the cursor sits right after the inserted game.
     */
    public void insertGame(int position, GameEntity tag) {
        this.gamePosition = position;
        getGames().add(position, tag);
        refreshText();
    }

    @Override
    public void clearGames() {
        // With games null, a later refreshText clears the text instead of building spans.
        this.games = null;
        super.clearGames();
    }

    public void refreshText() {
        if (this.games == null) {
            this.setText("");
        } else {
            settingGame = true;
            // The task gets an array copy of the list, so later list changes don't alter this
            // rebuild. The offset field carries the cursor position from the background step to
            // onPostExecute.
            new AsyncTask<GameEntity, Object, CharSequence>() {
                int offset;

                @Override
                protected CharSequence doInBackground(GameEntity... params) {
                    synchronized (GameEditText.this) {
                        // cursorOffset is zeroed before and after building, so a value left by
                        // another rebuild is not reused.
                        cursorOffset = 0;
                        CharSequence text = buildText(params);
                        offset = cursorOffset;
                        cursorOffset = 0;
                        return text;
                    }
                }

                @Override
                protected void onPostExecute(CharSequence o) {
                    synchronized (GameEditText.this) {
                        cursorOffset = offset;
                        showText(o);
                    }
                }
            }.execute(games.toArray(new GameEntity[games.size()]));
        }
    }

    int cursorOffset = 0;

    protected CharSequence buildText(GameEntity... params) {
        CharSequence text = "";
        for (int i = 0, size = params.length; i < size; i++) {
            GameEntity entity = params[i];
            Spannable span = buildGameSpan(entity);
            if (span != null) {
                text = TextUtils.concat(text == null ? TextUtils.concat(span) : TextUtils.concat(text, span), " ");
                // cursorOffset becomes the text length after each game up to gamePosition. For
                // example, names "Ab" and "Cde" with gamePosition 0 give "Ab " and then "Ab Cde ",
                // and the offset stays 3, right after the first chip. Null spans add no text.
                if(i <= this.gamePosition) {
                    this.cursorOffset = text.length();
                }
            }
        }
        return text;
    }

    protected void showText(CharSequence text) {
        setText(text);
        Log.e("error", " position " + cursorOffset);
        // The cursor goes to the offset computed in the background, and then the shared state is
        // reset for the next rebuild.
        setSelection(cursorOffset);
        cursorOffset = 0;
        settingGame = false;
    }

    protected Spannable buildGameSpan(GameEntity tag) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        View view = createGameView(tag);
        if (view == null) {
            ssb = null;
        } else {
            BitmapDrawable bd = buildDrawable(view);
            // The ImageSpan needs bounds to draw, so they are set to the intrinsic size. The span
            // covers the whole name, so the text holds the name while showing the rendered view.
            bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
            ssb.append(tag.name);
            ssb.setSpan(new ImageSpan(bd), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    protected View createGameView(GameEntity tag) {
        View view = null;
        if (tag != null) {
            view = inflater.inflate(R.layout.v_game_tag, null);
            TextView nameView = (TextView) view.findViewById(R.id.game_name);
            ImageView iconView = (ImageView) view.findViewById(R.id.game_icon);
            nameView.setText(tag.name);
            iconView.setVisibility(View.VISIBLE);
            // A bitmap already held on the entity takes precedence over the cached icon.
            Bitmap bitmap = tag.getBitmap();
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
                Log.d("debug", "bitmap");
            } else {
                // This runs off the UI thread, where nothing can be loaded into a view; the icon
                // comes from the image cache (the game lists have shown it).
                iconView.setImageBitmap(ImageLoader.INSTANCE.getCachedBitmap(tag.icon));
                Log.d("debug", tag.icon);
            }
            Drawable drawable = iconView.getDrawable();
            Log.d("GameEditText", "drawable:".concat(drawable == null ? "null" : drawable.toString()));
            // Inflated without a parent, the view has no layout params, so wrap-content ones are
            // given here.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }
}
