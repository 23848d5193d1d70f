// Stand-in for the outside library's Defender (not served by any registry): the download's settings.
package com.vimedia.core.kinetic.web;

public class Defender {
    public int notiType;
    public int openType;
    public int installType;
    public int needParam;
    public String title;
    public String linkUrl;
}
