package com.tellator.buyplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.tribe.YWTribeCreationParam;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.tellator.buyplus.activity.LoginActivity;
import com.tellator.buyplus.activity.MyCodeActivity;
import com.tellator.buyplus.activity.WelcomeActivity;
import com.tellator.buyplus.server.BackendServer;
import com.tellator.buyplus.utils.LoginSampleHelper;

import com.tellator.buyplus.bean.AlbumHelper;
import com.tellator.buyplus.bean.Session;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.ui.commonet.SmileyParser;
import com.tellator.buyplus.ui.media.MediaPlayerUtils;
import com.tellator.buyplus.utils.IMNotification;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.concurrent.Callable;

/** Starts the backend stand-in and walks a user through the app's own screens. */
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start(URI.create(System.getProperty("buyplus.server")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }

    /** The app's singletons outlive a Robolectric application: start each test from a new process state. */
    @Before
    public void newProcess() throws Exception {
        setStatic(Session.class, "session", null);
        setStatic(IMNotification.class, "iMNotification", null);
        // the chat a screen left open would silence notifications of a later test's peer with the same id
        setStatic(IMNotification.class, "viewingRemoteFrom", null);
        setStatic(IMNotification.class, "miRemoteFrom", null);
        setStatic(MediaPlayerUtils.class, "mInstance", null);
        setStatic(SmileyParser.class, "sInstance", null);
        setStatic(AlbumHelper.class, "instance", null);
        setStatic(HttpUtils.class, "oss", null);
        setStatic(LoginSampleHelper.class, "sInstance", new LoginSampleHelper());
        RuntimeEnvironment.getApplication().onCreate();
        // Robolectric starts no service on bindService: FileDownloader gets its service's binder as on a device.
        // There the service runs in a process of its own; here it shares the message flow, which stays the app's.
        Application app = RuntimeEnvironment.getApplication();
        Intent downloader = new Intent(app, FileDownloadService.SeparateProcessService.class);
        IBinder downloaderService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class,
                downloader).create().get().onBind(downloader);
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(downloader, downloader.getComponent(),
                downloaderService);
    }

    @After
    public void endProcess() {
        // the next test binds its own downloader service
        FileDownloader.getImpl().unBindService();
        // image loads still running would draw into this test's windows while the next test starts
        ImageLoader.getInstance().stop();
        // so would any other late answer: close the windows
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View root : new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())) {
            windows.removeViewImmediate(root);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for fifteen seconds at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /** Starts the app from its launcher and returns the screen it opens. */
    public static Intent launch() throws Exception {
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return welcome.isFinishing();
            }
        });
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** Logs in on LoginActivity as a user would: country, code request, code, login. Returns the screen opened next. */
    public static Intent login(String phone) throws Exception {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.country_text).performClick();
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final ListView countries = (ListView) popup.getContentView().findViewById(R.id.lv_cars_type);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countries.getAdapter().getCount() > 0;
            }
        });
        countries.performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.et_login_phonenum)).setText(phone);
        // a second login of the phone waits for the new code, not the one issued before
        final String oldCode = BackendServer.smsCode(phone);
        activity.findViewById(R.id.et_resend_button).performClick();
        final String phoneNumber = phone;
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String code = BackendServer.smsCode(phoneNumber);
                return code != null && !code.equals(oldCode);
            }
        });
        ((EditText) activity.findViewById(R.id.et_reg_code)).setText(BackendServer.smsCode(phone));
        activity.findViewById(R.id.login_button).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // the code countdown's timer outlives the screen; its ticks would redraw it while the next test starts
        Field timer = LoginActivity.class.getDeclaredField("registeredTimer");
        timer.setAccessible(true);
        if (timer.get(activity) != null) {
            ((Timer) timer.get(activity)).cancel();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A registered user with a head image, logged in and on the main screen. */
    public static JSONObject loginRegistered(String phone, String nickName) throws Exception {
        JSONObject user = BackendServer.register(phone, nickName);
        login(phone);
        return user;
    }

    /** Another person: a backend user whose IM account is logged in on a second core in this JVM. */
    public static YWIMCore peer(String phone, String nickName) throws Exception {
        JSONObject user = BackendServer.register(phone, nickName);
        final YWIMCore core = YWAPI.createIMCore(user.getString("aliUserid"), LoginSampleHelper.APP_KEY);
        final boolean[] done = new boolean[1];
        core.getLoginService().login(YWLoginParam.createLoginParam(user.getString("aliUserid"),
                user.getString("aliPassword")), new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                done[0] = true;
            }

            @Override
            public void onError(int code, String info) {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return core;
    }

    /** Makes the peer the app user's IM friend: the peer asks, the user accepts. */
    public static void befriend(YWIMCore peer) throws Exception {
        YWIMCore me = LoginSampleHelper.getInstance().getIMKit();
        peer.getContactService().addContact(me.getLoginUserId(), LoginSampleHelper.APP_KEY, "", "hi", null);
        me.getContactService().ackAddContact(peer.getLoginUserId(), LoginSampleHelper.APP_KEY, true, "", null);
        idleFor(50);
    }

    /** A group the owner creates with the app's user as a member; returns its id. */
    public static long tribeWithMe(YWIMCore owner, String name) throws Exception {
        YWTribeCreationParam param = new YWTribeCreationParam();
        param.setTribeName(name);
        param.setUsers(Collections.singletonList(LoginSampleHelper.getInstance().getIMKit().getLoginUserId()));
        owner.getTribeService().createTribe(null, param);
        idleFor(100);
        return owner.getTribeService().getAllTribes().get(0).getTribeId();
    }

    public static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The text of the QR code the code screen shows. */
    public static String qrCode(MyCodeActivity code) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.code_img)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
