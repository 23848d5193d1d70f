/*
 * Runs the whole flow once and prints each step. It starts the coupon server from the data file
 * and opens the portal page from the game. It then queries coupons and sends one signed report.
 */
package com.selnoVio.redeem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import coupon.CouponServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * The start: the game's part, with Robolectric as the Android host and the coupon server stand-in.
 * Run: mvn -q test -Dtest=RedeemExample
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemExample {
    @Test
    public void redeem() throws Exception {
        CouponServer server = new CouponServer(0, Paths.get("stubs/server/coupons.properties"), "YOUR_SIGN_KEY");
        // Set before the IntegralManager is built, so the manager talks to the local coupon
        // server.
        System.setProperty("integral.host", "http://127.0.0.1:" + server.port());
        Activity game = Game.start("L10086");
        IntegralManager manager = new IntegralManager();
        manager.setOnIntegralInterface(new IntegralManager.IntegralInterface() {
            public void queryResult(String data) {
                System.out.println("coupons: " + data);
            }

            public void reportResult(String result) {
                System.out.println("report: " + result);
            }

            public void getIntegralData() {
                // The game answers the manager's request for data by starting the query itself.
                manager.getIntegralData();
            }
        });

        manager.openIntegralActivity();
        IntegralActivity page = Robolectric.buildActivity(IntegralActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        System.out.println("page: " + shadowOf((WebView) page.findViewById(R.id.dialog_webview)).getLastLoadedUrl());
        System.out.println("title: " + ((TextView) page.findViewById(R.id.dialog_title)).getText());

        // Only reaches the game's getIntegralData() because the page was opened first, as
        // IntegralManagerTest checks.
        manager.queryCoupon();
        Game.answer(0);
        manager.reportIntegral("[{\"orderId\":\"O1\",\"couponId\":\"C1001\"}]");
        Game.answer(0);
        // Stopped last, after both answers have been delivered through Game.answer.
        server.stop();
    }
}
