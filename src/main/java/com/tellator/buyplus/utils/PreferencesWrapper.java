/*
 * Resolves app storage folders and reads a few settings from the default SharedPreferences. Each
 * folder getter goes through getSubFolder. getSubFolder gets a writable root from getStorageFolder
 * (external storage, else the app cache), adds a folder named after the process and then the named
 * subfolder, and puts a .nomedia marker in each so media scanners skip them. The instance methods
 * read the codec lists and the advanced-user flag from the prefs captured in the constructor.
 */
package com.tellator.buyplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class PreferencesWrapper  {
    // Main preferences keys
    static final String HAS_ALREADY_SETUP_SERVICE = "has_already_setup_service";
    private static final String NO_MEDIA_FILE = ".nomedia";
    private static final String IMAGES_FOLDER = "images";
    private static final String CARDS_FOLDER = "cards";
    private static final String VIDEOS_FOLDER = "videos";
    private static final String AUDIOS_FOLDER = "audios";
    private static final String EMOTION_FOLDER = "emotion";
    private static final String RECORDS_FOLDER = "records";
    private static final String DOCS_FOLDER = "docs";
    private static final String IS_ADVANCED_USER = "is_advanced_user";
    private static final String CODECS_LIST = "codecs_list";
    private static final String CODECS_VIDEO_LIST = "codecs_video_list";
    private static final String CODECS_SEPARATOR = "|";
    static final String LIB_CAP_SRTP = "cap_srtp";
    static final String LIB_CAP_TLS = "cap_tls";
    static final String HAS_BEEN_QUIT = "has_been_quit";
    private Context context;
    private SharedPreferences prefs;

    public PreferencesWrapper(Context aContext) {
        context = aContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    /**
     * Does nothing when the directory is missing, is not a directory, or already has the marker.
     * An IOException is swallowed, so the marker is best effort.
     */
    public static void createNoMediaFile(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File noMediaFile = new File(dir, NO_MEDIA_FILE);
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    // just skip
                    return;
                }
            }
        }
    }

    // Below for files saving

    private static File getStorageFolder(Context ctxt, boolean preferCache) {
        // External storage is used only when it is writable and preferCache is false; otherwise
        // the app cache directory is used. Every getter in this class passes false.
        File storageFolder;
        // Storage folder would ideally be on ExternalStorageDirectory
        storageFolder = Environment.getExternalStorageDirectory();
        if (!storageFolder.canWrite() || preferCache) {
            // But if this one is not available, we store on cache
            storageFolder = ctxt.getCacheDir();
        }

        File finalStorageFolder = null;
        // If even the chosen folder is not writable, null is returned, and getSubFolder passes it
        // on to callers.
        if (storageFolder.canWrite()) {
            // Gives "<root>/<processName>". The .nomedia marker is added here only when the folder
            // is newly created, and the mkdirs result is not checked.
            File pdlab = new File(storageFolder.getAbsolutePath() + File.separator + ctxt.getApplicationInfo().processName);
            if (!pdlab.exists()) {
                pdlab.mkdirs();
                PreferencesWrapper.createNoMediaFile(pdlab);
            } 
            
            finalStorageFolder = pdlab;
        }
        
        return finalStorageFolder;
    }
    
    private static File getSubFolder(Context ctxt, String folderName, boolean preferCache) {
        File globalFolder = PreferencesWrapper.getStorageFolder(ctxt, preferCache);
        if(globalFolder != null) {
            // For example the images getter gives "<root>/<processName>/images". mkdirs and the
            // marker check run on every call and are no-ops when the folder and the marker already
            // exist.
            File r = new File(globalFolder.getAbsoluteFile() + File.separator + folderName);
            r.mkdirs();
            PreferencesWrapper.createNoMediaFile(r);
            return r;
        }
        return null;
    }
    
    static File getRecordsFolder(Context ctxt) {
        return PreferencesWrapper.getSubFolder(ctxt, RECORDS_FOLDER, false);
    }

    static File getDocsFolder(Context context) {
        return PreferencesWrapper.getSubFolder(context, DOCS_FOLDER, false);
    }

    static File getVideosFolder(Context context) {
        return PreferencesWrapper.getSubFolder(context, VIDEOS_FOLDER, false);
    }

    static File getAudiosFolder(Context context) {
        return PreferencesWrapper.getSubFolder(context, AUDIOS_FOLDER, false);
    }

    static File getImagesFolder(Context context) {
        return PreferencesWrapper.getSubFolder(context, IMAGES_FOLDER, false);
    }

    static File getCardsFolder(Context context) {
        return PreferencesWrapper.getSubFolder(context, CARDS_FOLDER, false);
    }

    static File getCacheEmotionFolder(Context context) {
        return PreferencesWrapper.getSubFolder(context, EMOTION_FOLDER, false);
    }

    public boolean isAdvancedUser() {
        return prefs.getBoolean(IS_ADVANCED_USER, false);
    }

    /**
     * The list is stored as one string joined by "|". Pattern.quote is needed because
     * TextUtils.split takes a regex, where a bare "|" is alternation. "a|b" gives ["a","b"], and
     * the default "" gives an empty array.
     */
    public String[] getCodecList() {
        String charList = prefs.getString(CODECS_LIST, "");
        return TextUtils.split(charList, Pattern.quote(CODECS_SEPARATOR));
    }

    public String[] getVideoCodecList() {
        String charList = prefs.getString(CODECS_VIDEO_LIST, "");
        return TextUtils.split(charList, Pattern.quote(CODECS_SEPARATOR));
    }

    public Context getContext(){
        return context;
    }
}
