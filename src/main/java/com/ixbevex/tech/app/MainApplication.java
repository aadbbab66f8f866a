/*
 * Application that, at startup, starts the subsystems named in the manifest metadata. Known
 * subsystems are registered in an instance initializer, keyed by the hash of their key. onCreate
 * reads a comma-separated list of names and looks each one up. It then sorts the matches by their
 * natural order and starts them in that order, recording each as active.
 */
package com.ixbevex.tech.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixbevex.tech.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import unnamed.NativeSubsystem;
import unnamed.Subsystem;

public class MainApplication extends Application {

    private String subsystemsMetadata;

    // Subsystems started in onCreate, keyed by id
    private HashMap<Integer, Subsystem> activeSubsystems;

    // Subsystems that may be enabled through the manifest, keyed by id
    private HashMap<Integer, Subsystem> registeredSubsystems;

    {
        // Instance initializers run before any constructor body, so the registry is filled before
        // onCreate.
        registeredSubsystems = new HashMap<Integer, Subsystem>();

        Subsystem nativeSubsystem = new NativeSubsystem(this);
        nativeSubsystem.id = Subsystem.mkKey("native").hashCode();
        registeredSubsystems.put(nativeSubsystem.id, nativeSubsystem);
    }

    private String readSubsystemsMetadata() {
        String result = "";

        PackageManager packageManager = this.getPackageManager();

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String configValue = info.metaData.getString("com.ixbevex.tech.app.SUBSYSTEMS");
            // When the key is absent, the initial result is returned unchanged.
            if (configValue != null) {
                result = configValue;
            }
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // Shouldn't occur
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AndroidUtils.initialize(this);

        subsystemsMetadata = readSubsystemsMetadata();

        // Names are matched as written: "native" finds the native subsystem, while an unregistered
        // name finds nothing and is skipped.
        String[] subsystems = subsystemsMetadata.split(",");

        ArrayList<Subsystem> sortedList = new ArrayList<Subsystem>();

        for (String system : subsystems) {
            int key = Subsystem.mkKey(system).hashCode();
            Subsystem detectedSystem = registeredSubsystems.get(key);
            if (detectedSystem != null) {
                sortedList.add(detectedSystem);
            }
        }
        // Start order follows Subsystem's natural ordering, not the order of names in the
        // manifest.
        Collections.sort(sortedList);

        if (activeSubsystems == null) {
            activeSubsystems = new HashMap<Integer, Subsystem>();
        }

        for (Subsystem activeSubsystem : sortedList) {
            activeSubsystem.start();
            activeSubsystems.put(activeSubsystem.id, activeSubsystem);
        }
    }

}
