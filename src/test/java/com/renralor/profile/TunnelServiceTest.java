package com.renralor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.example.selfvpn.NativeBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stub.shadow.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private static final String GAME = "com.tencent.tmgp.codev";
    private static final String DEVICE_ID = "0123456789abcdef0123456789abcdef";
    private static final String DEVICE_TOKEN = DEVICE_ID + DEVICE_ID;

    private Context context;
    private ServiceController<TunnelService> controller;

    @Before public void setUp() {
        TestSupport.reset();
        ShadowVpnServiceBuilder.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        if (controller != null) controller.destroy();
        ShadowLooper.idleMainLooper();
    }

    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static Intent connectIntent(boolean test) {
        Intent intent = new Intent().putExtra("test", test);
        if (test) intent.putExtra("server", "127.0.0.1:4433").putExtra("name", "127.0.0.1");
        return intent;
    }

    /** Starts (or restarts) the service with the intent and waits for its "vpn-start-N" thread. */
    private TunnelService start(Intent intent) throws Exception {
        if (controller == null) {
            controller = Robolectric.buildService(TunnelService.class, intent).create().startCommand(0, 1);
        } else {
            controller.get().onStartCommand(intent, 0, 2);
        }
        String name = "vpn-start-" + TunnelService.sessionCounter.get();
        Thread worker = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (name.equals(t.getName())) worker = t;
        for (int i = 0; i < 200 && worker != null && worker.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            worker.join(50);
        }
        assertFalse("start thread still running", worker != null && worker.isAlive());
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private void stop() {
        controller.get().onStartCommand(new Intent("STOP"), 0, 3);
        ShadowLooper.idleMainLooper();
    }

    private File file(String name) { return new File(context.getFilesDir(), name); }

    private void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject nativeStatus() throws Exception { return new JSONObject(NativeBridge.status()); }

    @Test public void connectThenStopTearsDownTunnel() throws Exception {
        TestSupport.grantLease(context);
        installGame();
        start(connectIntent(false));
        assertEquals("已连接自有服务器，外观选择自动保存。", TunnelService.statusMessage);
        assertTrue(TunnelService.running);
        JSONObject status = new JSONObject(TunnelService.statusJson);
        assertTrue(status.getBoolean("connected"));
        assertTrue(status.getJSONObject("native").getBoolean("current_connected"));
        assertEquals(GAME, ShadowVpnServiceBuilder.lastAllowedApplication());
        assertEquals(1, ShadowVpnServiceBuilder.establishCount());

        stop();
        assertFalse(TunnelService.running);
        assertFalse(nativeStatus().getBoolean("current_connected"));
        assertEquals("{}", TunnelService.statusJson);
        assertEquals("已断开连接", TunnelService.statusMessage);
    }

    @Test public void leaseEndingStopsTunnel() throws Exception {
        LicenseManager manager = TestSupport.grantLease(context);
        installGame();
        start(connectIntent(false));
        assertTrue(TunnelService.running);

        manager.license = null;
        manager.notifyStatus("x");
        ShadowLooper.idleMainLooper();
        assertFalse(TunnelService.running);
        assertFalse(nativeStatus().getBoolean("current_connected"));
        assertEquals("x", TunnelService.statusMessage);
        stop();
    }

    @Test public void selfTestPassesWithImportedSession() throws Exception {
        TestSupport.grantLease(context);
        write("session.json", "{\"ticket\":\"t\",\"signature\":\"s\",\"client_session_seconds\":120}");
        start(connectIntent(true));
        assertTrue(TunnelService.running);
        assertEquals(context.getPackageName(), ShadowVpnServiceBuilder.lastAllowedApplication());
        assertEquals("127.0.0.1:4433", nativeStatus().getString("server"));
        boolean ok = false;
        for (int i = 0; i < 100 && !ok; i++) {
            ShadowLooper.idleMainLooper();
            ok = file("selftest-result.json").exists() && read("selftest-result.json").optBoolean("ok");
            if (!ok) Thread.sleep(50);
        }
        assertTrue("self-test result not ok", ok);
        assertFalse("imported session must be consumed", file("session.json").exists());
        stop();
    }

    @Test public void selfTestFailsWithoutOrWithBadSession() throws Exception {
        TestSupport.grantLease(context);
        start(connectIntent(true));
        JSONObject result = read("selftest-result.json");
        assertFalse(result.getBoolean("ok"));
        assertEquals("请先导入设备配置", result.getString("message"));
        assertEquals("连接失败：请先导入设备配置", TunnelService.statusMessage);
        assertFalse(TunnelService.running);

        write("session.json", "{\"ticket\":\"t\",\"signature\":\"s\",\"client_session_seconds\":30}");
        start(connectIntent(true));
        result = read("selftest-result.json");
        assertFalse(result.getBoolean("ok"));
        assertTrue(result.getString("message"), result.getString("message").contains("client_session_seconds"));
        assertTrue(TunnelService.statusMessage.startsWith("连接失败："));
        assertFalse(TunnelService.running);
        assertEquals(0, ShadowVpnServiceBuilder.establishCount());
        stop();
    }

    @Test public void connectFailsWithoutLeaseOrGame() throws Exception {
        installGame();
        start(connectIntent(false));
        assertEquals("连接失败：请先验证KK卡密", TunnelService.statusMessage);
        assertFalse(TunnelService.running);
        assertEquals("start_failure", read("game-status.json").getString("failure_stage"));

        shadowOf(context.getPackageManager()).removePackage(GAME);
        TestSupport.grantLease(context);
        start(connectIntent(false));
        assertTrue(TunnelService.statusMessage, TunnelService.statusMessage.startsWith("连接失败："));
        assertFalse(TunnelService.running);
        JSONObject game = read("game-status.json");
        assertEquals("start_failure", game.getString("failure_stage"));
        assertTrue(game.getBoolean("ended"));
        assertEquals(0, ShadowVpnServiceBuilder.establishCount());
        stop();
    }

    @Test public void importedDeviceConfigIsStoredAndUsed() throws Exception {
        TestSupport.grantLease(context);
        installGame();
        write("device-import.json", new JSONObject().put("device_id", DEVICE_ID).put("device_token", DEVICE_TOKEN)
                .put("server", "203.0.113.10:4433").put("name", "203.0.113.10").toString());
        start(connectIntent(false));
        assertEquals("已连接自有服务器，外观选择自动保存。", TunnelService.statusMessage);
        assertFalse(file("device-import.json").exists());
        assertTrue(file("device.enc").exists());
        assertFalse("device.enc must be encrypted",
                new String(Files.readAllBytes(file("device.enc").toPath()), StandardCharsets.ISO_8859_1)
                        .contains(DEVICE_TOKEN));
        assertEquals("203.0.113.10:443", nativeStatus().getString("server"));
        assertEquals("203.0.113.10:443",
                new JSONObject(TunnelService.statusJson).getJSONObject("native").getString("server"));
        stop();
    }

    @Test public void badDeviceConfigFailsConnect() throws Exception {
        TestSupport.grantLease(context);
        installGame();
        write("device-import.json", new JSONObject().put("device_id", DEVICE_ID).put("device_token", DEVICE_TOKEN)
                .put("server", "203.0.113.10:4433").put("name", "203.0.113.58").toString());
        start(connectIntent(false));
        assertEquals("连接失败：服务器配置不匹配", TunnelService.statusMessage);
        assertFalse(file("device-import.json").exists());
        assertFalse(file("device.enc").exists());
        assertFalse(TunnelService.running);

        Files.write(file("device.enc").toPath(), new byte[10]);
        start(connectIntent(false));
        assertEquals("连接失败：设备配置损坏", TunnelService.statusMessage);
        assertFalse(TunnelService.running);
        assertEquals(0, ShadowVpnServiceBuilder.establishCount());
        stop();
    }
}
