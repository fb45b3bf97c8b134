/*
 * Lets the user write a post of text plus up to nine images, then hands it off by broadcast. The
 * grid's list ends with a placeholder item of type -1 while there is room for more images. Tapping
 * the placeholder opens a dialog to take a photo or pick from the gallery, and tapping an image
 * opens ImageDetailActivity to browse. Each of those screens reports back through onActivityResult
 * under TAKEPHONO, CARMER or LIULAN, which rebuilds the list and refreshes the adapter. send
 * broadcasts the images and text with action "send_friend_circle" and closes the screen.
 */
package com.tellator.buyplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.FriendGridAdapter;
import com.tellator.buyplus.bean.ImageChooseItem;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.ui.ChooseDialogListener;
import com.tellator.buyplus.ui.RegisterChooseDialog;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.MessagePhotoUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class AddDymicActivity extends BaseActivity {
    /**
     * Request codes for the gallery picker, the camera and the image browser; onActivityResult
     * switches on them to decide how to merge the returned images.
     */
    public static final int TAKEPHONO = 300;
    public static final int CARMER = 301;
    public static final int LIULAN = 303;
    /**
     * Backing list for the grid; while fewer than nine images are held, its last entry is the
     * placeholder, so new images are inserted just before it.
     */
    private List<ImageChooseItem> data = new ArrayList<ImageChooseItem>();
    private View bottom_layout;
    private View head_bar;
    private FriendGridAdapter gridAdapter;
    private EditText search_friend;
    private GridView gridview;


    private TitleView titleView;
    private ProgressDialog progressDialog;
    private ProgressDialog mDialog;
    SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_friend_layout);
        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);
        initTitleView();
        search_friend = (EditText)findViewById(R.id.dynamic_editor_edittext);
        gridview = (GridView)findViewById(R.id.gridview);
        // Seeds the grid with only the placeholder, so the first cell opens the pick dialog.
        ImageChooseItem item = new ImageChooseItem();
        item.type =-1;
        data.add(item);
        gridAdapter = new FriendGridAdapter(AddDymicActivity.this,data);
        gridview.setAdapter(gridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder opens the pick dialog; any other cell opens the browser at that
                // position with the list from getTypeZero, and the edited list comes back under
                // LIULAN.
                ImageChooseItem item = gridAdapter.getItem(position);
                if(item.type == -1){
                    showPickDialog();
                }else{
                    Intent intent = new Intent(AddDymicActivity.this,ImageDetailActivity.class);
                    intent.putExtra("messageId",(Serializable)gridAdapter.getTypeZero());
                    intent.putExtra("pagerPosition",position);
                    startActivityForResult(intent, LIULAN);
                }

            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case TAKEPHONO:
                if (resultCode ==RESULT_OK){
                    List<ImageChooseItem> list = (List<ImageChooseItem>) data.getSerializableExtra("dataExt");
                    if(list!= null && list.size() >0){
                        // Ten means nine images plus the placeholder: with 3 images (size 4) and 6
                        // picked, 4 + 6 = 10, so the placeholder is removed and 9 images remain;
                        // with 5 picked, 4 + 5 = 9, so they go in before the placeholder, leaving
                        // 8 images and the placeholder.
                        if(list.size() + this.data.size() >=10){
                            this.data.remove(this.data.size()-1);
                            this.data.addAll(list);
                            gridAdapter.setDataList(this.data);
                            gridAdapter.notifyDataSetChanged();
                        }else {
                            this.data.addAll(this.data.size() - 1, list);
                            gridAdapter.setDataList(this.data);
                            gridAdapter.notifyDataSetChanged();
                        }
                    }

                }
                break;
            case CARMER:
                if (resultCode ==RESULT_OK){
                    // A result carrying a content URI is resolved to a file path through the media
                    // store; otherwise the path prepared in goToTakePicture is used, so picPath
                    // must be set before the camera is launched.
                    String filePath;
                    if (data != null && data.getData() != null) {
                        filePath = MessagePhotoUtils.queryPathFromMediaDB(this, data.getData());
                    } else {
                        filePath = picPath;
                    }
                    ImageChooseItem item = new ImageChooseItem();
                    item.imagePath = filePath;
                    // A size below 9 means at most 8 entries including the placeholder, so the
                    // photo is inserted at the adapter's last index, before the placeholder; at
                    // size 9 the placeholder is removed and the photo appended as the ninth image.
                    if(this.data.size() < 9){
                        this.data.add(gridAdapter.getCount()-1,item);
                    }else{
                        this.data.remove(gridAdapter.getCount()-1);
                        this.data.add(item);
                    }
                    gridAdapter.setDataList(this.data);
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            case LIULAN:
                if (resultCode ==RESULT_OK){
                    // The browser returns the whole surviving list under "dataSour", which
                    // replaces the grid contents; the placeholder is added back when fewer than
                    // nine remain, for example after deleting one of nine images.
                    List<ImageChooseItem> listData = (List<ImageChooseItem>) data.getSerializableExtra("dataSour");
                    this.data.clear();
                    this.data.addAll(listData);
                    if(this.data.size() <9){
                        ImageChooseItem item = new ImageChooseItem();
                        item.type =-1;
                        this.data.add(item);
                    }
                    gridAdapter.setDataList(this.data);
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Built on first use and reused by later calls to showPickDialog.
     */
    private RegisterChooseDialog picChooseDialog;
    private String picPath;
    /**
     * Generates a file name and camera target path, keeps the path in picPath for the CARMER
     * result, and launches the capture intent.
     */
    private void goToTakePicture() {
        String tmpPhotoName = MessagePhotoUtils.generateFileName(1);
        picPath = MessagePhotoUtils.pathForNewCamera(this, tmpPhotoName, 1);
        Log.e("chat",picPath);
        Intent intent = MessagePhotoUtils.getTakePhotoIntent(this, picPath);
        startActivityForResult(intent, CARMER);
    }

    /**
     * The gallery choice needs storage permission, the camera choice needs camera and then storage
     * permission; the gallery path dismisses the dialog only once permission is granted, while the
     * camera path dismisses it at once.
     */
    private void showPickDialog(){
        if (picChooseDialog == null) {
            picChooseDialog =
                    new RegisterChooseDialog(AddDymicActivity.this, R.style.MyDialog);
            picChooseDialog.setTitleVisible(View.GONE);
            picChooseDialog.setListener(new ChooseDialogListener() {
                @Override
                public void onSecondClick() {
                    checkStoragePression(new BaseActivity.OnCheckStoragePression() {
                        @Override
                        public void onCheckStoragePression(boolean hasPermission) {
                            if (hasPermission) {
                        Intent intent = new Intent(AddDymicActivity.this,ChoosePhotoActivity.class);
                          intent.putExtra("checkData",(Serializable)gridAdapter.getTypeZero());
                        startActivityForResult(intent, TAKEPHONO);
                        picChooseDialog.dismiss();
                            }
                        }
                    });
                }
                @Override
                public void onFirstClick() {
                    checkCameraPression(new OnCheckCameraPression() {
                        @Override
                        public void onCheckCameraPression(boolean haspermission) {
                            if (haspermission) {
                                checkStoragePression(new BaseActivity.OnCheckStoragePression() {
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
                    picChooseDialog.dismiss();
                }
            });
        }
        picChooseDialog.show();
    }


    private final int UPDATA_LIST_IMG_MSG = 0x0000;
    private List<File> fileList = new ArrayList();
    private List<String> mImgUrlList = new ArrayList();
    private String objectKey = "";
    public static final int SUCCESSED = 1;
    public static final int FAIL = 2;
    /**
     * Empty title; both the back action and the right-hand send action hide the soft keyboard
     * first, so it is not left showing after the screen closes.
     */
    private void initTitleView() {
        titleView.setTitle("");
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(search_friend);
                finish();
            }
        });
        titleView.setRightText(getResources().getString(R.string.send));
        titleView.setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(search_friend);
                send();
            }
        });
    }


    /**
     * Gets the InputMethodManager from the application context held by GlobalContext and hides the
     * keyboard by the edit text's window token.
     */
    private void hideKeyboard(EditText et) {
        InputMethodManager mInputMethodManager = (InputMethodManager)GlobalContext.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }



    /**
     * Acts only for a logged-in session. It returns quietly when the trimmed text is empty and
     * getTypeZero has no items. The broadcast carries the untrimmed text under "contnt" and the
     * image list under "imagelist", and a receiver must read those exact keys.
     */
    public void send() {
        if(Session.getInstance(this).isLogin()){
            hideKeyboard(search_friend);
            String context = search_friend.getText().toString().trim();
            if (TextUtils.isEmpty(context) && gridAdapter.getTypeZero().size() <=0) {
                return;
            }




            Intent intent = new Intent();
            intent.setAction("send_friend_circle");
            intent.putExtra("imagelist",(Serializable)gridAdapter.getTypeZero());
            intent.putExtra("contnt",search_friend.getText().toString());
            sendBroadcast(intent);
            finish();

        }
    }


}
