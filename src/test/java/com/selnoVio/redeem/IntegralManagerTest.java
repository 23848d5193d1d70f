/*
 * Robolectric tests of IntegralManager against local HTTP servers. The servers are the coupon
 * server fed from the data file, a slow server that gives a fixed body, or a socket that never
 * answers. The host goes in through the integral.host system property, set just before each
 * IntegralManager is built and cleared after each test. Results come back through an
 * IntegralInterface that records query results, report results and how often the game was asked
 * for data. Game.answer waits for a callback to reach the main looper and then advances its clock,
 * which is how the tests step through retries.
 */
package com.selnoVio.redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.vimedia.core.common.utils.Base64Util;

import coupon.CouponServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntegralManagerTest {
    /**
     * The decoded list expected for lsn L10086, which must match that entry in the data file
     * exactly.
     */
    static final String LIST = "[{\"couponId\":\"C1001\",\"name\":\"10元话费券\",\"points\":1000},"
            + "{\"couponId\":\"C1002\",\"name\":\"游戏礼包\",\"points\":500}]";
    final List<String> queries = new ArrayList<>();
    final List<String> reports = new ArrayList<>();
    /**
     * Counts how often the manager calls back into the game through getIntegralData().
     */
    int gameAsked;
    CouponServer server;
    HttpServer other;
    Activity game;
    IntegralManager manager;

    /** The game as it embeds the module, against a coupon server stand-in with the given sign key. */
    void embed(String lsn, String key) throws IOException {
        // Port 0 lets the system pick a free port, and server.port() reads it back.
        server = new CouponServer(0, Paths.get("stubs/server/coupons.properties"), key);
        game = Game.start(lsn);
        manager = managerAt("http://127.0.0.1:" + server.port());
    }

    IntegralManager managerAt(String host) {
        // Set before the IntegralManager is constructed, so the new manager is aimed at this
        // server.
        System.setProperty("integral.host", host);
        IntegralManager manager = new IntegralManager();
        manager.setOnIntegralInterface(new IntegralManager.IntegralInterface() {
            public void queryResult(String data) {
                queries.add(data);
            }

            public void reportResult(String result) {
                reports.add(result);
            }

            public void getIntegralData() {
                gameAsked++;
            }
        });
        return manager;
    }

    /** Another server, answering every call with the given body after a while. */
    IntegralManager managerServedBy(String body) throws IOException {
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            try {
                // The 300 ms delay keeps the calls in flight long enough for the query and the
                // report to overlap.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        other.start();
        return managerAt("http://127.0.0.1:" + other.getAddress().getPort());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (other != null) {
            other.stop(0);
        }
        // Cleared so that one test's host does not leak into the next test.
        System.clearProperty("integral.host");
    }

    @Test
    public void openIntegralActivityLoadsThePortalWithTheAppsValues() throws IOException {
        embed("L10086", "YOUR_SIGN_KEY");
        manager.openIntegralActivity();
        Intent started = shadowOf(game).getNextStartedActivity();
        IntegralActivity page = Robolectric.buildActivity(IntegralActivity.class, started).setup().get();

        String url = shadowOf((WebView) page.findViewById(R.id.dialog_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://portal.example/jfdh/index.html?v="));
        // The v parameter is Base64 of JSON built from the values Game.start set: prjid as pid,
        // versionName as appVer and channel as cha.
        assertEquals("{\"appid\":\"A300\",\"pid\":\"P17\",\"lsn\":\"L10086\",\"appVer\":\"2.1.0\",\"cha\":\"cmcc\"}",
                Base64Util.decode(url.substring(url.indexOf("v=") + 2)));
        assertEquals("移动积分兑换", ((TextView) page.findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void foundCouponsReachTheGameDecoded() throws Exception {
        embed("L10086", "YOUR_SIGN_KEY");
        manager.getIntegralData();
        Game.answer(0);
        // The server sends the list Base64-encoded in data, and the game receives it decoded.
        assertEquals(List.of(LIST), queries);
    }

    @Test
    public void noCouponGivesAnEmptyResult() throws Exception {
        // L0 has no entry in the data file, so the server answers ret 0002 and the game gets an
        // empty string.
        embed("L0", "YOUR_SIGN_KEY");
        manager.getIntegralData();
        Game.answer(0);
        assertEquals(List.of(""), queries);
    }

    @Test
    public void serverDownIsRetriedThreeTimesThenEmpty() throws Exception {
        embed("L10086", "YOUR_SIGN_KEY");
        server.stop();
        manager.getIntegralData();
        // The first call plus three retries make four failures, so after three steps of
        // Game.answer(10) nothing has reached the game yet.
        for (int retry = 1; retry <= 3; retry++) {
            Game.answer(10);
        }
        assertTrue(queries.isEmpty());
        Game.answer(10);
        assertEquals(List.of(""), queries);
    }

    @Test
    public void unreadableAnswerIsRetriedThreeTimesThenEmpty() throws Exception {
        Game.start("L10086");
        // "busy" is not JSON, and the test expects it to be retried just like an unreachable
        // server.
        manager = managerServedBy("busy");
        manager.getIntegralData();
        // Four steps cover the first attempt and its three retries, after which the empty result
        // arrives.
        for (int retry = 1; retry <= 4; retry++) {
            Game.answer(10);
        }
        assertEquals(List.of(""), queries);
    }

    @Test
    public void acceptedReportReachesTheGame() throws Exception {
        embed("L10086", "YOUR_SIGN_KEY");
        manager.reportIntegral("[{\"orderId\":\"O1\",\"couponId\":\"C1001\"}]");
        Game.answer(0);
        assertEquals(List.of("{\"ret\":\"0000\",\"msg\":\"ok\"}"), reports);
    }

    @Test
    public void refusedReportIsRetriedThreeTimesThenTheRefusal() throws Exception {
        // The server checks signs with ANOTHER_KEY, so it refuses the manager's report with ret
        // 0003 on every attempt.
        embed("L10086", "ANOTHER_KEY");
        manager.reportIntegral("[{\"orderId\":\"O1\",\"couponId\":\"C1001\"}]");
        for (int retry = 1; retry <= 3; retry++) {
            Game.answer(10);
        }
        assertTrue(reports.isEmpty());
        Game.answer(10);
        // Once the retries are used up, the last refusal body reaches the game unchanged.
        assertEquals(List.of("{\"ret\":\"0003\",\"msg\":\"bad sign or data\"}"), reports);
    }

    @Test
    public void queryAndReportAtOnceBothAnswer() throws Exception {
        Game.start("L10086");
        manager = managerServedBy("{\"ret\":\"0000\",\"msg\":\"ok\"}");
        manager.getIntegralData();
        manager.reportIntegral("[{\"orderId\":\"O1\",\"couponId\":\"C1001\"}]");
        // Waits up to 5 s, running the looper each round, until both answers have been posted and
        // delivered.
        for (int i = 0; i < 250 && (queries.isEmpty() || reports.isEmpty()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The same body counts as accepted for the report but gives an empty coupon list for the
        // query.
        assertEquals(List.of(""), queries);
        assertEquals(List.of("{\"ret\":\"0000\",\"msg\":\"ok\"}"), reports);
    }

    @Test
    public void emptyReportGivesTheEmptyMessage() throws Exception {
        embed("L10086", "YOUR_SIGN_KEY");
        manager.reportIntegral("");
        // No server answer is awaited here; only the looper runs, so the empty-JSON message must
        // come from the manager itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("{\"ret\":\"0001\",\"msg\":\"json数据为空\"}"), reports);
    }

    @Test
    public void queryCouponAsksTheGameOnceAfterThePageOpened() throws IOException {
        embed("L10086", "YOUR_SIGN_KEY");
        // Before the page opens, the game is not asked; after it opens, repeated calls ask only
        // once.
        manager.queryCoupon();
        assertEquals(0, gameAsked);
        manager.openIntegralActivity();
        manager.queryCoupon();
        manager.queryCoupon();
        assertEquals(1, gameAsked);
    }

    @Test
    public void cancelStopsTheCallInFlightAndPendingRetries() throws Exception {
        Game.start("L10086");
        // The socket's backlog accepts the connection but nothing ever reads or replies, so the
        // call hangs until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            manager = managerAt("http://127.0.0.1:" + silent.getLocalPort());
            manager.getIntegralData();
            manager.cancel();
            Game.answer(0);
            Thread.sleep(500); // the cancelled call fails
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // After cancel() and a minute of looper time, no call may be left in flight.
            assertNull(manager.mCall);
        }
        // The socket is closed by now, so this connection is refused straight away.
        manager.getIntegralData();
        Game.answer(0); // the refused connection schedules a retry
        // cancel() must also drop the retry already scheduled on the looper, which the minute of
        // clock would otherwise fire.
        manager.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(manager.mCall);
    }
}
