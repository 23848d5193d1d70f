/*
 * Robolectric tests of the portal screen. Each test builds the Activity from the intent that
 * openIntegralActivity() starts in the game. It then calls the WebView's clients, download
 * listener and views directly to check loading, link routing, JavaScript alerts, file choosing,
 * downloads and closing. The fields hold the page and its WebView shadow from the latest open(),
 * so a test that calls open() twice checks only the second page.
 */
package com.selnoVio.redeem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IntegralActivityTest {
    /**
     * Replaced on every open(), so it is only meaningful after open() has run.
     */
    IntegralActivity page;
    ShadowWebView web;

    /** The page as openIntegralActivity() starts it from the game. */
    void open() {
        Activity game = Game.start("L10086");
        new IntegralManager().openIntegralActivity();
        // getNextStartedActivity takes the intent off the game's queue, so each open() builds the
        // page from the intent it has just started.
        page = Robolectric.buildActivity(IntegralActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        web = shadowOf((WebView) page.findViewById(R.id.dialog_webview));
    }

    @Test
    public void loadingIsHiddenWhenThePageFinishesOrFailsAndAnSslErrorCancels() {
        open();
        View loading = page.findViewById(R.id.dialog_loading);
        WebViewClient client = web.getWebViewClient();
        assertEquals("loading...", ((TextView) page.findViewById(R.id.loading_text_id)).getText().toString());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The view argument is null, so this passes only if the handler hides the loading view
        // without touching that argument.
        client.onPageFinished(null, web.getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());

        // A fresh page is needed because the first page's loading view is already hidden.
        open();
        loading = page.findViewById(R.id.dialog_loading);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the code for a host name that cannot be resolved.
        web.getWebViewClient().onReceivedError(null, -2, "net::ERR_NAME_NOT_RESOLVED", web.getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());

        // A one-element array lets the anonymous handler set a flag that the test reads back
        // afterwards.
        boolean[] cancelled = {false};
        web.getWebViewClient().onReceivedSslError(null, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        // The page must refuse to go on after a certificate error, which it shows by calling
        // cancel() on the handler.
        assertTrue(cancelled[0]);
    }

    @Test
    public void noAddressToastsAndCloses() {
        Game.start("L10086");
        // An empty Intent carries no address, and the screen answers that with a toast and
        // finish().
        page = Robolectric.buildActivity(IntegralActivity.class, new Intent()).setup().get();
        // The trailing space is part of the expected text and must match exactly.
        assertEquals("the URL doesn't exist ", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void webLinksStayInThePageOtherSchemesGoToTheSystem() {
        open();
        WebView view = page.findViewById(R.id.dialog_webview);
        // false means the WebView keeps the http(s) link, and the test also expects it to be
        // loaded into the same view.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://portal.example/jfdh/detail.html"));
        assertEquals("https://portal.example/jfdh/detail.html", web.getLastLoadedUrl());

        // true means the client took the link, here by starting an ACTION_VIEW intent for the tel:
        // URI.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:10086"), started.getData());
    }

    @Test
    public void javaScriptAlertIsANativeDialog() {
        open();
        boolean[] confirmed = {false};
        WebView view = page.findViewById(R.id.dialog_webview);
        web.getWebChromeClient().onJsAlert(view, web.getLastLoadedUrl(), "兑换成功", new JsResult(result -> confirmed[0] = true));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Tips", shadowOf(dialog).getTitle().toString());
        assertEquals("兑换成功", shadowOf(dialog).getMessage().toString());
        assertEquals("confirm", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The result is already confirmed without any button press, so the page's script does not
        // wait for the dialog.
        assertTrue(confirmed[0]);
    }

    @Test
    public void fileInputChoosesAnImageAndHandsItToThePage() {
        open();
        Uri[][] received = {null};
        Uri image = Uri.parse("content://media/external/images/media/7");
        // With a null WebView and null params, the test expects the chooser to ask for images.
        web.getWebChromeClient().onShowFileChooser(null, uris -> received[0] = uris, null);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // receiveResult sends the chooser's result back to the page's onActivityResult, just as if
        // the user had picked the image.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, received[0]);

        web.getWebChromeClient().onShowFileChooser(null, uris -> received[0] = uris, null);
        // A cancelled pick must hand null to the callback rather than leave it waiting.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void downloadIsConfirmedThenHandedToTheDownloader() {
        open();
        DownloadManager downloads = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        web.getDownloadListener().onDownloadStart("https://portal.example/game.apk", "", "", "application/vnd.android.package-archive", 1024);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Confirm the download?", shadowOf(dialog).getMessage().toString());
        // The negative button must enqueue nothing, and idle() runs any posted work before the
        // count is taken.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(downloads).getRequestCount());

        web.getDownloadListener().onDownloadStart("https://portal.example/game.apk", "", "", "application/vnd.android.package-archive", 1024);
        // Back dismisses the dialog, and the later count of exactly 1 shows that this path
        // enqueued nothing either.
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        web.getDownloadListener().onDownloadStart("https://portal.example/game.apk", "", "", "application/vnd.android.package-archive", 1024);
        // Each download start shows a new dialog, even after the earlier ones were dismissed.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The one enqueued request must point at the URL the WebView offered.
        assertEquals(Uri.parse("https://portal.example/game.apk"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void backKeyAndCloseButtonFinishTheScreen() {
        open();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        open();
        page.findViewById(R.id.dialog_close).performClick();
        assertTrue(page.isFinishing());
    }
}
