package com.ixbevex.mxoffroad;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the social service (sign-in, dashboard, leaderboards, achievements) that the game
 * starts and its frames call. No such service is here: each call is only kept, by name, in calls.
 */
public final class OpenFeintWrapper {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    public static void initialize(Application application) {
        calls.add("initialize");
    }

    public static void login() {
        calls.add("login");
    }

    public static void openDashboard() {
        calls.add("openDashboard");
    }

    public static void openLeaderboards() {
        calls.add("openLeaderboards");
    }

    public static void openAchievements() {
        calls.add("openAchievements");
    }

    public static void handleFlag0x200() {
        calls.add("handleFlag0x200");
    }

    public static void handleFlag0x400() {
        calls.add("handleFlag0x400");
    }
}
