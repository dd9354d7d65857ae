package me.weltator.android.util;

public class Splitters {

    /**
     * Built once when the class loads and shared. One splits on spaces, the other on slashes.
     */
    public static com.b.a.a.r spaceSplitter = com.b.a.a.r.a(" ").b().a();

    public static com.b.a.a.r slashSplitter = com.b.a.a.r.a("/").b().a();

}
