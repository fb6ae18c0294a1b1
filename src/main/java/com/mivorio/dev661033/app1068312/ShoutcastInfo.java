package com.mivorio.dev661033.app1068312;

import java.util.Locale;

/**
 * What the info tasks found out about a track: for a stream, the status line of its SHOUTcast
 * server (7.html); for a file or an asset, its tags.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    public int currentListeners;
    /** 0 while the server has no source, 1 while it is on air. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** Tags of a file; null when not tagged. */
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** The "no info" value; callers compare against it by reference. */
    public static ShoutcastInfo none() {
        return NONE;
    }

    /** The song on air, or a file's title tag; "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String title) {
        songTitle = (title != null) ? title : "";
    }

    /**
     * Reads a SHOUTcast 7.html page, whose body is
     * "current,status,peak,max,unique,bitrate,song title" (the title may contain commas).
     * Returns null for any other page.
     */
    static ShoutcastInfo parseStatusPage(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.setSongTitle(fields.length > 6 ? fields[6].trim() : "");
        return info;
    }
}
