/*
 * Gives public static access to the folder getters of PreferencesWrapper, which are
 * package-private. Each call creates the folder if it is missing, and returns null when no
 * writable storage root exists.
 */
package com.tellator.buyplus.utils;

import android.content.Context;

import java.io.File;

public class PreferencesProviderWrapper {
    /**
     * The context is not kept; none of the static getters need an instance.
     */
    public PreferencesProviderWrapper(Context aContext) {
    }

    public static File getRecordsFolder(Context ctxt) {
        return PreferencesWrapper.getRecordsFolder(ctxt);
    }

    public static File getDocsFolder(Context context) {
        return PreferencesWrapper.getDocsFolder(context);
    }

    public static File getVideosFolder(Context context) {
        return PreferencesWrapper.getVideosFolder(context);
    }

    public static File getAudiosFolder(Context context) {
        return PreferencesWrapper.getAudiosFolder(context);
    }

    public static File getImagesFolder(Context context) {
        return PreferencesWrapper.getImagesFolder(context);
    }

    public static File getCardsFolder(Context context) {
        return PreferencesWrapper.getCardsFolder(context);
    }

    public static File getEmotionFolder(Context context) {
        return PreferencesWrapper.getCacheEmotionFolder(context);
    }
}
