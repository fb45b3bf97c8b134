/*
 * Shows a QR code that encodes a JSON object with "type" and "data" keys, built from the two
 * string extras of the launching intent. onCreate closes the screen before touching those views
 * when either extra is missing or empty. Otherwise initView renders the code at 200 dp converted
 * to pixels.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.tellator.buyplus.R;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.IMUtils;
import com.tellator.buyplus.utils.QRCodeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCodeActivity extends BaseActivity{

    private View bottom_layout;
    private View head_bar;
    private TitleView titleView;

    private ImageView code_img;

    private String type = "";
    private String data = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_code);
        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);

        type = getIntent().getStringExtra("type");
        data = getIntent().getStringExtra("data");

        // The return keeps initView from running after finish(), since both values are needed for
        // the QR content.
        if(TextUtils.isEmpty(type)||TextUtils.isEmpty(data)){

            finish();
            return;
        }
        initTitleView();
        initView();
    }

    private void initTitleView() {
        titleView.setTitle(getResources().getString(R.string.ew_code));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initView() {
        code_img = (ImageView)findViewById(R.id.code_img);

        JSONObject object = new JSONObject();
        try {
            object.put("type",type);
            object.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If put throws, the object is encoded with whatever keys were added before the exception.
        String qrContent = object.toString();

        try {
            // The size is converted from dp, so the code keeps the same physical size on every
            // screen density. An encoding failure leaves the ImageView without a bitmap.
            code_img.setImageBitmap(QRCodeUtil.createQRCode(qrContent, IMUtils.dip2px(this,200)));

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
