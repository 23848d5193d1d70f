// Stand-in for the outside library's ApkDownloader (not served by any registry): hands on to DownloadManager.
package com.vimedia.core.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class ApkDownloader {
    private final DownloadManager manager;

    private ApkDownloader(Context context) {
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static ApkDownloader getInstance(Context context) {
        return new ApkDownloader(context);
    }

    public long download(Builder builder) {
        return manager.enqueue(new DownloadManager.Request(Uri.parse(builder.url))
                .setTitle(builder.title).setDescription(builder.desc));
    }

    public static class Builder {
        final String url;
        String title;
        String desc;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }
    }
}
