/*
 * Shared Guava splitters on space or slash; "/a//b/" yields a and b.
 */
package me.weltator.android.util;

import com.google.common.base.Splitter;

public class Splitters {

    public static Splitter spaceSplitter = Splitter.on(" ").omitEmptyStrings().trimResults();

    public static Splitter slashSplitter = Splitter.on("/").omitEmptyStrings().trimResults();

}
