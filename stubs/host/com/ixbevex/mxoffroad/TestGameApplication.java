package com.ixbevex.mxoffroad;

import standins.Host;

/**
 * Robolectric starts this in place of the manifest's GameApplication (its "Test" name rule), so
 * that the host's part of a start comes before the game's own onCreate.
 */
public class TestGameApplication extends GameApplication {
    @Override
    public void onCreate() {
        Host.prepare(this);
        super.onCreate();
    }
}
