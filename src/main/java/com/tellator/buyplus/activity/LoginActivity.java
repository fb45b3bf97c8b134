/*
 * Phone-number login with an SMS verification code, followed by a login to the IM SDK. The screen
 * restores the last user name and country from the session's preferences. The resend button and
 * the annotation text both request a code through getCode, and its reply plus a one-second Timer
 * drive a 60-second countdown inside handler. The login button checks country, phone and code,
 * shows a progress dialog and passes handler to HttpUtils.login. Handler messages then chain the
 * IM login and, on success, open either the head-icon upload screen or the main screen.
 */
package com.tellator.buyplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.loopj.android.http.RequestParams;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.CountryInfo;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.bean.User;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.http.HttpResponseCallback;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.http.Response;
import com.tellator.buyplus.interfaces.ThemeChangeInterface;
import com.tellator.buyplus.ui.ChooseCityPopup;
import com.tellator.buyplus.ui.ChooseCitynterface;
import com.tellator.buyplus.ui.TitleView;
import com.tellator.buyplus.utils.DeviceUuidFactory;
import com.tellator.buyplus.utils.LoginSampleHelper;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登陆
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        ThemeChangeInterface, ChooseCitynterface {

    public static String EXTRAS_LOGIN_NAME = "login_name";

    /**
     * These are handler message codes. REST_TIME carries the remaining countdown seconds in arg1,
     * and the two GET_CODE values report the result of the SMS code request.
     */
    private static final int REST_TIME = 0;
    private static final int GET_CODE_SUCCESS = 301;
    private static final int GET_CODE_ERROR = 300;

    private EditText codeText;
    private EditText phoneText;
    private TextView loginBtn;
    private TextView annotation;
    private TextView et_resend_button;

    private TextView country_text;

    /**
     * Seconds left before another code can be requested. The timer thread counts it down, and it
     * is reset to 60 when the countdown ends or a request fails with a timer running.
     */
    private int registeredRestTime = 60;
    private Timer registeredTimer;

    private View bottom_layout;
    private View head_bar;
    private TitleView titleView;

    private ProgressDialog releaseDialog;
    /**
     * The selected country. It stays null until restored from preferences or chosen in the popup,
     * and both the code requests and the login refuse to proceed while it is null.
     */
    private CountryInfo countryInfo = null;

    private ChooseCityPopup popup;

    String userName;


    /**
     * Any session login or logout closes this screen through updateView. User fetches and updates
     * are ignored.
     */
    private Session.OnLoginToLogOutListener loginListener = new Session.OnLoginToLogOutListener() {

        public void OnLogout() {
            updateView();
        }

        public void OnLogin() {
            updateView();
        }

        public void OnGetUser(User user) {
        }

        public void OnUpDate() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_layout);
        // finish() only marks the activity to close. The rest of onCreate still runs, so the views
        // are set up regardless.
        if (!isTaskRoot()) {
            finish();
        }
        bottom_layout = findViewById(R.id.boom_view);
        head_bar = findViewById(R.id.head_bar);
        titleView = (TitleView) findViewById(R.id.titleView);
        super.setStatusBarCol(bottom_layout);
        initTitleView();

        init(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init(getIntent());
    }

    private void initTitleView() {
        titleView.setTitle(getResources().getString(R.string.login_text));
        titleView.setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Binds the views and click handlers, registers loginListener with the session, and reads
     * sessionUserName and the three country_* preferences. A country is restored only when id,
     * name and code are all non-empty, so a partly saved country leaves countryInfo unchanged.
     */
    public void init(Intent intent) {

        country_text = (TextView) findViewById(R.id.country_text);
        country_text.setOnClickListener(this);

        phoneText = (EditText) findViewById(R.id.et_login_phonenum);
        codeText = (EditText) findViewById(R.id.et_reg_code);
        loginBtn = (TextView) findViewById(R.id.login_button);
        annotation = (TextView) findViewById(R.id.text_annotation);
        annotation.setOnClickListener(this);

        loginBtn.setOnClickListener(this);

        et_resend_button = (TextView) findViewById(R.id.et_resend_button);
        et_resend_button.setOnClickListener(this);

        Session session = Session.getInstance(this);
        session.addLoginToLogOutListener(loginListener);

        userName = session.getSp().getString("sessionUserName", "");
        String country_id = session.getSp().getString("country_id", "");
        String country_name = session.getSp().getString("country_name", "");
        String country_code = session.getSp().getString("country_code", "");


        if (!TextUtils.isEmpty(country_id) && !TextUtils.isEmpty(country_name) && !TextUtils.isEmpty(country_code)) {

            countryInfo = new CountryInfo();
            countryInfo.setCode(country_code);
            countryInfo.setId(country_id);
            countryInfo.setName(country_name);
        }


        initData(intent);

    }

    private void initData(Intent intent) {

        phoneText.setText(userName);
        // Places the cursor after the restored name, so typing appends to it.
        phoneText.setSelection(phoneText.getText().length());
        if (countryInfo != null) {
            // Shows the name and dial code separated by a space, the same format setCountry uses.
            country_text.setText(countryInfo.getName() + " " + countryInfo.getCode());
        }
    }


    public void updateView() {
        finish();
    }

    @Override
    public void onDestroy() {
        // Removes the listener registered in init and stops any running countdown, so the timer
        // thread stops posting to handler once the screen is gone.
        Session.getInstance(null).removeLoginToLogOutListener(loginListener);
        if (registeredTimer != null) {
            registeredTimer.cancel();
        }
        if (releaseDialog != null) {
            releaseDialog.dismiss();
            releaseDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 登入阿里IM
     */

    public void aliLogin(String userid, String pwd) {
        // The IM kit is initialised with the user id before login_Sample runs. The callback turns
        // success and failure into handler messages 103 and 104, which are handled on handler's
        // thread.
        LoginSampleHelper.getInstance().initIMKit(userid, LoginSampleHelper.APP_KEY);
        LoginSampleHelper.getInstance().login_Sample(userid, pwd, new IWxCallback() {
            @Override
            public void onSuccess(Object... arg0) {
                handler.sendEmptyMessage(103);
            }

            @Override
            public void onProgress(int arg0) {
            }

            @Override
            public void onError(int errCode, String description) {
                handler.sendEmptyMessage(104);
            }
        });
    }

    /**
     * Checks run in the order country, phone, code, so only the first missing item is reported. A
     * dialog is created only when none is showing, so repeated taps do not stack dialogs.
     */
    public void gotoLogin() {

        String phone = phoneText.getText().toString();
        String pwd = codeText.getText().toString();

        if (countryInfo == null) {
            toast(R.string.please_choose_country);
            return;
        } else if (TextUtils.isEmpty(phone)) {
            toast(R.string.please_mobile_phone_number);
            return;
        } else if (TextUtils.isEmpty(pwd)) {
            toast(R.string.please_input_code);
            return;
        }

        if ((releaseDialog == null) || (!releaseDialog.isShowing())) {
            releaseDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Logining), false);
        }
        HttpUtils.login(countryInfo.getId(), phone, pwd, "0", "", "", handler);
    }


    private void hideKeyboard(EditText et) {
        InputMethodManager mInputMethodManager = (InputMethodManager) GlobalContext
                .getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    public void onClick(View v) {
        if (v == loginBtn) {
            hideKeyboard(codeText);
            gotoLogin();

        } else if (v == country_text) {
            // A new popup is built on each tap and shown below the title bar.
            popup = new ChooseCityPopup(this, this);

            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                popup.showAsDropDown(titleView);
            }
        } else if (v == et_resend_button) {
            String phone = phoneText.getText().toString();
            codeText.getText().toString();
            // Phone is checked before country here, the reverse of gotoLogin's order, so when both
            // are missing a different toast appears.
            if (TextUtils.isEmpty(phone)) {
                toast(R.string.please_mobile_phone_number);
                return;
            } else if (countryInfo == null) {
                toast(R.string.please_choose_country);
                return;
            }

            // This button requests verification type "1". The annotation link below requests type
            // "2" after the same checks.
            setResendTime("1");
        } else if (v == annotation) {
            String phone = phoneText.getText().toString();
            codeText.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                toast(R.string.please_mobile_phone_number);
                return;
            } else if (countryInfo == null) {
                toast(R.string.please_choose_country);
                return;
            }

            setResendTime("2");
        }
    }


    /**
     * Both request triggers are disabled before the request goes out, so repeated taps cannot send
     * a second one. The handler turns them back on after an error or when the countdown reaches
     * zero. Clearing registeredTimer makes GET_CODE_ERROR skip the countdown reset for this
     * attempt.
     */
    private void setResendTime(String type) {
        et_resend_button.setEnabled(false);
        annotation.setEnabled(false);
        registeredTimer = null;


        getCode(type);
    }

    /**
     * Builds the SMS request from the phone, purpose "1", the caller's type, the country id and
     * this device's UUID. AsyncHttpHelp packs these under the method name
     * get.sms.verification.code. If building throws, an empty RequestParams is posted instead.
     */
    public void getCode(String verifyType) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("phone", phoneText.getText().toString());
        map.put("purpose", "1");
        map.put("type", verifyType);
        map.put("country_id", countryInfo.getId());
        map.put("deviceToken", DeviceUuidFactory.getDeviceUuid().toString());
        RequestParams params = null;
        try {
            params = AsyncHttpHelp.buildRequestParams(map,
                    "get.sms.verification.code", null);
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            params = new RequestParams();
        }

        AsyncHttpHelp.post(false, HttpUtils.ROUTER_URL,
                params, new HttpResponseCallback() {

                    // Sends the result back through handler as GET_CODE_SUCCESS or GET_CODE_ERROR.
                    // On error, obj carries the server's message for the toast.
                    public void OnResponseCallback(Response response) {

                        if (Response.isSuccessful(response)) {
                            Message msg = new Message();
                            msg.what = GET_CODE_SUCCESS;
                            handler.sendMessage(msg);

                        } else {
                            Message msg = new Message();
                            msg.what = GET_CODE_ERROR;
                            msg.obj = response.getErrorMessage();
                            handler.sendMessage(msg);

                        }
                    }
                });
    }


    /**
     * Created with the activity on its creating thread. The HTTP, timer and IM callbacks route
     * every view update through here.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CODE_ERROR:
                    // String.valueOf turns a null error message into the text "null".
                    toast(String.valueOf(msg.obj));
                    if (registeredTimer != null) {
                        registeredTimer.cancel();
                        removeMessages(REST_TIME);
                        registeredRestTime = 60;
                        et_resend_button.setText(R.string.again_send);
                    }
                    et_resend_button.setEnabled(true);
                    annotation.setEnabled(true);
                    break;
                case GET_CODE_SUCCESS:
                    // Starts the countdown. The task runs at once and then every 1000 ms on the
                    // Timer's own thread, and it decrements before sending, so the button first
                    // shows 59 and reaches 0 after 60 ticks.
                    registeredTimer = new Timer();
                    TimerTask registeredTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = LoginActivity.REST_TIME;

                            // Keeps the count from going below zero if a tick fires after it hit 0
                            // but before the handler cancelled the timer.
                            if (registeredRestTime != 0) {
                                registeredRestTime--;
                            }
                            msg.arg1 = registeredRestTime;
                            handler.sendMessage(msg);
                        }
                    };
                    registeredTimer.schedule(registeredTimerTask, 0, 1000);
                    toast(R.string.errcode_success);
                    break;

                case REST_TIME:
                    et_resend_button.setText("(" + msg.arg1 + ")"
                            + GlobalContext.getInstance().getString(R.string.again_send));
                    et_resend_button.setEnabled(false);
                    annotation.setEnabled(false);
                    // At zero the timer is cancelled and the count reset, so a later
                    // GET_CODE_SUCCESS starts a fresh 60-second run.
                    if (msg.arg1 == 0) {
                        registeredTimer.cancel();
                        registeredRestTime = 60;
                        et_resend_button.setText(R.string.again_send);
                        et_resend_button.setEnabled(true);
                        annotation.setEnabled(true);
                    }
                    break;

                // Logs out of any earlier IM session, then logs into the IM kit with the Ali
                // credentials stored on the session's user.
                case 101:
                    LoginSampleHelper.getInstance().loginOut_Sample(null);
                    aliLogin(Session.getInstance(LoginActivity.this).getUser().getAliUserid(), Session.getInstance(LoginActivity.this).getUser().getAliPassword());
                    break;
                // Closes the progress dialog and shows the attached message text when there is
                // one.
                case 102:
                    if (releaseDialog != null) releaseDialog.dismiss();

                    if (msg.obj != null)
                        toast(String.valueOf(msg.obj));
                    break;

                // The IM login succeeded. The chosen country is saved to the session,
                // startLoginToLogOutListeners(true) is called, and isNew picks between the
                // head-icon upload screen and the main screen.
                case 103:
                    if (releaseDialog != null) releaseDialog.dismiss();

                    toast(R.string.login_successful);
                    if (countryInfo != null) {
                        Session.getInstance(LoginActivity.this).updateCountryInfo(countryInfo);
                    }


                    if (Session.getInstance(LoginActivity.this).isNew()) {
                        startActivity(new Intent(LoginActivity.this, UPloadHeadIconActivity.class));
                        Session.getInstance(LoginActivity.this).startLoginToLogOutListeners(true);
                        finish();

                    } else {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        Session.getInstance(LoginActivity.this).startLoginToLogOutListeners(true);
                        finish();
                    }


                    break;


                case 104:
                    if (releaseDialog != null) releaseDialog.dismiss();

                    toast(R.string.login_error);
                    break;
            }
        }
    };

    public void changeTheme(String theme) {

    }

    /**
     * ChooseCitynterface callback. It sets the label in the same "name code" format as initData
     * and makes this country the one later requests use.
     */
    public void setCountry(CountryInfo city) {
        country_text.setText(city.getName() + " " + city.getCode());
        countryInfo = city;
    }
}
