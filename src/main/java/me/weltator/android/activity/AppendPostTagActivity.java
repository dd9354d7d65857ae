/*
 * Collects game tags and text tags for a post draft named by the intent's data Uri. Each editor
 * opens a picker for a result, and each result is written into the draft's JSON "sections" array
 * and shared with NewPostActivity through its static setters. Games travel to and from
 * AddGameTagToPostActivity through that class's static pending list, while text tags travel in the
 * "tags" intent extra. Done stores the games, tags and share choices in PostReadyReceiver's maps,
 * keyed by the Uri string, and starts the upload.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.receiver.PostReadyReceiver;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.StringUtil;
import me.weltator.android.view.GameEditText;
import me.weltator.android.view.SplitShareView;
import me.weltator.android.view.TagEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppendPostTagActivity extends BaseActivity {

    GameEditText gameEditText;
    TagEditText tagEditText;
    private SplitShareView splitShareView;

    private Uri dataUri;

    @Override
    protected int getLayoutId() {
        return R.layout.a_append_post_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCustomActionBar().setTitle("添加文章标签");

        gameEditText = (GameEditText) findViewById(R.id.games_editor);
        tagEditText = (TagEditText) findViewById(R.id.txt_content_tag_select);

        // pendingGames and pendingTags are taken once and cleared so a later instance does not
        // show them again.
        if(pendingGames != null && pendingGames.size() > 0) {
            List<GameEntity> temp = pendingGames;
            pendingGames = null;
            gameEditText.setGames(temp);
        }
        if(pendingTags != null && pendingTags.size() > 0) {
            // Tags left in pendingTags are shown first; a non-null "tags" extra read below
            // replaces them, because it is applied later.
            tagEditText.setTags(pendingTags);
            tagEditText.refreshTags();
        }
        pendingTags = null;
        gameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The game picker gets a copy of the current games through its static pending list
                // rather than an intent extra. onActivityResult reads the list back from there and
                // then clears it.
                AddGameTagToPostActivity.setPendingGames(new ArrayList<>(gameEditText.getGames()));
                Intent intent = new Intent(AppendPostTagActivity.this, AddGameTagToPostActivity.class);
                intent.putExtra(getString(R.string.source_activity), AppendPostTagActivity.this.toString());
                startActivityForResult(intent, AppendPostTagActivity.getRequestCode(AddGameTagToPostActivity.class));
            }
        });

        ArrayList<String> tags = getIntent().getStringArrayListExtra("tags");
        if(tags != null) {
            tagEditText.setTags(tags);
            tagEditText.refreshTags();
        }

        tagEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppendPostTagActivity.this, AddTextTagToPostActivity.class);
                intent.putExtra(getString(R.string.source_activity), AppendPostTagActivity.this.toString());
                // Current tags go to the text tag picker in the "tags" extra, and the picker sends
                // its result back under the same key.
                intent.putExtra("tags", tagEditText.getTags());
                startActivityForResult(intent, AppendPostTagActivity.getRequestCode(AddTextTagToPostActivity.class));
            }
        });

        dataUri = getIntent().getData();

        // In edit mode the share bar is hidden. onClickDone checks whether its visibility is GONE
        // and, if so, stores false for both sync flags.
        if(getIntent().getBooleanExtra("edit", false)) {
            hideViewById(R.id.share_bar);
            hideViewById(R.id.share_prompt);
        }

        splitShareView = (SplitShareView) findViewById(R.id.shareView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == getRequestCode(AddTextTagToPostActivity.class)) {
            if (resultCode ==  Activity.RESULT_OK) {
                // Text picker result: a non-null list replaces the editor's tags and is written to
                // the draft. A null list resets the tags, and saveTextTags then drops the
                // text_tags section.
                ArrayList<String> tags = data.getStringArrayListExtra("tags");
                if(tags != null) {
                    tagEditText.setTags(tags);
                    saveTextTags(dataUri);
                    tagEditText.refreshTags();
                    NewPostActivity.setPendingTags(tagEditText.getTags());
                } else {
                    tagEditText.resetTags();
                    saveTextTags(dataUri);
                }
            }
        } else if(requestCode == getRequestCode(AddGameTagToPostActivity.class)) {
            if (resultCode ==  Activity.RESULT_OK) {
                // Game picker result: a non-empty pending list is copied into the editor, saved
                // and shared, and the picker's static list is then cleared. An empty or null list
                // clears the games and removes the game_tags section.
                if(AddGameTagToPostActivity.getPendingGames() != null && AddGameTagToPostActivity.getPendingGames().size() > 0) {
                    gameEditText.setGames(new ArrayList<>(AddGameTagToPostActivity.getPendingGames()));
                    saveGameTags(dataUri);
                    NewPostActivity.setPendingGames(gameEditText.getGames());
                    AddGameTagToPostActivity.clearPendingGames();
                } else {
                    gameEditText.clearGames();
                    saveGameTags(dataUri);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Every result also goes to the share view, which handles its own request codes.
        splitShareView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getMenuId() {
        return R.menu.just_done;
    }

    public void onClickDone(View view) {
        List<GameEntity> games = gameEditText.getGames();
        ArrayList<String> tags = tagEditText.getTags();

        // Without a draft Uri nothing is stored or uploaded, but the activity still finishes with
        // RESULT_OK.
        if(dataUri != null) {
            PostReadyReceiver.gamesByUri.put(dataUri.toString(), games);
            PostReadyReceiver.tagsByUri.put(dataUri.toString(), tags);
            PostReadyReceiver.readyByUri.put(dataUri.toString(), true);

            if(findViewById(R.id.share_bar).getVisibility() == View.GONE) {
                PostReadyReceiver.syncWeiboByUri.put(dataUri.toString(), false);
                PostReadyReceiver.syncWeixinByUri.put(dataUri.toString(), false);
            } else {
                PostReadyReceiver.syncWeiboByUri.put(dataUri.toString(), splitShareView.isWeiboSelected());
                PostReadyReceiver.syncWeixinByUri.put(dataUri.toString(), splitShareView.isWeixinSelected());
            }
            PostReadyReceiver.uploadPost(dataUri, this);
        }
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void saveGameTags(Uri dataUri) {
        try {
            JSONObject main = null;
            if(dataUri != null) {
                String json = FileUtils.readFile(dataUri);
                Log.d("debug", dataUri.getPath() + " --- path ---- " );
                if(json != null)
                    main = new JSONObject(json);
            }
            if(main == null)
                main = new JSONObject();
            // getJSONArray throws JSONException when the draft has no "sections" array, so the
            // catch below is reached and nothing is written.
            JSONArray array = main.getJSONArray("sections");
            List<GameEntity> games = gameEditText.getGames();

            // With no games, a game_tags section left from an earlier pick is dropped.
            for(int i = 0; games.size() == 0 && i < array.length(); i++) {
                if(array.getJSONObject(i).has("game_tags"))
                    array.remove(i--);
            }
            if(games.size() > 0) {
                JSONObject temp = new JSONObject();

                String gameTags = "";
                // Each game id is followed by a comma; ids 3 and 7 give "3,7,".
                for(int i = 0; i < games.size(); i++)
                    gameTags += games.get(i).id + ",";

                boolean has = false;
                // The first section holding game_tags is replaced at the same index by a new
                // object with only the new game_tags. If there is none, one is appended.
                for(int i = 0; i < array.length(); i++) {
                    if(array.getJSONObject(i).has("game_tags")) {
                        has = true;
                        temp.put("game_tags", gameTags);
                        array.put(i, temp);
                        break;
                    }
                }
                if(!has) {
                    temp.put("game_tags", gameTags);
                    array.put(temp);
                }
            }
            main.put("sections", array);
            FileUtils.writeText(main.toString(), new File(dataUri.getPath()));

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveTextTags(Uri dataUri) {
        try {
            JSONObject main = null;
            if(dataUri != null) {
                String json = FileUtils.readFile(dataUri);
                Log.d("debug", dataUri.getPath() + " --- path ---- " );
                if(json != null)
                    main = new JSONObject(json);
            }
            if(main == null)
                main = new JSONObject();
            JSONArray array = main.getJSONArray("sections");
            List<String> tags = tagEditText.getTags();
            Log.d("debug", tagEditText.getTags().size() + " -- " + tagEditText.getTags().toString());
            // Same scheme as saveGameTags: with no tags, each section with text_tags is removed,
            // and i is stepped back so the element that shifts into place is checked.
            for(int i = 0; tags.size() == 0 && i < array.length(); i++) {
                if(array.getJSONObject(i).has("text_tags"))
                    array.remove(i--);
            }
            if(tags.size() > 0) {
                JSONObject temp = new JSONObject();
                // Tags are joined with commas into one string; the first section holding text_tags
                // is replaced with it, or a new section is appended.
                String textTag = StringUtil.join(tags, ",");

                boolean has = false;
                for(int i = 0; i < array.length(); i++) {
                    if(array.getJSONObject(i).has("text_tags")) {
                        has = true;
                        temp.put("text_tags", textTag);
                        array.put(i, temp);
                        break;
                    }
                }
                if(!has) {
                    temp.put("text_tags", textTag);
                    array.put(temp);
                }
                Log.d("debug", textTag + " --- textTag--- " );
            }
            main.put("sections", array);
            FileUtils.writeText(main.toString(), new File(dataUri.getPath()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty games list is passed back to setGames, so the editor renders its games again
        // on each resume.
        if(gameEditText.getGames() != null && gameEditText.getGames().size() > 0)
            gameEditText.setGames(gameEditText.getGames());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("debug", "exception exit");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Log.d("debug", "normal exit");
        super.onDestroy();
    }

    /**
     * Static handoff filled before this activity starts. onCreate consumes pendingGames and clears
     * both fields, so the values reach one instance only.
     */
    public static List<GameEntity> pendingGames = null;
    public static ArrayList<String> pendingTags = null;

    @Override
    public String toString() {
        return getString(R.string.append_post_tag_activity);
    }
}
