/*
 * Holds one notification read from a DataMap: its prompt text and image, the quoted origin, the
 * sponsoring user, its read state and display flags.
 */
package me.weltator.android.bean;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class NotificationEntity extends Entity {

    /**
     * These four type constants are not used by this class; gotoType is kept as the raw string
     * from the map.
     */
    public static final int TYPE_REPLY = 0;
    public static final int TYPE_ADMIN = 1;
    public static final int TYPE_FOLLOW = 2;
    public static final int TYPE_VOTE = 3; // 赞

    public String gotoType;
    public String promptText;
    public String promptImage;
    public String originText;  // origin of notification
    public String originImage;  // origin of notification
    public String sponsorAvatar; // sponsor icon url
    public String sponsorId;
    public String sponsorName; // sponsor name
    public String userId;
    public boolean isRead;
    public boolean isShowReplyIcon;
    public boolean isRoundQuoteImage; // image round corner
    public String skipId;

    public long createTime;

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_NOTIFICATION;
    }

    public NotificationEntity(DataMap map) {
        super(map);


        // Several map keys differ from field names: "text" and "textImage" fill the prompt,
        // "quoteText" and "quoteImage" fill the origin, and "objectId" becomes skipId.
        this.gotoType = map.getString("gotoType");
        this.promptText = map.getString("text");
        this.promptImage = map.getString("textImage");
        this.originImage = map.getString("quoteImage");
        this.originText = map.getString("quoteText");
        this.sponsorAvatar = map.getString("sponsorAvatar");
        this.sponsorName = map.getString("sponsorName");
        this.sponsorId = map.getString("sponsorId");
        this.userId = map.getString("userId");
        // The three flags come from the "read", "showReplyIcon" and "roundQuoteImage" keys.
        this.isRead = map.getBoolean("read");
        this.isShowReplyIcon = map.getBoolean("showReplyIcon");
        this.isRoundQuoteImage = map.getBoolean("roundQuoteImage");
        this.skipId = map.getString("objectId");

        this.createTime = map.getLong("createTime");
    }
}
