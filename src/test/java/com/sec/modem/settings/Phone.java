/*
 * The start: Robolectric plays Android's part for the app, and this class does the host's part and
 * no more. It delivers broadcasts to the receivers that the manifest resolves, starts the services
 * and activities that they ask for, answers the bind to the phone's RIL service with the stand-in in
 * stubs/, prints each screen and saves it as a PNG under target/. The tests use the same host.
 * Left out of the default test run: mvn -q test -Dtest=Phone -Ddial=638 (see README).
 */
package com.sec.modem.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.phone.SecPhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Phone {
    public static final Map<Class<?>, ServiceController<Service>> services = new LinkedHashMap<>();
    private static int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Powers the phone on: free space on the data partition (in MB) and the RIL service to bind. */
    public static void boot(long freeMb) {
        services.clear();
        int blocks = (int) (freeMb * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.sec.phone", "com.sec.phone.SecPhoneService"),
                Robolectric.buildService(SecPhoneService.class).create().get().onBind(null));
    }

    public static void device(String key, String value) {
        ShadowSystemProperties.override(key, value);
    }

    /** Delivers a broadcast to each receiver that the manifest resolves for it, then hosts what they ask. */
    public static Activity send(Intent intent) throws Exception {
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app(), intent);
        }
        return host();
    }

    /** The dialer's secret code broadcast. */
    public static Activity dial(String code) throws Exception {
        return send(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code)));
    }

    /**
     * Starts (or hands the intent to the running instance of) each service the app asked for, launches
     * each activity it asked for, and returns the last one launched.
     */
    @SuppressWarnings("unchecked")
    public static Activity host() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        Activity launched = null;
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : new ComponentName(app(), app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
            Class<Service> type = (Class<Service>) Class.forName(component.getClassName());
            ServiceController<Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            idle();
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            if (notification != null && !shadowOf(service.get()).isForegroundStopped()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            launched = open(intent);
        }
        return launched;
    }

    /** Launches an activity by explicit intent, as am start -n would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what the app's threads posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits as a person would, while the main thread keeps running. */
    public static void pause(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Stops each service that the host started, as Android does when it ends them. */
    public static void destroyServices() {
        for (ServiceController<Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        idle();
    }

    @Test
    public void run() throws Exception {
        boot(Long.getLong("free", 2048));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("device.")) {
                device(name.substring("device.".length()), System.getProperty(name));
            }
        }
        if (System.getProperty("dial") != null) {
            show(dial(System.getProperty("dial")));
        }
        if (System.getProperty("send") != null) {
            for (String action : System.getProperty("send").split(",")) {
                Intent intent = new Intent(action);
                if (System.getProperty("ss") != null) {
                    intent.putExtra("ss", System.getProperty("ss"));
                }
                show(send(intent));
                pause(5000);
            }
        }
        if (System.getProperty("open") != null) {
            show(open(new Intent().setClassName(app(), activityNamed(System.getProperty("open")))));
        }
        pause(3000);
        destroyServices();
        pause(1000);

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log " + "  VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
        }
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
                        + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
    }

    private static String activityNamed(String name) throws Exception {
        for (ActivityInfo info : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    /** Prints a screen, one line a view, and saves it as target/CLASS.png. */
    private static void show(Activity activity) throws Exception {
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + activity.getClass().getSimpleName());
        print(root.findViewById(android.R.id.content), "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
        }
        if (!view.isShown()) {
            line.append(" hidden");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
