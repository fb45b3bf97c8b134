/*
 * Settings screen offering logout, an update check and an about page. Logout shows a progress
 * dialog and calls LoginSampleHelper.loginOut_Sample with mhandler. On success, mhandler clears
 * the stored login flag, tells session listeners and restarts at LoginActivity in a fresh task.
 * The in-app update path keeps the server's answer in updateType, updateMsg, lastVersion and url.
 * handler then shows AppUpdateDialog, and choosing to update downloads the apk with
 * FileDownloader. When the download completes, handler checks the package name and signatures
 * before handing the file to the system installer.
 */
package com.tellator.buyplus.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.wxlib.config.StorageConstant;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.loopj.android.http.RequestParams;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.http.HttpResponseCallback;
import com.tellator.buyplus.http.Response;
import com.tellator.buyplus.ui.AccountItemView;
import com.tellator.buyplus.ui.AppUpdateDialog;
import com.tellator.buyplus.ui.MyDialog;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.ConvertUtils;
import com.tellator.buyplus.utils.IMNotification;
import com.tellator.buyplus.utils.LoginSampleHelper;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private View bottom_layout;
    private View head_bar;
    private TitleView titleView;
    private TextView logut_button;
    private AccountItemView check_appupdate;
    private AccountItemView about_us;
    private ProgressDialog releaseDialog;
    public static final int CHECK_VERSION_SUCCESS = 201;
    public static final int CHECK_VERSION_ERROR = 202;
    public static final int DOWNLOAD_SUCCESS = 301;
    public static final int DOWNLOAD_ERROR = 302;
    private FileDownloadListener downloadListener;
    /**
     * Overwritten from isNeedUpdate by checkVersion; any value but "3" with a non-empty url opens
     * the dialog, and only "1" makes it impossible to dismiss.
     */
    private String updateType = "3"; // 1 强制更新 3 无更新
    private String updateMsg = "";
    /**
     * Replaced only when the server sends a non-empty lastUrl, so a missing lastUrl keeps the
     * previous download address.
     */
    private String url = "http://download.example/portal/app.apk";
    private String lastVersion = "";

    /**
     * Handles only the two logout results that LoginSampleHelper posts back here.
     */
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LoginSampleHelper.LOGOUT_SUCCESS:
                    if (releaseDialog != null) {
                        releaseDialog.dismiss();
                    }
                    Session session1 = Session.getInstance(SettingActivity.this);
                    // The login flag is cleared before the listeners are told and before
                    // LoginActivity starts, so the login screen sees a logged-out session.
                    session1.updateLoginSharePre(false);
                    Session.getInstance(SettingActivity.this).startLoginToLogOutListeners(false);
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every activity in the task, so pressing
                    // back on the login screen cannot return to screens of the old session.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    break;
                case LoginSampleHelper.LOGOUT_ERROR:
                    if (releaseDialog != null) {
                        releaseDialog.dismiss();
                    }
                    toast(R.string.logout_error);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_layout);

        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);

        super.setStatusBarCol(bottom_layout);

        initTitleView();
        logut_button = (TextView) findViewById(R.id.logut_button);
        logut_button.setOnClickListener(this);
        check_appupdate = (AccountItemView) findViewById(R.id.check_appupdate);
        check_appupdate.setOnClickListener(this);
        about_us = (AccountItemView) findViewById(R.id.about_us);
        about_us.setOnClickListener(this);
    }

    private void initTitleView() {
        titleView.setTitle(getResources().getString(R.string.setting_text));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void checkVersion() {
        HashMap<String, String> params = new HashMap<>();
        params.put("appVersion", ConvertUtils.getAppVersion(this));
        RequestParams requestParams;
        try {
            // If buildRequestParams throws, an empty RequestParams is posted instead, so the
            // request still goes out but carries none of the built params.
            requestParams = AsyncHttpHelp.buildRequestParams(params, "check.app.version", null);
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            requestParams = new RequestParams();
        }
        AsyncHttpHelp.post(false, com.tellator.buyplus.http.HttpUtils.ROUTER_URL, requestParams,
                new HttpResponseCallback() {
                    @Override
                    public void OnResponseCallback(Response response) {
                        try {
                            if (Response.isSuccessful(response)) {
                                // A body that is not valid JSON throws here and is reported by the
                                // catch below as CHECK_VERSION_ERROR with the generic network
                                // error text.
                                JSONObject jsonObject = new JSONObject(response.getResponseString());
                                // optString yields "" for a missing key, so an absent isNeedUpdate
                                // is not "3" and still leads to the dialog when url is set.
                                updateType = jsonObject.optString("isNeedUpdate");
                                updateMsg = jsonObject.optString("content");
                                lastVersion = jsonObject.optString("lastVersion");
                                String lasturl = jsonObject.optString("lastUrl", "");
                                if (!TextUtils.isEmpty(lasturl)) {
                                    url = lasturl;
                                }
                                if (handler != null) {
                                    Message msg = new Message();
                                    msg.what = CHECK_VERSION_SUCCESS;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                Message msg = new Message();
                                msg.what = CHECK_VERSION_ERROR;
                                msg.obj = response.getErrorMessage();
                                if (handler != null) {
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            Message msg = new Message();
                            msg.what = CHECK_VERSION_ERROR;
                            msg.obj = GlobalContext.getInstance().getResources().getString(R.string.network_is_error);
                            if (handler != null) {
                                handler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    AppUpdateDialog dialog = null;
    /**
     * Runs on the thread that created the activity, so download and version callbacks from other
     * threads reach the UI only through the messages sent here. The fields it reads are written
     * before the matching message is sent.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_ERROR:
                    if (releaseDialog != null)
                        releaseDialog.dismiss();
                    toast(R.string.download_apk_error);
                    break;
                case DOWNLOAD_SUCCESS:
                    if (releaseDialog != null)
                        releaseDialog.dismiss();
                    // This is the same path startUpdate downloads to, so the file checked here is
                    // the one the last download wrote.
                    File file = new File(StorageConstant.getFilePath() + File.separator + "buyplus.apk");
                    // The installer is launched only when the file exists and hasSameSignature
                    // accepts it; otherwise the same error toast as a failed download is shown.
                    if (!file.exists() || !hasSameSignature(file)) {
                        toast(R.string.download_apk_error);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri contentUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            contentUri = FileProvider.getUriForFile(SettingActivity.this,
                                    "com.tellator.buyplus.fileprovider", file);
                            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        } else {
                            intent.setDataAndType(Uri.fromFile(file),
                                    "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        startActivity(intent);
                    }
                    break;
                case CHECK_VERSION_SUCCESS:
                    // For example, isNeedUpdate "3" only toasts "no update", while "1" or "2" with
                    // a url opens the dialog.
                    if ("3".equals(updateType)
                            || TextUtils.isEmpty(url))
                        toast(R.string.no_version_update);
                    else
                        showDialog();
                    break;
            }
        }
    };

    /**
     * Returns true only when the downloaded archive parses, is signed, has this app's package name
     * and carries the same signature array as the installed app. Arrays.equals compares the
     * signatures one by one in order, so a different count or order gives false.
     */
    private boolean hasSameSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showDialog() {
        // One dialog instance is kept and fully reconfigured on every call, so the texts and
        // cancel rules always follow the latest server answer.
        if (dialog == null) {
            dialog = new AppUpdateDialog(this);
        }
        dialog.setleftText(getResources().getString(R.string.iknow));
        dialog.setRightText(getResources().getString(R.string.update));
        // Each '#' in the server text becomes a line break, so "a#b" shows as two lines.
        dialog.setMsg(updateMsg.replaceAll("#", "\r\n"));
        dialog.setHeader(getResources().getString(R.string.versionupdate));
        // A forced update ("1") hides the view set by setrequireV and blocks back and
        // outside-touch dismissal; every other type keeps it visible and cancelable.
        if (updateType.equals("1")) {
            dialog.setrequireV(View.GONE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog.setrequireV(View.VISIBLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
        // onRequireListener, bound to the "iknow" side, only dismisses; onCancelListener dismisses
        // and then starts the download.
        dialog.setOnButtonClick(new MyDialog.onButtonClick() {
            @Override
            public void onRequireListener() {
                dialog.dismiss();
            }

            @Override
            public void onCancelListener() {
                dialog.dismiss();
                startUpdate();
            }
        });
        dialog.show();
    }

    private void startUpdate() {
        // An already showing progress dialog is reused, so repeated starts do not stack dialogs.
        if (releaseDialog == null || !releaseDialog.isShowing()) {
            releaseDialog = ProgressDialog.show(this, "", getResources().getString(R.string.updateing), false);
        }

        File file = new File(StorageConstant.getFilePath() + File.separator + "buyplus.apk");
        // The old apk is removed first, so the file checked on DOWNLOAD_SUCCESS can only come from
        // this download.
        if (file.exists())
            file.delete();
        // Progress callbacks come at most every 10000 ms, and a failed transfer is retried once
        // before error is reported.
        FileDownloader.getImpl().create(url)
                .setCallbackProgressMinInterval(10000)
                .setAutoRetryTimes(1)
                .setPath(StorageConstant.getFilePath() + File.separator + "buyplus.apk")
                .setListener(createListener()).start();
    }

    /**
     * Built once and cached, so every download shares this listener. Only completed and error act,
     * and both just post to handler so the install and the toasts run on the UI thread.
     */
    public FileDownloadListener createListener() {
        if (downloadListener == null) {
            downloadListener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes,
                        int totalBytes) {
                    super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.e("8888", task.getUrl() + soFarBytes + "/" + totalBytes);
                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {
                }

                @Override
                protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes,
                        final int soFarBytes) {
                    super.retry(task, ex, retryingTimes, soFarBytes);
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    handler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    Log.e("error" + 0, e.getMessage());
                    handler.sendEmptyMessage(DOWNLOAD_ERROR);
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                }
            };
        }
        return downloadListener;
    }

    @Override
    public void onClick(View view) {
        // Clicks are matched by identity against the views assigned in onCreate.
        if (view == logut_button) {
            releaseDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Logoutining), false);
            LoginSampleHelper.getInstance().loginOut_Sample(mhandler);
            // Notifications are cancelled at once, before the logout result arrives.
            IMNotification.getInstance().cancelAll();
        } else if (view == check_appupdate) {
            // The update check is handed to the Bugly Beta SDK.
            Beta.checkUpgrade();
        } else if (view == about_us) {
            startActivity(new Intent(this, AboutusActivity.class));
        }
    }
}
