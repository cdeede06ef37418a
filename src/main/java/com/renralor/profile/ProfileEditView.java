/*
 * Builds a three-page form for display-only profile values and keeps it in sync with
 * SelfDisplayStore. The constructor creates the tab row, the rank tables, then the basic, home and
 * season panels with their fields, loads stored values into them, and only then wires listeners.
 * ButtonClickListener instances get index 0–2 for the tabs and 3 and 4 for the save and reset
 * buttons. showTab keeps exactly one panel visible; saveProfile validates the form and writes a
 * fresh object through SelfDisplayStore.saveValues. refreshTask runs on the main looper only while
 * the view is attached.
 */
package com.renralor.profile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/* ===================== 资料编辑器：三栏可视化保存 ===================== */
public final class ProfileEditView extends LinearLayout {
    /**
     * ownProfile selects the look: white text on borders with no side padding when true, a padded
     * white card with dark text when false.
     */
    public final boolean ownProfile; public final ViewFactory styler;
    public final Button tabName, tabHome, tabSeason;
    public final LinearLayout basicPanel, homePanel, seasonPanel;
    public final EditText nicknameField, pointsField, rPointsField, popularityField, likesField, passLevelField;
    public final Spinner rankSpinner, historyRankSpinner, lastSeasonRankSpinner, eliteLevelSpinner, hallRankSpinner,
            hallSeasonsSpinner, passTypeSpinner;
    public final TextView noticeText; public TextView titleView; public int currentTab;
    /**
     * rankValues and rankLabels are parallel lists: spinners show the label at position i and the
     * value at i is what gets stored. Position 0 holds -1 for the default entry.
     */
    public final ArrayList<Integer> rankValues = new ArrayList<Integer>();
    public final ArrayList<String> rankLabels = new ArrayList<String>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TickRunnable refreshTask = new TickRunnable(this, 0);

    public ProfileEditView(final Context context, boolean ownProfile, int initialTab, boolean showTabs) {
        super(context); this.ownProfile = ownProfile; styler = new ViewFactory(context);
        // Visitor mode pads 16dp left and right and 12dp top; own-profile mode keeps only the 12dp
        // bottom padding.
        setOrientation(VERTICAL); setPadding(ownProfile ? 0 : dp(16), ownProfile ? 0 : dp(12), ownProfile ? 0 : dp(16), dp(12));
        setBackgroundColor(ownProfile ? 0 : Color.WHITE);
        if (ownProfile) { titleView = createLabel("", 18); titleView.setTypeface(null, Typeface.BOLD); addView(titleView); styler.addSpacer(this, 8); }
        TextView hint = createLabel("仅自己可见；留空或选择默认可恢复。保存后重新打开资料页，基础信息重进游戏刷新。", 12);
        hint.setTextColor(ownProfile ? 0xB3FFFFFF : 0xFF5B6B7A); addView(hint); final LinearLayout tabs = new LinearLayout(context);
        tabName = createTabButton("名字点数"); tabHome = createTabButton("个人主页"); tabSeason = createTabButton("赛年通行证");
        for (Button button : new Button[]{tabName, tabHome, tabSeason}) { button.setTextSize(12); button.setMinWidth(0); button.setPadding(dp(3), 0, dp(3), 0);
            // Zero width with weight 1 splits the row evenly across the three tabs; every tab
            // after the first gets a 5dp left gap.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(42), 1); if (button != tabName) lp.leftMargin = dp(5); tabs.addView(button, lp); }
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, -2); tabParams.topMargin = dp(8); tabParams.bottomMargin = dp(12); addView(tabs, tabParams);
        // A 14dp spacer replaces the hidden tab row's vertical space.
        if (!showTabs) { tabs.setVisibility(GONE); styler.addSpacer(this, 14); }
        rankLabels.add("默认段位"); rankValues.add(-1); rankLabels.add("未定级"); rankValues.add(0);
        final String[] names = {"", "黑铁", "青铜", "白银", "黄金", "铂金", "钻石", "超凡", "神话", "无畏"};
        final String[] roman = {"", "I", "II", "III", "IV"};
        // Each rank value is tier*100+stage. Tiers 1–2 have 3 stages, tiers 3–8 have 4, and tier 9
        // has one stage with no numeral. For example, tier 4 stage 2 gives 402, labelled names[4]
        // plus " II". The lists end with 2 + 6 + 24 + 1 = 33 entries.
        for (int tier = 1; tier <= 9; tier++) for (int stage = 1, max = tier == 9 ? 1 : tier < 3 ? 3 : 4; stage <= max; stage++) {
            rankValues.add(tier * 100 + stage);
            rankLabels.add(names[tier] + (tier == 9 ? "" : " " + roman[stage]));
        }
        // Panels are appended to this view as they are created, so the three sections stack in
        // this order and showTab only toggles their visibility.
        basicPanel = createPanel(); nicknameField = createEditField(basicPanel, "游戏名字", "默认名字", false);
        rankSpinner = createSpinner(basicPanel, "当前段位", rankLabels);
        pointsField = createEditField(basicPanel, "点券显示", "默认余额", true);
        rPointsField = createEditField(basicPanel, "R 点显示（源晶点数）", "默认余额", true);
        homePanel = createPanel(); popularityField = createEditField(homePanel, "人气", "默认人气", true);
        likesField = createEditField(homePanel, "获赞", "默认获赞", true); historyRankSpinner = createSpinner(homePanel, "历史最高段位", rankLabels);
        lastSeasonRankSpinner = createSpinner(homePanel, "上赛季最高段位", rankLabels);
        // The position in this spinner is stored directly as elite_level: 0 means default and is
        // skipped on save, and positions 1–6 are saved as they are.
        eliteLevelSpinner = createSpinner(homePanel, "菁英权益等级展示", java.util.Arrays.asList("默认等级", "未激活", "V1 月白瓦", "V2 霁蓝瓦", "V3 天青瓦", "V4 绛紫瓦", "V5 臻金瓦"));
        seasonPanel = createPanel(); hallRankSpinner = createSpinner(seasonPanel, "赛年殿堂段位", rankLabels);
        // Position p is saved as p-1 seasons and loaded back with +1, so position 0 pairs with a
        // missing value.
        hallSeasonsSpinner = createSpinner(seasonPanel, "V26 赛年点亮赛季数", java.util.Arrays.asList("默认进度", "0 个赛季", "1 个赛季", "2 个赛季", "3 个赛季", "4 个赛季", "5 个赛季", "6 个赛季"));
        passLevelField = createEditField(seasonPanel, "主页通行证等级（1–56）", "默认等级", true);
        passTypeSpinner = createSpinner(seasonPanel, "主页通行证徽章样式", java.util.Arrays.asList("默认样式", "普通", "付费通行证", "付费通行证礼包"));
        TextView seasonHint = createLabel("赛年点亮数决定丰碑外观，段位决定镶嵌徽章；通行证修改个人主页的展示。保存后重进游戏刷新。", 12); seasonHint.setTextColor(ownProfile ? 0xB3FFFFFF : 0xFF5B6B7A); seasonPanel.addView(seasonHint);
        TextView visitorHint = createLabel("数字和徽章仅作展示，不增加真实点数、获赞、权益或可领取奖励。", 12); visitorHint.setTextColor(ownProfile ? 0xB3FFFFFF : 0xFF5B6B7A); addView(visitorHint);
        // The save and reset buttons take half the row each; neither is restyled by showTab,
        // because styleTab only touches the three tabs.
        LinearLayout buttons = new LinearLayout(context); Button save = createTabButton("保存显示"), reset = createTabButton("本页恢复默认");
        buttons.addView(save, new LinearLayout.LayoutParams(0, dp(52), 1)); buttons.addView(reset, new LinearLayout.LayoutParams(0, dp(52), 1)); addView(buttons);
        if (ownProfile) { save.setBackground(styler.createRoundedBackground(0xFFB9DCFA, 14)); save.setTextColor(0xFF253747); save.setTextSize(12); reset.setTextSize(12); ((LinearLayout.LayoutParams) reset.getLayoutParams()).leftMargin = dp(8); ((LinearLayout.LayoutParams) buttons.getLayoutParams()).topMargin = dp(12); }
        // The notice starts from SelfDisplayStore.statusMessage and is set from it again after
        // every successful save.
        noticeText = createLabel(SelfDisplayStore.statusMessage, 12); noticeText.setMinHeight(dp(36)); addView(noticeText);
        // Values load before listeners are attached, so filling the fields triggers no button
        // logic.
        final JSONObject current = SelfDisplayStore.loadValues(context); nicknameField.setText(current.optString("nickname", ""));
        setTextIfPresent(current, "points", pointsField); setTextIfPresent(current, "r_points", rPointsField);
        setTextIfPresent(current, "popularity", popularityField); setTextIfPresent(current, "likes", likesField);
        selectRank(current, "rank", rankSpinner); selectRank(current, "history_rank", historyRankSpinner);
        selectRank(current, "last_season_rank", lastSeasonRankSpinner);
        // A missing elite_level reads as 0 and out-of-range values clamp to 0–6.
        eliteLevelSpinner.setSelection(Math.max(0, Math.min(6, current.optInt("elite_level", 0)))); selectRank(current, "hall_rank", hallRankSpinner);
        setTextIfPresent(current, "pass_level", passLevelField);
        // A missing hall_seasons reads as -1 and lands on position 0. A stored 3 lands on position
        // 4, and anything above 6 clamps to position 7.
        hallSeasonsSpinner.setSelection(Math.max(0, Math.min(7, current.optInt("hall_seasons", -1) + 1)));
        passTypeSpinner.setSelection(Math.max(0, Math.min(3, current.optInt("pass_type", -1) + 1)));
        tabName.setOnClickListener(new ButtonClickListener(this, 0)); tabHome.setOnClickListener(new ButtonClickListener(this, 1)); tabSeason.setOnClickListener(new ButtonClickListener(this, 2));
        // initialTab is clamped because showTab indexes a three-entry title array.
        showTab(Math.max(0, Math.min(2, initialTab))); save.setOnClickListener(new ButtonClickListener(this, 3)); reset.setOnClickListener(new ButtonClickListener(this, 4));
    }

    /**
     * The field is written only when the key exists, so an absent value leaves the field empty
     * with its hint showing.
     */
    public static void setTextIfPresent(JSONObject source, String key, EditText field) { if (source.has(key)) field.setText(source.optString(key)); }
    /**
     * An empty field is skipped, so the stored value falls back to its default. A parse failure
     * throws into saveProfile's catch, which shows it as a toast.
     */
    public static void putLongFromField(JSONObject target, String key, EditText field) throws JSONException { if (field.length() > 0) target.put(key, Long.parseLong(field.getText().toString())); }
    public final Button createTabButton(String text) { Button button = new Button(getContext()); button.setText(text); button.setAllCaps(false); button.setTextSize(14);
        // For the three tab buttons, styleTab later replaces this background and text colour.
        if (ownProfile) { button.setTextColor(Color.WHITE); button.setBackground(styler.createBorderBackground()); button.setMinWidth(0); button.setPadding(dp(6), 0, dp(6), 0); } return button; }
    public final LinearLayout createPanel() { LinearLayout panel = new LinearLayout(getContext()); panel.setOrientation(VERTICAL); addView(panel, new LinearLayout.LayoutParams(-1, -2)); return panel; }
    /**
     * Adds a label and then the field. Numeric fields use the number input type with at most 9
     * characters, which keeps values below 1,000,000,000. Text fields allow 32 characters without
     * suggestions.
     */
    public final EditText createEditField(LinearLayout parent, String label, String hint, boolean numeric) {
        parent.addView(createLabel(label, 14)); EditText field = new EditText(getContext()); field.setSingleLine(true); field.setHint(hint); field.setContentDescription(label);
        field.setTextSize(16); field.setTextColor(0xFF1B2733); field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numeric ? 9 : 32)});
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48));
        if (ownProfile) { field.setTextColor(0xFFFFFFFF); field.setHintTextColor(0xB3FFFFFF); field.setPadding(dp(12), 0, dp(12), 0); field.setBackground(styler.createBorderBackground()); lp.topMargin = dp(5); lp.bottomMargin = dp(12); }
        parent.addView(field, lp); return field;
    }
    public final Spinner createSpinner(LinearLayout parent, String label, List<String> options) { parent.addView(createLabel(label, 14));
        Spinner spinner = new Spinner(getContext()); spinner.setContentDescription(label); ArrayAdapter<String> adapter = new StyledSpinnerAdapter(this, getContext(), options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48));
        if (ownProfile) { spinner.setBackground(styler.createBorderBackground()); lp.topMargin = dp(5); lp.bottomMargin = dp(12); }
        parent.addView(spinner, lp); return spinner; }
    public final TextView createLabel(String text, int size) { TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size); view.setTextColor(ownProfile ? Color.WHITE : 0xFF1B2733); return view; }
    /**
     * indexOf returns -1 for a missing or unknown rank, which clamps to position 0; a stored 402
     * selects the matching tier 4 stage 2 entry.
     */
    public final void selectRank(JSONObject source, String key, Spinner spinner) { int rank = source.optInt(key, -1); spinner.setSelection(Math.max(0, rankValues.indexOf(rank))); }
    /**
     * Position 0 maps to -1 and is never written, so choosing default drops the key. Unranked (0)
     * and real ranks are written.
     */
    public final void putRank(JSONObject target, String key, Spinner spinner) throws JSONException { int rank = rankValues.get(spinner.getSelectedItemPosition()); if (rank >= 0) target.put(key, rank); }
    /**
     * Builds a new object holding only non-default entries, so anything left empty or on default
     * is absent from what gets saved.
     */
    public final void saveProfile() { try { String nickname = nicknameField.getText().toString().trim();
        // 16 three-byte CJK characters make exactly 48 UTF-8 bytes and pass; a 17th character
        // fails the code point count.
        if (!nickname.isEmpty()) { if (nickname.codePointCount(0, nickname.length()) > 16 || nickname.getBytes(StandardCharsets.UTF_8).length > 48) throw new IllegalArgumentException("名字最多 16 个字，且不超过 48 字节");
            // The loop steps by code point, so a surrogate pair counts as one character and is
            // checked as a whole.
            for (int i = 0; i < nickname.length(); ) { int c = nickname.codePointAt(i); i += Character.charCount(c); int type = Character.getType(c);
                if (type == Character.CONTROL || type == Character.FORMAT || type == Character.PRIVATE_USE || type == Character.SURROGATE || type == Character.UNASSIGNED || c == '<' || c == '>' || c == '&') throw new IllegalArgumentException("名字不能包含控制字符或 < > &"); } }
            JSONObject out = new JSONObject(); if (!nickname.isEmpty()) out.put("nickname", nickname); putRank(out, "rank", rankSpinner);
            putRank(out, "history_rank", historyRankSpinner); putRank(out, "last_season_rank", lastSeasonRankSpinner);
            putLongFromField(out, "points", pointsField); putLongFromField(out, "r_points", rPointsField);
            putLongFromField(out, "popularity", popularityField); putLongFromField(out, "likes", likesField);
            if (eliteLevelSpinner.getSelectedItemPosition() > 0) out.put("elite_level", eliteLevelSpinner.getSelectedItemPosition());
            putRank(out, "hall_rank", hallRankSpinner); putLongFromField(out, "pass_level", passLevelField);
            // The range check runs after parsing and before saveValues, so an out-of-range level
            // stores nothing.
            if (out.has("pass_level") && (out.getLong("pass_level") < 1 || out.getLong("pass_level") > 56)) throw new IllegalArgumentException("通行证展示等级须为 1–56");
            if (hallSeasonsSpinner.getSelectedItemPosition() > 0) out.put("hall_seasons", hallSeasonsSpinner.getSelectedItemPosition() - 1);
            if (passTypeSpinner.getSelectedItemPosition() > 0) out.put("pass_type", passTypeSpinner.getSelectedItemPosition() - 1);
            // Hiding the soft keyboard happens only after a successful save; any exception skips
            // it.
            SelfDisplayStore.saveValues(getContext(), out); noticeText.setText(SelfDisplayStore.statusMessage);
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
    } catch (Exception error) { Toast.makeText(getContext(), error.getMessage() == null ? "请检查输入内容" : error.getMessage(), Toast.LENGTH_LONG).show(); } }
    /**
     * index must be 0–2, or the title array access throws.
     */
    public final void showTab(int index) { currentTab = index; if (titleView != null) titleView.setText(new String[]{"名字与点数", "个人主页", "赛年与通行证"}[index]);
        basicPanel.setVisibility(index == 0 ? VISIBLE : GONE); homePanel.setVisibility(index == 1 ? VISIBLE : GONE); seasonPanel.setVisibility(index == 2 ? VISIBLE : GONE);
        styleTab(tabName, index == 0); styleTab(tabHome, index == 1); styleTab(tabSeason, index == 2); }
    /**
     * Builds a new rounded drawable each time: blue with white text when active, pale with dark
     * text otherwise.
     */
    public final void styleTab(Button button, boolean active) { GradientDrawable background = new GradientDrawable(); background.setColor(active ? 0xFF1D6FB8 : 0xFFEDF4FA); background.setCornerRadius(dp(8)); button.setBackground(background); button.setTextColor(active ? Color.WHITE : 0xFF1B2733); }
    /**
     * Rounds dp to pixels; at density 2.75, dp(16) gives 44.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * refreshTask is posted when the view is attached and removed when it is detached, so it never
     * runs for a view that is off screen.
     */
    @Override public final void onAttachedToWindow() { super.onAttachedToWindow(); mainHandler.post(refreshTask); }
    @Override public final void onDetachedFromWindow() { mainHandler.removeCallbacks(refreshTask); super.onDetachedFromWindow(); }
}
