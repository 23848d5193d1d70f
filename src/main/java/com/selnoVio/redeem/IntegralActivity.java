/*
 * Hosts a full-screen web page in a WebView. The page address and title come from the launching
 * intent. The activity closes straight away when no address is given. Links with other schemes go
 * to other apps through ACTION_VIEW. Page file inputs go through the system image picker, and the
 * picked file comes back to the page in onActivityResult. Downloads the page starts need user
 * confirmation before ApkDownloader fetches them, and dialog text is Chinese or English depending
 * on the device language.
 */
package com.selnoVio.redeem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.vimedia.core.common.download.ApkDownloader;
import com.vimedia.core.kinetic.web.Defender;

public class IntegralActivity extends Activity {
    /**
     * Marks the picker result so onActivityResult only hands back results that come from
     * openFileChooseProcess.
     */
    private static final int CHOOSE_REQUEST_CODE = 0x00009001;
    static final String TAG = "IntegralActivity";
    private WebView mWebView;
    /**
     * Pending WebView file-input callback, set by onShowFileChooser and cleared once a result or
     * cancellation is delivered, so each callback gets at most one answer.
     */
    private ValueCallback<Uri[]> uploadFiles;

    /**
     * Loading overlay, hidden by the WebViewClient when a page finishes or fails.
     */
    View mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String package_name = this.getPackageName();
       setContentView(R.layout.layout_web);
        mProgressBar = findViewById(R.id.dialog_loading);
        TextView loadingText = findViewById(R.id.loading_text_id);
        // The layout's loading text is replaced only for non-Chinese locales, so a Chinese device
        // keeps the layout's own text.
        if(loadingText != null) {
            if(!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                loadingText.setText("loading...");
            }
        }

        mWebView = findViewById(R.id.dialog_webview);


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // File URLs may load, but cross-file and cross-origin access from them stays off.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls( false );
        // Safe Browsing can only be switched on through this setting from API 26 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled( true );
        }

        Intent intent = this.getIntent();
        String url = intent.getStringExtra("linkUrl");
        String title = intent.getStringExtra("title");
        // With no linkUrl extra there is nothing to show, so the user gets a localized toast and
        // the activity finishes.
        if (url != null) {
            mWebView.loadUrl(url);
        } else {
            if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                Toast.makeText(this, "地址不存在", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "the URL doesn't exist ", Toast.LENGTH_SHORT).show();
            }
            finish();
        }

        mWebView.setWebViewClient(new HelloWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setDownloadListener(new HellowDownLoadListener());
        if (title != null) {
            // The title view is looked up by resource name in the app's own package rather than
            // through a generated id.
            TextView t = findViewById(getResources().getIdentifier("dialog_title", "id", package_name));
            t.setText(title);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and routed to onBackPressed, so it closes the activity instead of
        // stepping back through the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    //定义一个私有类HelloWebViewClient，继承WebViewClient
    private class HelloWebViewClient extends WebViewClient {
        /**
         * Error flag for the current navigation: 1 after onReceivedError, reset to 0 when a new
         * URL is taken over.
         */
        private int isOnError = 0;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops any page whose certificate fails, rather than
            // proceeding.
            if (handler != null) {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            isOnError = 0;
            Log.d(TAG, "shouldOverrideUrlLoading url:" + url);
            // Web schemes stay inside this WebView. Anything else, such as a market or tel link,
            // is handed to the system.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return false;
            }


            try
            {
                // Otherwise allow the OS to handle it
                Uri parsedUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                // If no app can take the intent or parsing fails, returning false lets the WebView
                // try the URL itself.
                return false;
            }
        }


        //设置网页加载完成的工作

        @Override
        public void onPageFinished(WebView view, String url) {
            // After a failed load the overlay was already hidden in onReceivedError, so it is only
            // hidden here on success.
            if (isOnError == 0 && mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "description:" + description);
            isOnError = 1;
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

    }


    //定义一个Web浏览器chrome客户端

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }


        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "onJsAlert:message=" + message);
            // The page's alert is shown as a native dialog. Titles and button text are localized,
            // and the button text is "confirm"/"Tips" unless the locale is Chinese.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            String confirm = "confirm";
            String title = "Tips";
            if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                confirm = "确定";
                title = "提示";
            }
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(confirm, null);
            // The key listener returns true for every key, so back cannot close the dialog.
            // Together with setCancelable(false), the button is the only way out.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    Log.v("onJsAlert", "keyCode==" + keyCode + "event="
                            + event);
                    return true;
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            // The JS result is confirmed at once, so the page resumes without waiting for the user
            // to press the button.
            result.confirm();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback,
                                         FileChooserParams fileChooserParams) {
            Log.d(TAG, "onShowFileChooser");
            // The callback is kept until onActivityResult answers it. Returning true tells the
            // WebView that this client will deliver the result.
            uploadFiles = valueCallback;
            openFileChooseProcess();
            return true;
        }
    }

    private void openFileChooseProcess() {
        // Opens the system chooser for openable image content. Only one item is asked for, and
        // onActivityResult wraps it in a one-element array.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Choose"), CHOOSE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode===" + requestCode + "====");
        // Only RESULT_OK for the picker request and RESULT_CANCELED answer the pending callback.
        // Other result codes leave it waiting.
        if (resultCode == RESULT_OK) {
            if (requestCode == CHOOSE_REQUEST_CODE) {
                if (uploadFiles != null) {
                    // A successful pick with no data intent still answers, with an array holding
                    // one null entry. A cancel answers with null.
                    Uri result = data == null ? null : data.getData();
                    uploadFiles.onReceiveValue(new Uri[]{result});
                    uploadFiles = null;
                }
            }

        } else if (resultCode == RESULT_CANCELED) {
            if (uploadFiles != null) {
                uploadFiles.onReceiveValue(null);
                uploadFiles = null;
            }
        }
    }

    /**
     * Click handler for the close button, presumably bound from the layout XML. It closes the
     * activity the same way back does.
     */
    public void onCloseButtonClick(View view) {
        onBackPressed();
    }


    private class HellowDownLoadListener implements DownloadListener {
        /**
         * The dialog currently on screen, or null. It stays non-null from show until a button or a
         * cancel clears it, which stops a second dialog from stacking.
         */
        Dialog downloadDialog = null;
        /**
         * The URL the confirm button downloads. It is overwritten by each new download request.
         */
        String downloadUrl;

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            showDownloadDialog(url);
        }

        private void doDownload(String url) {
            // A Defender record is filled in, but only its linkUrl and title reach the
            // ApkDownloader builder.
            Defender vd = new Defender();
            vd.notiType = 0;
            vd.openType = 0;
            vd.installType = 1;
            if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                vd.title = "应用下载";
            } else {
                vd.title = "Downloading";
            }

            vd.linkUrl = url;
            vd.needParam = 0;
            ApkDownloader downloader = ApkDownloader.getInstance(IntegralActivity.this);
            ApkDownloader.Builder builder = new ApkDownloader.Builder(vd.linkUrl);
            // The description is "fileName" plus the current millisecond time, for example
            // "fileName1700000000000", which differs between downloads.
            builder.setTitle(vd.title).setDesc("fileName" + System.currentTimeMillis());
            downloader.download(builder);
        }

        private void showDownloadDialog(String url) {
            // Storing the URL before the null check means a second download started while the
            // dialog is open replaces the URL that confirm will fetch. No new dialog is shown in
            // that case.
            downloadUrl = url;
            if (downloadDialog == null) {
                String confirm;
                String title;
                String message;
                String cancel;
                if(!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
                    title = "Tips";
                    message = "Confirm the download?";
                    confirm = "confirm";
                    // Button label for non-Chinese locales.
                    cancel = "cancle";
                } else {
                    title = "提示";
                    message = "确认下载吗？";
                    confirm = "确定";
                    cancel = "取消";
                }
                downloadDialog = new AlertDialog.Builder(IntegralActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //下载
                                doDownload(downloadUrl);
                                // Each exit path nulls the field so the next download request
                                // builds a fresh dialog.
                                downloadDialog = null;
                            }
                        })
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadDialog = null;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                downloadDialog = null;
                            }
                        }).show();
                // A tap outside does not dismiss it. Back still cancels it, which the cancel
                // listener handles.
                downloadDialog.setCanceledOnTouchOutside(false);
            }
        }
    }


}
