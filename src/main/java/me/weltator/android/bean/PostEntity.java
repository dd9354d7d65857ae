/*
 * Builds a forum post or reply from a DataMap. It reads the scalar fields, nested users, tags,
 * games and nested floor replies, then parses the JSON content string into PostSectionEntity
 * pieces. Order in the constructor matters: user is read before parseContent runs, so each section
 * gets the author nickname. The content flags containsText, containsImage and containsVideo are
 * set as a side effect of that parse. getSummaryText and getSummaryMedias derive lazily cached
 * views from the sections, and getEntityType uses the cached media list to pick a list row type.
 */
package me.weltator.android.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * 主题
 *
 * status不为0的回帖，均显示为灰色提示用语，类似
 * status=1： 回帖已被删除
 * status=2： 回帖正在审核中
 * status=3： 用户已被封掉
 * status=4： 回帖已被屏蔽
 * </pre>
 *
 */
public class PostEntity extends Entity {

    /**
     * <pre>
     * status不为0的回帖，均显示为灰色提示用语，类似
     * status=1： 回帖已被删除
     * status=2： 回帖正在审核中
     * status=3： 用户已被封掉
     * status=4： 回帖已被屏蔽
     * </pre>
     */
    public static int STATUS_NORMAL = 0;
    public static int STATUS_ARTICLE_DELETED = 1;
    public static int STATUS_ARTICLE_APPROVING = 2;
    public static int STATUS_USER_BLOCKED = 3;
    public static int STATUS_ARTICLE_BLOCKED = 4;

    public String parentId;// 父Post的ID, 空值代表该条属于根节点Post
    public String title;// 标题
    public String content;// 内容，Json格式
    public UserEntity user;

    public long createTime;
    public int votedCount;// 被支持数
    public boolean ivote;// 是否我支持
    public boolean idevote;// 是否我反对
    public int status;// 状态
    public Integer replyCount;// 回帖数量
    public int number;// 楼号
    public int floor;
    public String firstphoto;// 第一张大图

    public List<UserEntity> ats;// 所有@到的用户
    public List<UserEntity> votes;// 最近支持过的人
    public List<String> tags;// 话题标签
    public List<GameEntity> games;// 相关游戏

    /* Extra */
    public String summary;
    public List<PostSectionEntity> sections;// Json Content 解析生成
    List<PostSectionEntity> summaryMediaSections;// 摘要中可以显示的媒体 Section
    public List<PostEntity> tinyFloor;// 楼中楼
    public int level;// 楼中楼中的帖子为1


    public boolean containsText;
    public boolean containsImage;
    public boolean containsVideo;

    public PostEntity(DataMap map) {
        super(map);

        parentId = map.getString("parentId");
        title = map.getString("title");
        content = map.getString("content");
        createTime = map.getLong("createTime");
        votedCount = map.getInt("votedCount");
        ivote = map.getBoolean("ivote");
        idevote = map.getBoolean("idevote");
        status = map.getInt("status");
        replyCount = map.getInt("replyCount");
        number = map.getInt("number");
        firstphoto = map.getString("firstPhoto");
        // Read from the "floorNumber" key, not "floor"; stays 0 when that key is absent.
        floor = map.containsKey("floorNumber") ? map.getInt("floorNumber") : 0;

        // at
        if (map.containsKey("at")) {
            List<Map<String, Object>> list = map.getMapList("at");
            // Left null when the "at" key is absent, but an empty list when the key exists without
            // a list, so callers can tell the two cases apart.
            ats = new ArrayList<>();
            if (list != null) {
                for (Map<String, Object> m : list) {
                    ats.add(new UserEntity(new DataMap(m)));
                }
            }
        }

        // votes
        if (map.containsKey("votes")) {
            List<Map<String, Object>> list = map.getMapList("votes");
            // Same rule as ats: null without the key, empty when the key holds no list.
            votes = new ArrayList<>();
            if (list != null) {
                for (Map<String, Object> m : list) {
                    votes.add(new UserEntity(new DataMap(m)));
                }
            }
        }

        // user
        if (map.containsKey("user")) {
            // Must run before parseContent at the end of the constructor, because each parsed
            // section copies this user's nickname.
            user = new UserEntity(map.getSubMap("user"));
        }

        // tags
        List<Map<String, Object>> list = map.getMapList("tags");
        // Unlike ats and votes, tags is never null: it is an empty list when "tags" is missing,
        // and each entry keeps only its "name" value.
        tags = new ArrayList<String>(list != null ? list.size() : 0);
        if (list != null) {
            for (Map<String, Object> m : list) {
                tags.add(new DataMap(m).getString("name"));
            }
        }

        // games
        if (map.containsKey("games")) {
            List<Map<String, Object>> gameList = map.getMapList("games");
            // A "games" list takes priority over a single "game" map. With neither key, games
            // stays null; a "game" key holding no map yields an empty list.
            games = new ArrayList<GameEntity>(gameList != null ? gameList.size() : 0);
            if (gameList != null) {
                for (Map<String, Object> m : gameList) {
                    games.add(new GameEntity(new DataMap(m)));
                }
            }
        } else if (map.containsKey("game")) {
            Map<String, Object> game = map.getMap("game");
            games = new ArrayList<GameEntity>(1);
            if (game != null) {
                games.add(new GameEntity(new DataMap(game)));
            }
        }

        if (content != null) {
            // With no content, sections stays null, and the summary methods then build an empty
            // text and an empty media list.
            sections = parseContent(content);
        }

        // summary
        summary = map.getString("summary");

        // tiny floor
        if (map.containsKey("tinyFloor")) {
            // Each nested reply is parsed recursively by this same constructor. Only after that is
            // its level set to 1, so getEntityType reports it as a tiny-floor entry.
            list = map.getMapList("tinyFloor");
            tinyFloor = new ArrayList<>(list != null ? list.size() : 0);
            if (list != null) {
                for (Map<String, Object> ele : list) {
                    PostEntity post = new PostEntity(new DataMap(ele));
                    post.level = 1;
                    tinyFloor.add(post);
                }
            }
        }

    }

    /**
     * Expects an object with a "sections" array and keeps one entity per section whose text,
     * image_src or video_src is non-empty; empty sections are dropped. A raw string without a
     * "sections" key, or any exception (malformed JSON, a non-numeric field thrown from
     * PostSectionEntity), falls through to the plain-text path below. Flags set before an
     * exception stay set. The result is always a non-empty list.
     */
    List<PostSectionEntity> parseContent(String raw) {
        List<PostSectionEntity> ret;

        try {
            JSONObject obj = new JSONObject(raw);

            if (obj.has("sections")) {
                JSONArray array = obj.getJSONArray("sections");

                ArrayList<String> images = new ArrayList<String>();
                ret = new ArrayList<PostSectionEntity>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject section = array.getJSONObject(i);

                    if (!containsText && section.has("text") && section.getString("text").length() > 0) {
                        containsText = true;
                    }

                    // Unlike the text and video checks, this one has no "already set" guard, so
                    // every image URL is collected in order.
                    if (section.has("image_src") && section.getString("image_src").length() > 0) {
                        containsImage = true;
                        images.add(section.getString("image_src"));
                    }

                    if (!containsVideo && section.has("video_src") && section.getString("video_src").length() > 0) {
                        containsVideo = true;
                    }

                    if ((section.has("text") && section.getString("text").length() > 0)
                            || (section.has("image_src") && section.getString("image_src").length() > 0)
                            || (section.has("video_src") && section.getString("video_src").length() > 0)) {
                        PostSectionEntity entity = new PostSectionEntity(section);
                        entity.postAuthor = user != null ? user.nickName : null;
                        entity.postId = id;
                        entity.postDate = createTime;
                        ret.add(entity);
                    }
                }

                // Every kept section receives the same images list holding all image URLs of the
                // post. Example: sections [text, image a, image b] give three entities, each with
                // images [a, b]. Without any image, the loop exits on its first pass and images
                // stays unset.
                for (PostSectionEntity section : ret) {
                    if (containsImage) {
                        section.images = images;
                    } else {
                        break;
                    }
                }

                return ret;
            }
        } catch (Exception ignored) {
        }

        // 非 Json 内容作为一段纯文本
        ret = new ArrayList<PostSectionEntity>(1);

        // The whole raw string becomes a single text section, carrying the same author, id and
        // date as JSON sections.
        PostSectionEntity section = new PostSectionEntity();
        section.text = raw;
        section.postAuthor = user != null ? user.nickName : null;
        section.postId = id;
        section.postDate = createTime;
        ret.add(section);

        return ret;
    }

    public String getSummaryText(int limit) {
        return getSummaryText(limit, '\n');
    }

    /**
     * Built once and cached in summary, so later calls return the first result whatever limit or
     * separator they pass; a "summary" value from the map skips building entirely. Section texts
     * are appended with the separator while the length is under limit. The text that crosses the
     * limit is cut and gets "...". Example with limit 10 and texts "hello", "world!!": "hello\n"
     * is length 6, then 6+7 is not under 10, so "worl..." is appended and trim gives
     * "hello\nworl...". Separators count toward the limit.
     */
    public String getSummaryText(int limit, char separator) {
        if (summary == null) {
            // default value
            summary = "";
            if (sections != null) {
                for (PostSectionEntity s : sections) {
                    String text = s.text;
                    if (text != null) {
                        if (summary.length() < limit) {
                            if (summary.length() + text.length() < limit) {
                                summary += text;
                            } else {
                                summary += text.substring(0, limit - summary.length()) + "...";
                            }
                            summary = summary + separator;
                        } else if (!summary.endsWith("...")
                                   && text.length() > 0) {
                            summary += "...";
                        }
                    }
                }
            }
        }

        return summary.trim();
    }

    /**
     * Keeps sections that carry an image or video URL, in order, up to limit. The list is cached
     * on the first call, so limits passed later are ignored; getEntityType always asks for 3.
     */
    public List<PostSectionEntity> getSummaryMedias(int limit) {
        if (summaryMediaSections == null) {
            summaryMediaSections = new ArrayList<>();
            if (sections != null) {
                for (PostSectionEntity section : sections) {
                    if (summaryMediaSections.size() < limit &&
                        (section.image != null
                         || section.video != null)) {
                        summaryMediaSections.add(section);
                    }
                }
            }
        }

        return summaryMediaSections;
    }

    public String getImage() {
        return firstphoto;
    }

    @Override
    public int getEntityType() {
        // Tiny-floor entries (level 1) win first. Otherwise a null title marks a reply and a
        // non-null title a post, and the summary media count 0 to 3 picks the plain or IMG1..IMG3
        // variant. Example: a titled post with two images gives ENTITY_TYPE_POST_IMG2. 7 is
        // returned only when the cached media list holds more than three items.
        return (level == 1) ? ENTITY_TYPE_POST_TINY :
                (title == null ?
                        (getSummaryMedias(3).size() == 0 ? ENTITY_TYPE_REPLY :
                                (getSummaryMedias(3).size() == 1 ? ENTITY_TYPE_REPLY_IMG1 :
                                        (getSummaryMedias(3).size() == 2 ? ENTITY_TYPE_REPLY_IMG2 :
                                                (getSummaryMedias(3).size() == 3 ? ENTITY_TYPE_REPLY_IMG3 :
                                                        7))))
                        : (getSummaryMedias(3).size() == 0 ? ENTITY_TYPE_POST :
                        (getSummaryMedias(3).size() == 1 ? ENTITY_TYPE_POST_IMG1 :
                                (getSummaryMedias(3).size() == 2 ? ENTITY_TYPE_POST_IMG2 :
                                        (getSummaryMedias(3).size() == 3 ? ENTITY_TYPE_POST_IMG3 :
                                                7)))));
    }

    /**
     * A root post has no parentId; a reply carries its parent's ID.
     */
    public boolean isPost() {
        return parentId == null;
    }

}
