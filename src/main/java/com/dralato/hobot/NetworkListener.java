package com.dralato.hobot;

/**
 * Told by HobotApplication when the phone's network connection comes or goes.
 */
public interface NetworkListener {
    void phoneOnline();
    void phoneOffline();
}
