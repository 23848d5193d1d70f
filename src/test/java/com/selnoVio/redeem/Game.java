package com.selnoVio.redeem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.vimedia.core.kinetic.api.CoreManager;

import org.robolectric.Robolectric;

import java.time.Duration;

/** The game's part: its Activity handed to CoreManager, with the values that its own manifest gives. */
class Game {
    /**
     * The values go into Robolectric's package info before setContext, so anything reading the
     * manifest through CoreManager's context sees them. Only lsn varies per test.
     */
    static Activity start(String lsn) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = "2.1.0";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("appid", "A300");
        info.applicationInfo.metaData.putString("prjid", "P17");
        info.applicationInfo.metaData.putString("lsn", lsn);
        info.applicationInfo.metaData.putString("channel", "cmcc");
        CoreManager.getInstance().setContext(activity);
        return activity;
    }

    /** Waits (5 s at most) for OkHttp's answer to reach the main looper, then runs the looper's clock on. */
    static void answer(int seconds) throws InterruptedException {
        // 250 waits of 20 ms make the 5 s. A zero next task time means the HTTP answer, arriving
        // on another thread, has posted nothing yet.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(20);
        }
        // This runs tasks due within the given seconds, such as delayed retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
