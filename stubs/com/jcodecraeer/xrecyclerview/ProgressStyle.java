// Stand-in for the XRecyclerView library (not on Maven Central): its spinner styles; this stand-in always shows the system one.
package com.jcodecraeer.xrecyclerview;

public class ProgressStyle {
    public static final int SysProgress = -1;
}
