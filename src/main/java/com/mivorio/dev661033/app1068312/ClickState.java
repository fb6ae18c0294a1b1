package com.mivorio.dev661033.app1068312;

/** Whether a dashboard tap is being handled, and how many taps came meanwhile. */
public class ClickState {
    public static boolean clicked;
    public static int pendingClicks;
}
