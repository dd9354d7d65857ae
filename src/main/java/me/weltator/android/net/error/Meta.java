/*
 * Immutable pair of a numeric code and a description; NOT_FOUND is a shared instance with code
 * -9999, the same code MetaMapper uses when a map lacks "code".
 */
package me.weltator.android.net.error;

public class Meta {
    public static final Meta NOT_FOUND =  new Meta(-9999, "meta not found");

    @Override
    public String toString() {
        return "Meta [code=" + code + ", desc=" + desc + "]";
    }
    private int code;
    private String desc;
    
    public Meta(int code, String desc) {
        super();
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
