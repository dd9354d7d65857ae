/*
 * Keeps a marked-up shadow buffer in step with a game-tag edit text so that chosen games and typed
 * keywords can be told apart, and searches on the keyword under the cursor. Android runs the
 * watcher callbacks in the order beforeTextChanged, onTextChanged, afterTextChanged: the first
 * cuts the deleted span out of tagBuffer and drops any games it covered, the second inserts new
 * text at the buffer position mapped by toTextIndex, and the third reads the keyword and switches
 * between the search list and the tag view. While restoring is set, one round of these callbacks
 * rebuilds the buffer from the edit text's games instead. Chosen games reach the caller through
 * the static pendingGames list, which onCreate also reads back.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.BaseListActivity;
import me.weltator.android.storage.GameHistoryHelper;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.view.GameEditText;
import org.apache.commons.lang3.StringUtils;

public class AddGameTagToPostActivity extends BaseListActivity<GameTagSearchTask> implements TextWatcher{
	GameEditText gameEditText;
	ScrollView tagScrollView;
	LinearLayout recentLayout;
	GameHistoryHelper dbHelper;
	// Mirrors the edit text: chosen games as "{name}", typed keywords as "<text>"
	StringBuilder tagBuffer = new StringBuilder("");
	String currentKeyword = "";
	/**
	 * Buffer index of the '<' that opens the keyword found by getKeywordAtCursor, or -1 when no
	 * keyword is being read.
	 */
	int keywordStart = -1;
	/**
	 * Set by toTextIndex: true when the mapped position lies outside any "<…>" keyword, so
	 * onTextChanged wraps the new text in its own brackets.
	 */
	private boolean wrapTags = true;
	boolean restoring = false;
	/**
	 * Static, so it outlives this activity: onClickDone stores the chosen games here and the next
	 * onCreate turns them back into tags and clears it.
	 */
	private static List<GameEntity> pendingGames = null;
	public static void setPendingGames(List<GameEntity> entitiesList) { pendingGames = entitiesList; }
	public static List<GameEntity> getPendingGames() { return pendingGames; }
	public static void clearPendingGames() { pendingGames = null; }
	@Override protected int getLayoutId() { return R.layout.a_add_game_to_post; }
	@Override protected int getListViewId(){ return R.id.list_view; }
	@Override protected boolean isHomeAsUpEnabled() { return true; }
	@Override protected void onCreate(Bundle savedInstanceState) {
		adapter = new GameTagSearchTask(this, null);
		super.onCreate(savedInstanceState);
		getCustomActionBar().setTitle(getString(R.string.add_game_tag_title));
		gameEditText = (GameEditText) findViewById(R.id.game);
		tagScrollView = (ScrollView) findViewById(R.id.layout_tag_scroll_view);
		recentLayout = (LinearLayout) findViewById(R.id.recent);
		gameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					gameEditText.setMaxLines(2);
				} else {
					gameEditText.setMaxLines(10);
				}
			}
		});
		gameEditText.addTextChangedListener(this);
		if (pendingGames != null && pendingGames.size() > 0) {
		    // Raised before setGames so that the callbacks fired by its text change clear
		    // tagBuffer and rebuild it from the games, rather than treating the text as typing.
		    restoring = true;
		    gameEditText.setGames(pendingGames);
		    pendingGames = null;
		}
		else {
		    gameEditText.setFocusable(true);
	        gameEditText.requestFocus();
    		gameEditText.setFocusableInTouchMode(true);
		}
		dbHelper = new GameHistoryHelper(this, "weltator.db", null, 10);
		new GameTagLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void showTags(boolean tag) {
		synchronized(this) {
			if (tag) {
				showView(tagScrollView);
				hideView(refreshListView);
			} else {
				hideView(tagScrollView); 
				showView(refreshListView);
			}
		}
	}
	@Override protected int getMenuId() { return R.menu.just_done; }
	public void onClickDone(View v){
		List<GameEntity> entities = gameEditText.getGames();
		// With games chosen, each is saved to history and handed back through pendingGames; with
		// none but a non-empty search list the result is still RESULT_OK, only without pending
		// games; otherwise a toast is shown and the screen stays open.
		if(entities.size() > 0){
			for(GameEntity entity: entities){
				dbHelper.saveGame(entity);
			}
			setPendingGames(entities);
			setResult(Activity.RESULT_OK, new Intent());
			this.finish();
		} else if(adapter.getCount() > 0){
			setResult(Activity.RESULT_OK, new Intent());
			this.finish();
		} else {
			ToastUtil.show(getContext(), "暂未收录此游戏，请重试");
		}
	}
	@Override public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	@Override public void afterTextChanged(Editable t) {
	    if (restoring) {
	        keywordStart = -1;
            currentKeyword = "";
            showTags(true);
	    }
	    else {
	        // Empty text or a blank keyword shows the tag view; only a non-blank keyword, typed
	        // while the edit text is not inserting a game, replaces the adapter with a new search
	        // for it.
	        if(t != null && t.length() > 0){
    			currentKeyword = getKeywordAtCursor();
                if (!StringUtils.isBlank(currentKeyword) && !gameEditText.settingGame) {
                    adapter = new GameTagSearchTask(this, currentKeyword);
                    setAdapter(adapter);
                    showTags(false);
                }
                else showTags(true);
    		} else {
    		    showTags(true);
    		}
	    }
	}
	@Override public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	    System.out.println(s + "start " + start + "count " + count + "after " + after);
	    System.out.println(s.length());
        // Cleared here so that onTextChanged can append every game afresh.
        if (restoring) {
            tagBuffer.delete(0, tagBuffer.length());
        }
	    else if (count > 0) {
	        // Maps the deleted visible span onto buffer indices, with the markers not counted.
	        int index = findTokenStart(tagBuffer, start);
	        int index2 = findTokenEnd(tagBuffer, start + count);
	        // Example: buffer "{Go} <ab>" shows "Go ab"; deleting 'a' (start 3, count 1) gives
	        // index 5 (the '<') and index2 7; because that keyword's '>' at 8 lies past index2,
	        // index moves to 6 and only 'a' is cut, leaving "{Go} <b>". When the span covers a
	        // whole "<…>", index2 moves past the '>' so both brackets go together.
	        if (index != index2) {
                if (index2 < tagBuffer.length() && tagBuffer.charAt(index) == '<' && tagBuffer.charAt(index2) == '>') {
                    index2++;
                }
                else if (tagBuffer.charAt(index) == '<'){
                    if (tagBuffer.indexOf(">", index) > index2)
                        index++;
                }
                else if (tagBuffer.charAt(index2 - 1) == '>') {
                    if (tagBuffer.lastIndexOf("<", index2) < index)
                        index2--;
                }
	        }
            // The cut ends just before a '}', so it touches a game name: that whole game is
            // dropped, from its '{' through the '}' and the space after it.
            if (index + 1 < tagBuffer.length() && tagBuffer.charAt(index + 1) == '}') {
                int i = tagBuffer.lastIndexOf("{", index);
                System.out.println(tagBuffer.subSequence(i + 1, index + 1) + " delete ");
                removeGamesInRange(i, index + 2);
                // Redrawn once this change is through, with the buffer rebuilt from the games.
                gameEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        restoring = true;
                        gameEditText.refreshText();
                    }
                });
            }
    		else {
    		    // Game count before the cut, so a drop in it shows that the cut ran through a
    		    // game.
    		    int tagCount = gameEditText.getGames().size();
    			Log.e("error", index + " index " + index2);
    			removeGamesInRange(index, index2);
    			Log.e("error", gameEditText.getGames().size() + " left len");
    	        tagBuffer.delete(index, index2);
    			// A cut through a game can leave one bracket of a keyword without its partner;
    			// depending on which side of index the open '<' lies, a missing '>' or '<' is
    			// inserted, or a neighbouring bracket is dropped, to pair them up again.
    			if (tagCount > gameEditText.getGames().size()) {
    				int leftAngle = tagBuffer.lastIndexOf("<", index);
                    int rightAngle = tagBuffer.lastIndexOf(">", index);
                    int nextLeft = tagBuffer.indexOf("<", index - 1);
                    int nextRight = tagBuffer.indexOf(">", index - 1);
                    System.out.println(leftAngle + " " + rightAngle + " " + nextLeft + " " + nextRight);
                    if (leftAngle > rightAngle && nextRight >= nextLeft && (nextRight <= 0 || nextLeft >= 0))
                    { // 处于游戏名字中间
                        if (index + 1 < tagBuffer.length() && tagBuffer.charAt(index + 1) == '<') {
                            tagBuffer.delete(index + 1, index + 2);
                        }
                        else
        				    tagBuffer.insert(index, '>');
        			}
                    else if (leftAngle <= rightAngle && (nextRight < nextLeft || (nextRight > 0 && nextLeft < 0)))
                    { // 处于游戏名字中间(下一个)
                        if (index - 1 > 0 && tagBuffer.charAt(index - 1) == '>')
                            tagBuffer.delete(index - 1, index);
        				else tagBuffer.insert(index, '<');
                    }
                    
        		}
    			Log.e("error", tagBuffer.toString() + " del");
    		}
	    }
	}
	@Override public void onTextChanged(CharSequence s, int start,
			int before, int count) {
		Log.d("debug", (s == null) + "");
        if (restoring) {
            // Rebuilds the buffer from the games and clears the flag, so the next edit is tracked
            // as typing.
            appendGamesToBuffer();
            Log.e("error", tagBuffer + " changed");
            restoring = false;
        }
        else if(count > 0){
            // Example: in "{Go} <x>", typing 'y' at visible position 4 maps to buffer index 7
            // inside the keyword, with wrapTags false, so the buffer becomes "{Go} <xy>"; typing
            // after "{Go} " alone would give "<y>".
            int index = toTextIndex(tagBuffer, start);
            CharSequence sub = s.subSequence(start, start + count);
            tagBuffer.insert(index, wrapTags ? (char)(60) + sub.toString() + (char)(62) : sub);
            Log.e("error", tagBuffer.toString() + " add");
        }
	}
	/**
	 * Returns the text between the nearest '<' at or before the cursor and the next '>' from
	 * there, or an empty string when either is missing; with "{Go} <xy>" and the cursor at 5 this
	 * is "xy".
	 */
	public String getKeywordAtCursor() {
		String result = "";
		int cursor = gameEditText.getSelectionStart();
		int i = toTextIndex(tagBuffer, cursor);
		int k = tagBuffer.lastIndexOf("<", i);		
		int j = tagBuffer.indexOf(">", i);
		keywordStart = k;
		if (k != -1 && j != -1)
		    result = tagBuffer.substring(k + 1, j);
		Log.e("error", result + " result");
		return result;
	}
	/**
	 * Counts the '}' markers before index, which is the number of games ahead of that buffer
	 * position.
	 */
	public int countTagsBefore(int index) {
		int i = 0;
		int result = 0;
		while((i=tagBuffer.indexOf("}", i))!= -1 && i < index){
			i++;
			result++;
		}
		return result;
	}
	// Maps a position in the visible text to a position in the marked-up buffer
	public int toTextIndex(StringBuilder sb, int tagIndex) {
	    // wrapTags starts true and follows each '<' or '>' passed, ending true only when the
	    // position lies outside a keyword.
	    wrapTags = true;
		int i;
		for (i = 0; i < sb.length(); i++) {
			if (tagIndex <= 0) break;
			if (sb.charAt(i) == '<' || sb.charAt(i) == '>' || sb.charAt(i) == '{' || sb.charAt(i) == '}') {
			    if (sb.charAt(i) == '<')
			        wrapTags = false;
			    else if (sb.charAt(i) == '>')
			        wrapTags = true;
			}
			else tagIndex--;
		}
		// At the exact position, steps over any '}' and into an opening '<', so new text lands
		// inside that keyword rather than before it.
		while (tagIndex == 0 && i < sb.length()) {
	        if (sb.charAt(i) == '<') {
	            i++;
	            wrapTags = false;
	            break;
	        }
	        else if (sb.charAt(i) == '}') {
	            i++;
	        }
	        else break;
        }
		return i;
	}
	/**
	 * Writes each game as "{name} "; since a game is removed by its '}', this format has to match
	 * the one removeGamesInRange and the deletion code expect.
	 */
	public void appendGamesToBuffer() {
        List<GameEntity> games = gameEditText.getGames();
        if (games == null || !(games.size() > 0))
        	return;
        for (int i = 0; i < games.size(); i++) {
            GameEntity entity = games.get(i);
            tagBuffer.append((char)(123) + entity.name + (char)(125) + " ");
        }
        Log.e("error", tagBuffer + " end");
    }
	/**
	 * Counts visible characters as toTextIndex does but also skips newlines; at the exact position
	 * it steps back onto a '{' or past a '}', so a cut never begins halfway through a game's
	 * markers.
	 */
	public int findTokenStart(StringBuilder sb, int tagIndex) {
		int i;
		for (i = 0; i < sb.length(); i++) {
			if (tagIndex <= 0) break;
			if ("<>{}\n".contains(sb.charAt(i)+"")) {
				;
			} else {
				tagIndex--;
			}
		}
		if (tagIndex == 0) {
			if (i - 1 >= 0 && sb.charAt(i - 1) == '{')
				i--;
			else if (i < sb.length() && sb.charAt(i) == '}')
				i++;
		}
		return i;
	}
	/**
	 * Mirror of findTokenStart for the end of a cut: steps past a '}' or a '>' and back before a
	 * '{'.
	 */
	public int findTokenEnd(StringBuilder sb, int tagIndex) {
		int i;
		for (i = 0; i < sb.length(); i++) {
			if (tagIndex <= 0) break;
			if ("<>{}\n".contains(sb.charAt(i)+"")) {
				;
			} else {
				tagIndex--;
			}
		}
		if (tagIndex == 0) {
			if (i < sb.length() && sb.charAt(i) == '}')
				i++;
			else if (i - 1 > 0 && sb.charAt(i - 1) == '{')
				i--;
			else if (i < sb.length() && sb.charAt(i) == '>')
			    i++;
		}
		return i;
	}
	/**
	 * The number of '}' markers before start is the list index of the first game in range; each
	 * '}' inside [start, stop) then removes the game at that same index, because every removal
	 * shifts the later games down by one.
	 */
	public void removeGamesInRange(int start, int stop) {
		int j = 0;
		int tagIndex = 0;
		while((j=tagBuffer.indexOf("}", j))!= -1 && j < start){
			tagIndex++;
			j++;
		}
		while((j=tagBuffer.indexOf("}", start))!= -1 && j < stop){
		    start = j + 1;
			gameEditText.getGames().remove(tagIndex);
		}
	}
	/**
	 * Clears the layout, sorts the categories by weight, and adds a fixed-height image for each
	 * category that has a photo; categories without one are skipped.
	 */
	void populateCategoryIcons(List<CategoryEntity> categories,
			LinearLayout layout) {
	    layout.removeAllViews();
		sortCategories(categories);
		for (int i = 0; i < categories.size(); i++) {
			final CategoryEntity category = categories.get(i);
			if(category.photo != null){
				ImageView img = new ImageView(getContext());
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				img.setAdjustViewBounds(true);
				img.setPadding(0, 0, 0, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, getContext().getResources().getDimensionPixelSize(R.dimen.platform_icon_height));
				lp.bottomMargin = 0;
				lp.topMargin = 0;
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				ImageLoader.INSTANCE.displayImage(category.photo, img);
				layout.addView(img, lp);
			}
		}
	}
	private void sortCategories(List<CategoryEntity> categories) {
		Collections.sort(categories, new Comparator<CategoryEntity>() {
			@Override
			public int compare(CategoryEntity lhs, CategoryEntity rhs) {
				// Heavier categories come first.
				return lhs.weight > rhs.weight ? -1 : (lhs.weight == rhs.weight ? 0 : 1);
			}
		});
	}
	public boolean containsGame(GameEntity game) {
	    for (GameEntity ge : gameEditText.getGames()) {
	        if (game.id.equals(ge.id))
	            return true;
	    }
	    return false;
	}
	@Override public String toString() { return getString(R.string.add_game_to_post_activity); }
}
