package com.tellator.buyplus;

import android.app.Application;
import android.content.SharedPreferences;

import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.utils.IMNotification;
import com.tellator.buyplus.utils.InitHelper;
import com.tencent.bugly.Bugly;

/**
 * The Application: SDK set-up, group no-disturb flags and the message translation cache.
 */
public class GlobalContext extends Application {
    // Placeholder, replace with the app id of the Bugly console.
    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
    private static final String NOTIFY_PREFS = "buyplus_message_notify";
    private static final String TRANSLATE_PREFS = "buyplus_translate";

    private static GlobalContext instance;
    private SharedPreferences notifySp;
    private SharedPreferences translateSp;

    public static GlobalContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        notifySp = getSharedPreferences(NOTIFY_PREFS, MODE_PRIVATE);
        translateSp = getSharedPreferences(TRANSLATE_PREFS, MODE_PRIVATE);

        InitHelper.initYWSDK(this);
        Session.initSession(this);
        initImageLoader();
        FileDownloader.setup(this);
        // Crash report and the Beta upgrade (SettingActivity calls Beta.checkUpgrade).
        Bugly.init(getApplicationContext(), BUGLY_APP_ID, false);
        // The first construction cancels the notifications left from the last run.
        IMNotification.getInstance();
    }

    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * true = the group with this key ("<userId>_<tribeId>") is muted.
     */
    public boolean getMessageNotify(String key) {
        return notifySp.getBoolean(key, false);
    }

    public void setMessageNotify(String key, boolean noDisturb) {
        notifySp.edit().putBoolean(key, noDisturb).commit();
    }

    /**
     * The stored translation of the message with this id, null when there is none.
     */
    public String getPreferences(String key) {
        return translateSp.getString(key, null);
    }

    public void setPreferences(String key, String value) {
        translateSp.edit().putString(key, value).commit();
    }
}
