/*
 * Holds one vote feed item: the voted post, the voting user, a time and, when present, the
 * followed users who also voted, all from a DataMap. Its entity type depends on how many summary
 * media the post gives.
 */
package me.weltator.android.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

public class FeedVoteEntity extends Entity {

    /**
     * 帖子
     */
    public PostEntity post;

    /**
     * 投票的用户
     */
    public UserEntity user;

    /**
     * 投票时间
     */
    public long createTime;

    /**
     * 我关注的投票用户列表
     */
    public List<UserEntity> iFollowVotes;

    public FeedVoteEntity(DataMap map) {
        super(map);

        this.post = new PostEntity(map.getSubMap("post"));
        this.user = new UserEntity(map.getSubMap("user"));
        this.createTime = map.getLong("createTime");
        // iFollowVotes stays null without a "followVotes" key and is empty when the key holds no
        // list.
        if (map.containsKey("followVotes")) {
            List<Map<String, Object>> iFollowVotesMap = map.getMapList("followVotes");
            iFollowVotes = new ArrayList<>();
            if (iFollowVotesMap != null)
                for (Map<String, Object> atMap : iFollowVotesMap) {
                    iFollowVotes.add(new UserEntity(new DataMap(atMap)));
                }
        }
    }

    /**
     * getSummaryMedias(3) is called again for each comparison; sizes 0 to 3 pick VOTE, VOTE_IMG1,
     * VOTE_IMG2 or VOTE_IMG3, so a post with two media gets ENTITY_TYPE_VOTE_IMG2, and any other
     * size returns 0.
     */
    @Override
    public int getEntityType() {
        // the type depends on how many summary images the post has
        if (post.getSummaryMedias(3).size() == 0) {
            return ENTITY_TYPE_VOTE;
        } else if (post.getSummaryMedias(3).size() == 1) {
            return ENTITY_TYPE_VOTE_IMG1;
        } else if (post.getSummaryMedias(3).size() == 2) {
            return ENTITY_TYPE_VOTE_IMG2;
        } else if (post.getSummaryMedias(3).size() == 3) {
            return ENTITY_TYPE_VOTE_IMG3;
        } else {
            return 0;
        }
    }
}
