package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.GameEntity;
import me.weltator.android.bean.PostEntity;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.receiver.ReplyReadyReceiver;
import me.weltator.android.util.DownloadManager;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.VideoThumbnails;

/**
 * The post and reply composer. Every quick-post entry, the draft box, the post editor and the
 * quick reply open it. What is written is kept in a draft file in the draft folder,
 * {title, sections:[{text} | {image_src|video_src, media_width, media_height}, ...]}, and the
 * draft's Uri (a plain file path) is what the senders key their state by.
 * Extras: has_title (false for a reply), comment and content (the text to start from), text
 * (a text-only quick post), video_path/video_width/video_height (one video), selected_photo_*
 * and selected_video_* (count, then path, width and height by index); the post being edited
 * comes through setEditEntity; data: a draft to reopen.
 * A post goes on to AppendPostTagActivity; a reply returns RESULT_OK with the draft Uri.
 */
public class NewPostActivity extends BaseActivity {

    // handed over by the screens that open the composer or AppendPostTagActivity
    private static List<GameEntity> pendingGames;
    private static ArrayList<String> pendingTags;
    private static PostEntity editEntity;

    private boolean hasTitle;
    private PostEntity editing;
    private List<GameEntity> games;
    private ArrayList<String> tags;
    private File draftFile;

    private EditText titleView;
    private LinearLayout sectionsLayout;
    // draft sections that are neither text nor media (game_tags, text_tags), written back as read
    private final List<JSONObject> otherSections = new ArrayList<JSONObject>();

    /**
     * The game a quick post from a game's page is about.
     */
    public static void setGame(GameEntity game) {
        pendingGames = new ArrayList<GameEntity>();
        pendingGames.add(game);
    }

    public static void setPendingGames(List<GameEntity> games) {
        pendingGames = games;
    }

    public static void setPendingTags(ArrayList<String> tags) {
        pendingTags = tags;
    }

    /**
     * The post or reply to edit; the caller passes its id as the "id" extra.
     */
    public static void setEditEntity(PostEntity entity) {
        editEntity = entity;
    }

    /**
     * The draft JSON at the Uri (a file path), or null when it cannot be read.
     */
    public static String readPostContent(Uri uri) {
        return FileUtils.readFile(uri);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_new_post;
    }

    @Override
    protected int getMenuId() {
        return R.menu.new_post;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        hasTitle = intent.getBooleanExtra("has_title", true);
        editing = editEntity;
        editEntity = null;
        takePending();

        titleView = (EditText) findViewById(R.id.title);
        sectionsLayout = (LinearLayout) findViewById(R.id.sections);
        if (!hasTitle) {
            titleView.setVisibility(View.GONE);
        }
        getCustomActionBar().setTitle(editing != null ? R.string.hact1_edit_post
                : hasTitle ? R.string.hact1_new_post : R.string.hact1_new_reply);

        // drafts are .json files; a video picker may pass its video as data too
        if (intent.getData() != null && intent.getData().getPath().endsWith(".json")) {
            draftFile = new File(intent.getData().getPath());
            loadDraft(FileUtils.readFile(draftFile));
        } else if (editing != null) {
            // PostReadyReceiver sends a draft named after a post id as an update of that post
            draftFile = new File(FileUtils.getFolder(2), "NET_JSON_" + editing.id + ".json");
            loadEditing();
        } else {
            draftFile = new File(FileUtils.getFolder(2), System.currentTimeMillis() + ".json");
            addTextSection(intent.getBooleanExtra("comment", false) ? intent.getStringExtra("content") : "");
            addMediaFromExtras(intent);
        }

        // a text-only quick post starts typing at once
        if (intent.getBooleanExtra("text", false)) {
            sectionsLayout.getChildAt(0).requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppendPostTagActivity hands back the games and tags picked there
        takePending();
    }

    private void takePending() {
        if (pendingGames != null) {
            games = pendingGames;
            pendingGames = null;
        }
        if (pendingTags != null) {
            tags = pendingTags;
            pendingTags = null;
        }
    }

    private void addMediaFromExtras(Intent intent) {
        String videoPath = intent.getStringExtra("video_path");
        if (videoPath != null) {
            addMediaSection("video_src", videoPath, intent.getIntExtra("video_width", 0),
                    intent.getIntExtra("video_height", 0));
        }
        for (String kind : new String[]{"photo", "video"}) {
            int count = intent.getIntExtra("selected_" + kind + "_count", 0);
            for (int i = 0; i < count; i++) {
                addMediaSection(kind.equals("photo") ? "image_src" : "video_src",
                        intent.getStringExtra("selected_" + kind + "_" + i),
                        intent.getIntExtra("selected_" + kind + "_width_" + i, 0),
                        intent.getIntExtra("selected_" + kind + "_height_" + i, 0));
            }
        }
    }

    /**
     * The post's title and sections; content that is not section JSON is one text section.
     */
    private void loadEditing() {
        titleView.setText(editing.title);
        JSONObject draft = new JSONObject();
        try {
            draft.put("title", editing.title);
            draft.put("sections", new JSONObject(editing.content).getJSONArray("sections"));
        } catch (JSONException e) {
            addTextSection(editing.content);
            return;
        }
        loadDraft(draft.toString());
    }

    /**
     * Shows a draft; an unreadable one opens as an empty post.
     */
    private void loadDraft(String json) {
        try {
            JSONObject draft = new JSONObject(json != null ? json : "{}");
            titleView.setText(draft.optString("title"));
            JSONArray sections = draft.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                if (section.has("image_src") || section.has("video_src")) {
                    addMediaSection(section);
                } else if (section.has("text")) {
                    addTextSection(section.getString("text"));
                    // the section's other keys (text_style) go back with its text
                    sectionsLayout.getChildAt(sectionsLayout.getChildCount() - 1).setTag(section);
                } else {
                    otherSections.add(section);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (sectionsLayout.getChildCount() == 0) {
            addTextSection("");
        }
    }

    private void addTextSection(String text) {
        EditText textView = new EditText(this);
        textView.setHint(R.string.hact1_text_hint);
        textView.setText(text);
        textView.setMinLines(3);
        textView.setGravity(android.view.Gravity.TOP);
        sectionsLayout.addView(textView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void addMediaSection(String key, String path, int width, int height) {
        if (path == null) {
            return;
        }
        JSONObject section = new JSONObject();
        try {
            section.put(key, path);
            if (key.equals("video_src") && VideoThumbnails.createThumbnail(this, path, 1) != null) {
                section.put("video_thumbnail_src", VideoThumbnails.getThumbnailPath(this, path, 1));
            }
            section.put("media_width", width);
            section.put("media_height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addMediaSection(section);
    }

    /**
     * A row with the thumbnail and the file name; the row keeps its section as its tag.
     */
    private void addMediaSection(JSONObject section) {
        boolean video = section.has("video_src");
        String path = section.optString(video ? "video_src" : "image_src");
        LinearLayout row = new LinearLayout(this);
        row.setTag(section);
        ImageView thumbnail = new ImageView(this);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (video) {
            thumbnail.setImageBitmap(VideoThumbnails.createThumbnail(this, path, 1));
        } else {
            ImageLoader.INSTANCE.displayImage(path, thumbnail);
        }
        int size = getResources().getDimensionPixelSize(R.dimen.hact1_thumbnail_size);
        row.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(this);
        name.setText(getString(video ? R.string.hact1_video : R.string.hact1_photo) + " " + new File(path).getName());
        name.setPadding(size / 4, 0, 0, 0);
        row.addView(name);
        sectionsLayout.addView(row);
    }

    /**
     * Writes the draft file: the title ("" for a reply) and the sections in screen order.
     */
    private Uri saveDraft() {
        JSONArray sections = new JSONArray();
        for (int i = 0; i < sectionsLayout.getChildCount(); i++) {
            View child = sectionsLayout.getChildAt(i);
            if (child instanceof EditText) {
                String text = ((EditText) child).getText().toString();
                if (text.length() > 0) {
                    JSONObject section = child.getTag() != null ? (JSONObject) child.getTag() : new JSONObject();
                    try {
                        section.put("text", text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sections.put(section);
                }
            } else {
                sections.put(child.getTag());
            }
        }
        for (JSONObject section : otherSections) {
            sections.put(section);
        }
        JSONObject draft = new JSONObject();
        try {
            draft.put("title", hasTitle ? titleView.getText().toString() : "");
            draft.put("sections", sections);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeText(draft.toString(), draftFile);
        return Uri.parse(draftFile.getAbsolutePath());
    }

    private boolean isEmpty() {
        if (hasTitle && !StringUtils.isBlank(titleView.getText())) {
            return false;
        }
        for (int i = 0; i < sectionsLayout.getChildCount(); i++) {
            View child = sectionsLayout.getChildAt(i);
            if (!(child instanceof EditText) || !StringUtils.isBlank(((EditText) child).getText())) {
                return false;
            }
        }
        return true;
    }

    public void onClickSave(View view) {
        if (isEmpty()) {
            ToastUtil.show(this, getString(R.string.hact1_empty_post));
            return;
        }
        saveDraft();
        ToastUtil.show(this, getString(R.string.hact1_draft_saved));
        finish();
    }

    /**
     * Saves the draft and starts uploading its media. A post goes on to pick its games and tags,
     * which queues it for sending; a reply returns its draft Uri to the caller.
     */
    public void onClickSend(View view) {
        if (isEmpty()) {
            ToastUtil.show(this, getString(R.string.hact1_empty_post));
            return;
        }
        Uri uri = saveDraft();
        // The upload marks the draft ready for its receiver once its media are on the server.
        DownloadManager.INSTANCE.startUpload(uri, hasTitle);
        if (hasTitle) {
            AppendPostTagActivity.pendingGames = games != null ? games
                    : editing != null ? editing.games : null;
            AppendPostTagActivity.pendingTags = tags != null ? tags
                    : editing != null && editing.tags != null ? new ArrayList<String>(editing.tags) : null;
            Intent intent = new Intent(this, AppendPostTagActivity.class);
            intent.setData(uri);
            intent.putExtra("edit", editing != null);
            intent.putExtra(getString(R.string.source_activity), toString());
            startActivityForResult(intent, getRequestCode(AppendPostTagActivity.class));
        } else {
            // An edited reply is sent as an update of its own id; a new one gets its post id
            // from the caller (PostActivity).
            if (editing != null) {
                ReplyReadyReceiver.modifyByUri.put(uri.toString(), true);
                ReplyReadyReceiver.contentByUri.put(uri.getPath(), editing.id);
            }
            setResult(Activity.RESULT_OK, new Intent().setData(uri));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // taken here too: a screen that finishes now gets no onResume, and what it leaves would
        // go to the next post
        takePending();
        if (requestCode == getRequestCode(AppendPostTagActivity.class) && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(draftFile.getAbsolutePath())));
            finish();
        }
    }

    @Override
    public String toString() {
        return getString(R.string.hact1_new_post_activity);
    }
}
