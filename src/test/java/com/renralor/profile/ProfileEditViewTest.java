package com.renralor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.example.selfvpn.NativeBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditViewTest {
    private Application context;
    private ProfileEditView view;

    @Before public void setUp() {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        // The 我的 page's editor, as MainActivity builds it.
        view = Robolectric.buildActivity(MainActivity.class).setup().get().profileEditor;
    }

    private void save() { TestSupport.findText(view, "保存显示").performClick(); }

    private void assertPanels(int visible) {
        View[] panels = {view.basicPanel, view.homePanel, view.seasonPanel};
        for (int i = 0; i < 3; i++) assertEquals(i == visible ? View.VISIBLE : View.GONE, panels[i].getVisibility());
    }

    @Test public void tabsShowExactlyOnePanel() {
        assertPanels(0);
        view.tabSeason.performClick();
        assertPanels(2);
        view.tabHome.performClick();
        assertPanels(1);
        view.tabName.performClick();
        assertPanels(0);
    }

    @Test public void saveWithoutCardIsRefused() {
        view.nicknameField.setText("小明");
        save();
        assertEquals("请先验证KK卡密", ShadowToast.getTextOfLatestToast());
        assertFalse(SelfDisplayStore.prefs(context).contains("values"));
    }

    @Test public void saveStoresValuesAndReloads() throws Exception {
        TestSupport.grantLease(context);
        view.nicknameField.setText("  小明  ");
        view.pointsField.setText("1200");
        view.rankSpinner.setSelection(1);            // 未定级 (0) is a real value
        view.eliteLevelSpinner.setSelection(3);
        view.hallSeasonsSpinner.setSelection(1);     // "0 个赛季"
        view.passLevelField.setText("56");
        view.passTypeSpinner.setSelection(3);
        save();
        JSONObject saved = SelfDisplayStore.loadValues(context);
        assertEquals("{\"nickname\":\"小明\",\"rank\":0,\"points\":1200,\"elite_level\":3,"
                + "\"pass_level\":56,\"hall_seasons\":0,\"pass_type\":2}", saved.toString());
        assertEquals("已保存到本机，等待同步", view.noticeText.getText().toString());
        assertEquals(SelfDisplayStore.statusMessage, view.noticeText.getText().toString());
        // A new editor shows what was stored.
        ProfileEditView again = new ProfileEditView(context, false, 2, true);
        assertEquals("小明", again.nicknameField.getText().toString());
        assertEquals(1, again.rankSpinner.getSelectedItemPosition());
        assertEquals(3, again.eliteLevelSpinner.getSelectedItemPosition());
        assertEquals(1, again.hallSeasonsSpinner.getSelectedItemPosition());
        assertEquals(3, again.passTypeSpinner.getSelectedItemPosition());
        assertEquals("", again.rPointsField.getText().toString());
    }

    @Test public void invalidInputCancelsWholeSave() {
        TestSupport.grantLease(context);
        view.nicknameField.setText("小明");
        save();
        String stored = SelfDisplayStore.loadValues(context).toString();
        String[][] cases = {
                {"一二三四五六七八九十一二三四五六七", "", "名字最多 16 个字，且不超过 48 字节"},
                {"\uD83D\uDE00".repeat(16), "", "名字最多 16 个字，且不超过 48 字节"},
                {"a<b", "", "名字不能包含控制字符或 < > &"},
                {"小红", "0", "通行证展示等级须为 1–56"},
                {"小红", "57", "通行证展示等级须为 1–56"}};
        for (String[] c : cases) {
            view.nicknameField.setText(c[0]);
            view.passLevelField.setText(c[1]);
            save();
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            assertEquals(stored, SelfDisplayStore.loadValues(context).toString());
        }
    }

    @Test public void restoreDefaultsClearsOnlyCurrentTab() throws Exception {
        TestSupport.grantLease(context);
        view.nicknameField.setText("小明");
        view.rankSpinner.setSelection(5);
        view.popularityField.setText("99");
        view.likesField.setText("7");
        view.historyRankSpinner.setSelection(4);
        view.eliteLevelSpinner.setSelection(2);
        save();
        view.tabHome.performClick();
        TestSupport.findText(view, "本页恢复默认").performClick();
        assertEquals("", view.popularityField.getText().toString());
        assertEquals("", view.likesField.getText().toString());
        assertEquals(0, view.historyRankSpinner.getSelectedItemPosition());
        assertEquals(0, view.eliteLevelSpinner.getSelectedItemPosition());
        assertEquals("小明", view.nicknameField.getText().toString());
        assertEquals(5, view.rankSpinner.getSelectedItemPosition());
        assertEquals("{\"nickname\":\"小明\",\"rank\":" + view.rankValues.get(5) + "}",
                SelfDisplayStore.loadValues(context).toString());
    }

    @Test public void saveSyncsThroughNativeCore() throws Exception {
        TestSupport.grantLease(context);
        TunnelService.running = true;
        String started = NativeBridge.start("{}", "tok", "127.0.0.1", "", 1400, false, System.nanoTime(), false);
        try {
            assertEquals(true, new JSONObject(started).optBoolean("ok"));
            view.nicknameField.setText("小明");
            view.likesField.setText("42");
            save();
            SelfDisplayStore.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals("资料已同步云端，游戏内修改尚未接入", SelfDisplayStore.statusMessage);
            assertFalse(SelfDisplayStore.prefs(context).getBoolean("dirty", true));
            byte[] answer = NativeBridge.display("{\"action\":\"get\"}".getBytes(StandardCharsets.UTF_8));
            JSONObject values = new JSONObject(new String(answer, StandardCharsets.UTF_8)).getJSONObject("values");
            assertEquals("小明", values.getString("nickname"));
            assertEquals(42, values.getLong("likes"));
            assertEquals(values.toString(), SelfDisplayStore.loadValues(context).toString());
        } finally {
            NativeBridge.stop();
        }
    }

    @Test public void tickPullsTheTunnelsValuesAndShowsTheStatus() throws Exception {
        TestSupport.grantLease(context);
        TunnelService.running = true;
        NativeBridge.start("{}", "tok", "127.0.0.1", "", 1400, false, System.nanoTime(), false);
        try {
            NativeBridge.display("{\"action\":\"set\",\"values\":{\"nickname\":\"云端\"}}".getBytes(StandardCharsets.UTF_8));
            // Pulls wait 15 s after the last one; the tick asks every second.
            TestSupport.idle(15_000);
            SelfDisplayStore.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            assertEquals("云端", SelfDisplayStore.loadValues(context).getString("nickname"));
            TestSupport.idle(1000);
            assertEquals("已读取云端配置", view.noticeText.getText().toString());
        } finally {
            NativeBridge.stop();
        }
    }
}
