// Stand-in for the outside library's CoreManager (not served by any registry): holds the context the game hands it.
package com.vimedia.core.kinetic.api;

import android.content.Context;

public class CoreManager {
    private static final CoreManager INSTANCE = new CoreManager();
    private Context context;

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
