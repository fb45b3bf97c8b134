/*
 * Lets a user set a head image by taking a photo or choosing one, previews it, and uploads it.
 * Tapping the icon opens a two-choice dialog whose buttons check permissions and then start the
 * camera or a content picker. onActivityResult turns either result into a file path, stores it in
 * headPath and shows it. The upload button sends headPath through HttpUtils, and the handler then
 * either opens MainActivity and finishes or shows an error, so an upload only goes out after a
 * successful pick.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.ChooseDialogListener;
import com.tellator.buyplus.ui.RegisterChooseDialog;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.MessagePhotoUtils;

import java.io.File;

/**
 * First step of a new user (no head image): take or choose a picture, upload it as the head
 * icon, then go on to the main screen.
 */
public class UPloadHeadIconActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for the camera and picker results handled in onActivityResult.
     */
    private static final int CARMER = 401;
    private static final int GALLERY = 402;

    private TitleView titleView;
    private ImageView headIcon;
    private View uploadButton;
    private RegisterChooseDialog picChooseDialog;
    // where the camera writes its picture
    private String picPath;
    // the chosen picture
    private String headPath;

    /**
     * Receives the upload outcome. On success this screen is replaced by MainActivity; on error it
     * stays open so the user can retry, showing msg.obj as text when set and a stock failure
     * message otherwise.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HttpUtils.UPDATE_USER_SUCCESS) {
                dismissProgressBar();
                startActivity(new Intent(UPloadHeadIconActivity.this, MainActivity.class));
                finish();
            } else if (msg.what == HttpUtils.UPDATE_USER_ERROR) {
                dismissProgressBar();
                if (msg.obj != null) {
                    toast(String.valueOf(msg.obj));
                } else {
                    toast(R.string.upload_failure);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_head_layout);
        super.setStatusBarCol(findViewById(R.id.boom_view));
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.upload_head_title));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headIcon = (ImageView) findViewById(R.id.head_icon);
        headIcon.setOnClickListener(this);
        uploadButton = findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == headIcon) {
            showPickDialog();
        } else if (v == uploadButton) {
            upload();
        }
    }

    private void showPickDialog() {
        // The dialog and its listener are built on the first tap only and reused for later taps.
        if (picChooseDialog == null) {
            picChooseDialog = new RegisterChooseDialog(this, R.style.MyDialog);
            picChooseDialog.setTitleVisible(View.GONE);
            picChooseDialog.setListener(new ChooseDialogListener() {
                @Override
                public void onFirstClick() {
                    // camera: needs the camera and the storage permission
                    checkCameraPression(new OnCheckCameraPression() {
                        @Override
                        public void onCheckCameraPression(boolean hasPermission) {
                            if (hasPermission) {
                                checkStoragePression(new OnCheckStoragePression() {
                                    @Override
                                    public void onCheckStoragePression(boolean hasPermission) {
                                        if (hasPermission) {
                                            goToTakePicture();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The dialog is dismissed right after the permission check starts, whatever
                    // that check later reports.
                    picChooseDialog.dismiss();
                }

                @Override
                public void onSecondClick() {
                    // gallery
                    checkStoragePression(new OnCheckStoragePression() {
                        @Override
                        public void onCheckStoragePression(boolean hasPermission) {
                            if (hasPermission) {
                                // Any image type is accepted; the result is mapped to a path in
                                // onActivityResult under GALLERY.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                startActivityForResult(intent, GALLERY);
                            }
                        }
                    });
                    picChooseDialog.dismiss();
                }
            });
        }
        picChooseDialog.show();
    }

    private void goToTakePicture() {
        // A fresh file name and camera path are made each time, and picPath keeps that path so
        // onActivityResult can fall back to it when the camera returns no URI.
        String tmpPhotoName = MessagePhotoUtils.generateFileName(MessagePhotoUtils.TYPE_IMAGE);
        picPath = MessagePhotoUtils.pathForNewCamera(this, tmpPhotoName, MessagePhotoUtils.TYPE_IMAGE);
        startActivityForResult(MessagePhotoUtils.getTakePhotoIntent(this, picPath), CARMER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker returns here and leaves any earlier choice in headPath.
        if (resultCode != RESULT_OK) {
            return;
        }
        // path stays null for unknown request codes and for a picker result without data, and the
        // check below then ignores it.
        String path = null;
        if (requestCode == CARMER) {
            // Some camera apps return a content URI; otherwise the picture is at picPath.
            if (data != null && data.getData() != null) {
                path = MessagePhotoUtils.queryPathFromMediaDB(this, data.getData());
            } else {
                path = picPath;
            }
        } else if (requestCode == GALLERY && data != null) {
            path = MessagePhotoUtils.queryPathFromMediaDB(this, data.getData());
        }
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            headPath = path;
            ImageLoader.getInstance().displayImage("file://" + path, headIcon,
                    IMUtils.getDefaultDisplayImageOptions1());
        }
    }

    /**
     * Uploads the chosen picture as the head image; the answers come back through handler.
     */
    private void upload() {
        // Without a picked image, no request is sent and the user is asked to choose one first.
        if (TextUtils.isEmpty(headPath)) {
            toast(R.string.upload_head_choose_first);
            return;
        }
        // The progress bar shown here is dismissed by handler on either outcome.
        showProgressBar(R.string.upload_head_uploading);
        HttpUtils.uploadHeadIcon(this, new File(headPath), handler);
    }
}
