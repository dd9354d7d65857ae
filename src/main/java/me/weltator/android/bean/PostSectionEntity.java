/*
 * Holds one piece of a post's content: text, an image or a video, with media size, text style and
 * game name. It also carries the owning post's id, author and date, which PostEntity fills in
 * after construction. It can be built empty, from a JSON section object, or from a DataMap.
 */
package me.weltator.android.bean;

import java.util.ArrayList;

import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSectionEntity extends Entity {

    public String text;
    public String image;
    public String video;
    public int mediaWidth;
    public int mediaHeight;
    public String gameName;
    /**
     * PostEntity sets this to the list of every image URL in the whole post, one list shared by
     * all sections of that post.
     */
    public ArrayList<String> images;
    public String videoPreview;
    public int videoStatus;
    public int textStyle;
    public String postId;
    public String postAuthor;
    public long postDate;

    public static final int VIDEO_STATUS_UNKNOW = 0;
    public static final int VIDEO_STATUS_PROCESSING = 1;
    public static final int VIDEO_STATUS_OK = 2;
    public static final int VIDEO_STATUS_FAILED = 3;
    public static final int VIDEO_STATUS_DELETED = 4;

    public PostSectionEntity() {
        super(null);

        // The id is this object's own toString() text, since a section carries no id of its own in
        // the data.
        id = this.toString();
    }

    /**
     * Only keys present in the JSON are copied; the rest keep their defaults. A non-numeric
     * text_style, media_width or media_height makes getInt throw JSONException.
     * PostEntity.parseContent catches that and falls back to plain text.
     */
    public PostSectionEntity(JSONObject section) throws JSONException {
        super(null);

        id = this.toString();
        if (section.has("text")) {
            text = section.getString("text");
        }

        if (section.has("image_src")) {
            image = section.getString("image_src");
        }

        if (section.has("video_src")) {
            video = section.getString("video_src");
        }

        if (section.has("video_thumbnail_src")) {
            videoPreview = section.getString("video_thumbnail_src");
        }

        if (section.has("text_style")) {
            textStyle = section.getInt("text_style");
        }

        if (section.has("media_width")) {
            mediaWidth = section.getInt("media_width");
        }

        if (section.has("media_height")) {
            mediaHeight = section.getInt("media_height");
        }

        if (section.has("game_name")) {
            gameName = section.getString("game_name");
        }
    }

    /**
     * Unlike the other two constructors, this one does not assign id, and it reads every key
     * through the DataMap getters whether or not the key exists.
     */
    public PostSectionEntity(DataMap map) {
        super(null);

        this.text = map.getString("text");
        this.image = map.getString("image_src");
        this.video = map.getString("video_src");
        this.videoPreview = map.getString("video_thumbnail_src");
        this.textStyle = map.getInt("text_style");
        this.mediaWidth = map.getInt("media_width");
        this.mediaHeight = map.getInt("media_height");
        this.gameName = map.getString("game_name");
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_POST_SECTION;
    }
}
