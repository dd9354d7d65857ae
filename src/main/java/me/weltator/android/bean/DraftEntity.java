/*
 * Describes a saved post draft from its content URI: the title is read out of the JSON content
 * that NewPostActivity.readPostContent returns, and the time comes from the caller.
 */
package me.weltator.android.bean;

import android.net.Uri;

import me.weltator.android.activity.NewPostActivity;
import me.weltator.android.framework.Entity;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftEntity extends Entity {

    public String title;

    public Uri fileUri;

    public long time;

    public DraftEntity(String uri, long modifiedTime) {
        super(null);
        fileUri = Uri.parse(uri);

        String json = NewPostActivity.readPostContent(Uri.parse(uri));
        // Malformed content prints the JSONException and leaves title null, as does content with
        // no "title" key; the entity is still built.
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.time = modifiedTime;
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_DRAFT;
    }
}
