/*
 * The id is cached in a static after the first call, and later calls return it without reading
 * preferences. A stored string wins over ANDROID_ID, so an id once saved stays the same.
 */
package com.tellator.buyplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.tellator.buyplus.GlobalContext;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A device id that stays the same across runs: made from ANDROID_ID (random when there is none)
 * and kept in SharedPreferences.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static UUID uuid;

    /**
     * Synchronized so that two first callers cannot both create and store different random ids.
     */
    public static synchronized UUID getDeviceUuid() {
        if (uuid == null) {
            Context context = GlobalContext.getInstance();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                uuid = UUID.fromString(id);
            } else {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(androidId)) {
                    // A name-based UUID, so the same ANDROID_ID always gives the same UUID.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
                } else {
                    uuid = UUID.randomUUID();
                }
                // commit writes synchronously, so the id is saved before it is returned.
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
        return uuid;
    }
}
