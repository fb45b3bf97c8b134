/*
 * Gives every screen a shared base: a translucent status bar with a spacer view sized to it, one
 * reused toast, one reused progress dialog that cannot be cancelled, and runtime permission checks
 * for contacts, storage and camera. Each check method stores its listener, then calls
 * requestIfMissing. When all permissions are already held, the listener is called at once with
 * true. Otherwise the system is asked for the missing ones, and its answer comes back through
 * onRequestPermissionsResult. That method matches the request code to the stored listener, clears
 * the listener and calls it with the combined result.
 */
package com.tellator.buyplus.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.tellator.buyplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: status bar, toasts, a progress dialog and the runtime permission checks.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Request codes that route a permission answer back to the matching stored listener; they must
     * differ from each other and from any code a subclass passes to requestIfMissing.
     */
    private static final int REQUEST_CONTACT = 201;
    private static final int REQUEST_STORAGE = 202;
    private static final int REQUEST_CAMERA = 203;

    /**
     * Kept so that a new toast cancels the one still on screen instead of queueing behind it.
     */
    private Toast mToast;
    /**
     * Created on the first showProgressBar and reused after that, so repeated calls only change
     * the message.
     */
    private ProgressDialog progressDialog;
    /**
     * Each check method sets one of these and the answer clears it again; a second check of the
     * same kind before the answer arrives replaces the earlier listener.
     */
    private OnCheckContactPression contactListener;
    private OnCheckStoragePression storageListener;
    private OnCheckCameraPression cameraListener;

    public interface OnCheckContactPression {
        void onCheckContactPression(boolean hasPermission);
    }

    public interface OnCheckStoragePression {
        void onCheckStoragePression(boolean hasPermission);
    }

    public interface OnCheckCameraPression {
        void onCheckCameraPression(boolean hasPermission);
    }

    /**
     * Draws the layout under a translucent status bar; the given view (the layout's boom_view)
     * takes the status bar's height and the title bar's colour, so the title bar starts below it.
     */
    public void setStatusBarCol(View view) {
        // FLAG_TRANSLUCENT_STATUS exists from KitKat on; on older versions the layout stays below
        // the status bar and the spacer view is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // The height comes from the system dimension, so the spacer matches the status bar
                // on each device.
                lp.height = getStatusBarHeight();
                view.setLayoutParams(lp);
                view.setBackgroundResource(R.color.title_bar_bg);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means there is
        // no such resource, and the spacer then gets zero height.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    public void toast(int resId) {
        // Cancelling first keeps rapid calls from stacking toasts, so only the latest text is
        // shown.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void toast(String text) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showProgressBar(int msgRes) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(msgRes));
        // show() is skipped when the dialog is already visible, so a second call with a new
        // message only updates the text.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void checkContactPression(OnCheckContactPression listener) {
        contactListener = listener;
        String[] permissions = {Manifest.permission.READ_CONTACTS};
        // When everything is already granted, the listener runs synchronously here; otherwise it
        // is called later from onRequestPermissionsResult.
        if (requestIfMissing(permissions, REQUEST_CONTACT)) {
            listener.onCheckContactPression(true);
        }
    }

    public void checkStoragePression(OnCheckStoragePression listener) {
        storageListener = listener;
        String[] permissions;
        // From API 33 on, media reads use per-type permissions, so only image access is requested;
        // older versions ask for both read and write storage.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (requestIfMissing(permissions, REQUEST_STORAGE)) {
            listener.onCheckStoragePression(true);
        }
    }

    public void checkCameraPression(OnCheckCameraPression listener) {
        cameraListener = listener;
        String[] permissions = {Manifest.permission.CAMERA};
        if (requestIfMissing(permissions, REQUEST_CAMERA)) {
            listener.onCheckCameraPression(true);
        }
    }

    /**
     * Returns true when every permission is already granted; otherwise asks for the missing ones
     * and the answer arrives in onRequestPermissionsResult.
     */
    protected boolean requestIfMissing(String[] permissions, int requestCode) {
        // Only the permissions not yet granted are requested, so the system dialog does not ask
        // again for ones the user already allowed.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
        // False tells the caller to wait for the answer in onRequestPermissionsResult instead of
        // acting now.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as denied; otherwise every entry must be granted. Example:
        // a storage check asking for two permissions that comes back as granted and denied gives
        // false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (requestCode == REQUEST_CONTACT && contactListener != null) {
            // The field is cleared before the listener is called, so a repeated answer with the
            // same code finds nothing. It also lets the listener start a new check that stores a
            // fresh listener.
            OnCheckContactPression listener = contactListener;
            contactListener = null;
            listener.onCheckContactPression(granted);
        } else if (requestCode == REQUEST_STORAGE && storageListener != null) {
            OnCheckStoragePression listener = storageListener;
            storageListener = null;
            listener.onCheckStoragePression(granted);
        } else if (requestCode == REQUEST_CAMERA && cameraListener != null) {
            OnCheckCameraPression listener = cameraListener;
            cameraListener = null;
            listener.onCheckCameraPression(granted);
        }
    }
}
