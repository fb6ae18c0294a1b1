package com.mivorio.dev661033.app1068312;

/** How the podcast plays an episode that is not downloaded: stream it, or download it first. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
