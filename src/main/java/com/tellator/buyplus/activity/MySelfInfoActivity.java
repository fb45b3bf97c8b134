/*
 * Shows the signed-in user's head image and nickname from the session, and lets the user change
 * either one or open their own QR code. Tapping the head row checks the storage permission and
 * then picks a gallery image. The nickname row opens an editor and waits for its result. Both
 * results end in an HttpUtils request that reports back through the shared handler. The handler
 * closes the progress bar and, on success, redraws the screen from the session.
 */
package com.tellator.buyplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.MessagePhotoUtils;

import java.io.File;

/**
 * Own profile: head image (picked from the gallery and uploaded), nickname and own QR code.
 */
public class MySelfInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that tell the two results apart when they arrive in onActivityResult; they
     * only need to differ from each other.
     */
    private static final int CHOOSE_HEAD = 1;
    private static final int EDIT_NICKNAME = 2;

    private ImageView headImg;
    private TextView nickName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myself_info_layout);
        super.setStatusBarCol(findViewById(R.id.boom_view));
        TitleView titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.myself_info));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headImg = (ImageView) findViewById(R.id.head_img);
        nickName = (TextView) findViewById(R.id.nick_name);
        findViewById(R.id.head_layout).setOnClickListener(this);
        findViewById(R.id.nick_layout).setOnClickListener(this);
        findViewById(R.id.code_layout).setOnClickListener(this);
        showUser();
    }

    /**
     * Reads the user from the session each time, so calling it again after a successful update
     * shows whatever the session now holds; with no user, the views keep their current content.
     */
    private void showUser() {
        User user = Session.getInstance(this).getUser();
        if (user != null) {
            ImageLoader.getInstance().displayImage(user.getHeadurl(), headImg, IMUtils.getDefaultDisplayImageOptions1());
            nickName.setText(user.getNickName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_layout:
                // The picker starts only when the permission callback reports the permission
                // granted; on denial nothing happens.
                checkStoragePression(new BaseActivity.OnCheckStoragePression() {
                    @Override
                    public void onCheckStoragePression(boolean hasPermission) {
                        if (hasPermission) {
                            startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), CHOOSE_HEAD);
                        }
                    }
                });
                break;
            case R.id.nick_layout:
                Intent intent = new Intent(this, EditNicknameActivity.class);
                // The current nickname text goes to the editor under "nick_name"; the edited value
                // is read back under "nickname".
                intent.putExtra("nick_name", nickName.getText().toString());
                startActivityForResult(intent, EDIT_NICKNAME);
                break;
            case R.id.code_layout:
                // "1" is a user's code, as GroupMemberActivity's "2" is a group's
                Intent code = new Intent(this, MyCodeActivity.class);
                code.putExtra("type", "1");
                code.putExtra("data", Session.getInstance(this).getUserId());
                startActivity(code);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or edit, or a result without data, changes nothing and sends no
        // request.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == EDIT_NICKNAME) {
            showProgressBar(R.string.caozuo);
            // The edited nickname is sent with null as the second argument; the outcome arrives at
            // handler.
            HttpUtils.updateUserInfo(data.getStringExtra("nickname"), null, handler);
        } else if (requestCode == CHOOSE_HEAD && data.getData() != null) {
            String path = MessagePhotoUtils.queryPathFromMediaDB(this, data.getData());
            // When the picked URI cannot be mapped to a file path, a failure toast is shown and
            // the progress bar is never opened.
            if (TextUtils.isEmpty(path)) {
                toast(R.string.upload_failure);
                return;
            }
            showProgressBar(R.string.caozuo);
            HttpUtils.uploadHeadIcon(this, new File(path), handler);
        }
    }

    /**
     * Both the nickname update and the head upload report here. Success and error each close the
     * progress bar started in onActivityResult, and an error shows the text in msg.obj when it is
     * present, or a stock message otherwise.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpUtils.UPDATE_USER_SUCCESS:
                    dismissProgressBar();
                    showUser();
                    break;
                case HttpUtils.UPDATE_USER_ERROR:
                    dismissProgressBar();
                    if (msg.obj != null) {
                        toast((String) msg.obj);
                    } else {
                        toast(R.string.update_user_failure);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
