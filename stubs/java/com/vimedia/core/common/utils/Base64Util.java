// Stand-in for the outside library's Base64Util (not served by any registry): UTF-8 text, platform Base64.
package com.vimedia.core.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
