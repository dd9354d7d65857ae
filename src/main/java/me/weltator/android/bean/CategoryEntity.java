/*
 * Holds one category, genre or similar label, built from a DataMap or from plain values, and
 * converts lists of them to and from JSON strings. Only gameCount and name travel through JSON, so
 * photo and weight are lost in a round trip.
 */
package me.weltator.android.bean;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.framework.Entity;
import me.weltator.android.framework.DataMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryEntity extends Entity {

    /**
     * 游戏数量
     */
    public int gameCount;

    /**
     * 分类名称
     */
    public String name;

    /**
     * 图片（流派）
     */
    public String photo;

    /**
     * 权值
     */
    public float weight;

    public CategoryEntity(DataMap map) {
        super(map);

        this.gameCount = map.getInt("gameCount");
        this.name = map.getString("name");
        this.photo = map.getString("photo");
        // When "weight" is absent the field gets Float.MIN_VALUE, the smallest positive float, not
        // a negative sentinel.
        if (map.containsKey("weight")) {
            this.weight = map.getFloat("weight");
        } else {
            this.weight = Float.MIN_VALUE;
        }
    }

    public CategoryEntity(int gameCount, String name) {
        super(null);
        this.gameCount = gameCount;
        this.name = name;
    }

    public CategoryEntity(String photo) {
        super(null);
        this.photo = photo;
    }

    @Override
    public int getEntityType() {
        return ENTITY_TYPE_CATEGORY;
    }

    /**
     * Writes only gameCount and name; for gameCount 3 and name "RPG" the result is a JSON object
     * with "gameCount" 3 and "name" "RPG". A JSONException is printed and whatever was put so far
     * is returned.
     */
    public String asJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("gameCount", gameCount);
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns null, after printing the exception, when the text is not valid JSON or lacks either
     * key.
     */
    public static CategoryEntity fromJSON(String json) {
        CategoryEntity entity = null;
        try {
            JSONObject object = new JSONObject(json);
            int gameCount = object.getInt("gameCount");
            String name = object.getString("name");
            entity = new CategoryEntity(gameCount, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public static ArrayList<String> asJSONList(List<CategoryEntity> entities) {
        ArrayList<String> ret = new ArrayList<>(entities.size());
        for (CategoryEntity entity : entities) {
            ret.add(entity.asJSON());
        }
        return ret;
    }

    /**
     * Keeps list order and size, so an entry that fails to parse appears as null at its position.
     */
    public static ArrayList<CategoryEntity> fromJSONList(List<String> jsonList) {
        ArrayList<CategoryEntity> ret = new ArrayList<>(jsonList.size());
        for (String json : jsonList) {
            ret.add(CategoryEntity.fromJSON(json));
        }
        return ret;
    }
}
