// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService): analytics calls that do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void onEvent(Context context, String event_id, String label, int acc) {
    }

    public static void onPageStart(Context context, String page_name) {
    }

    public static void onPageEnd(Context context, String page_name) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
