/*
 * Shows a system overlay window that is either a full control panel or a small bubble, and keeps
 * it in step with the licence, the overlay setting and the tunnel status. refresh decides whether
 * a window should exist at all: it builds one through show or updates the current one through
 * updateStatus. refreshTask repeats that check on the main thread once a second while a window is
 * attached. show removes the old window, clears the view fields, rebuilds the views, clamps the
 * saved position to the screen and attaches the result. updateStatus then writes only into view
 * fields that are non-null. Position and the expanded and summary states persist in the overlay_ui
 * preferences through savePosition.
 */
package com.renralor.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class FloatingWindow {
    /**
     * Index of the home tab. Any other index hides the home page and shows the detail scroller
     * holding a profile edit page.
     */
    private static final int TAB_HOME = 0;

    public final ContextThemeWrapper themedContext;
    public final WindowManager windowManager;
    public final ViewFactory factory;
    public final SharedPreferences prefs;
    /**
     * Bound to the main looper, so refresh and every window change run on the UI thread whoever
     * posts them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One button per tab, in nav order. show fills it for the expanded panel and leaves every slot
     * null for the bubble.
     */
    public final TextView[] tabViews = new TextView[4];
    /**
     * Runs refresh, then reposts itself one second later. The chain stops after any pass that
     * leaves overlayRoot null, because removeOverlay also drops queued posts.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (overlayRoot != null) handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Root of the attached window, or null when none is attached. refresh and refreshTask branch
     * on it.
     */
    public ViewGroup overlayRoot;
    public WindowManager.LayoutParams layoutParams;
    public ScrollView mainScroll;
    public ScrollView detailScroll;
    public ProfileEditView pageView;
    public TextView lineStatusText;
    public TextView durationText;
    public TextView downloadText;
    public TextView uploadText;
    public TextView profileText;
    public TextView timeText;
    public TextView dateText;
    public LinearLayout profileBlock;
    /**
     * Selected tab, 0 to 3. It is kept across rebuilds, so show reopens the same tab.
     */
    public int currentTab;
    public boolean expanded;
    /**
     * True when the panel width computed in show is under 560 dp. It shrinks fonts, paddings and
     * column widths, and addStatRow reads it too, so show sets it before any row is built.
     */
    public boolean compact;
    public boolean summaryVisible;
    /**
     * Top-left offset of the window in pixels. show clamps it into the screen and saves it only
     * after a successful attach.
     */
    public int posX;
    public int posY;

    public FloatingWindow(Context base) {
        // The theme is found by resource name at runtime; getIdentifier yields 0 when no such
        // style exists.
        themedContext = new ContextThemeWrapper(base, base.getResources().getIdentifier("AppTheme", "style", base.getPackageName()));
        windowManager = (WindowManager) base.getSystemService(Context.WINDOW_SERVICE);
        factory = new ViewFactory(themedContext);
        prefs = base.getSharedPreferences("overlay_ui", Context.MODE_PRIVATE);
        // The 24 dp and 80 dp defaults apply only until the first savePosition. Expanded and
        // summary both default to shown.
        posX = prefs.getInt("x", dp(24));
        posY = prefs.getInt("y", dp(80));
        expanded = prefs.getBoolean("expanded", true);
        summaryVisible = prefs.getBoolean("summary", true);
    }

    /**
     * Binary units with one decimal; Locale.ROOT keeps the dot as separator. For example, 512
     * gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     */
    public static String formatBytes(long b){
        if(b<1024) return b+" B";
        if(b<1024*1024) return String.format(Locale.ROOT,"%.1f KB",b/1024.0);
        return String.format(Locale.ROOT,"%.1f MB",b/(1024.0*1024));
    }

    public static void setTextIfChanged(TextView view, String value){
        // A null view is skipped, and equal text is not set again. value must be non-null, since
        // contentEquals is called on it.
        if(view != null && !value.contentEquals(view.getText())) view.setText(value);
    }

    public Rect getScreenBounds(){
        // On API 30 and later, the bounds exclude system bars and cutouts even while they are
        // hidden, so the usable size does not jump when bars toggle. Callers use only width and
        // height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect rect = new Rect(metrics.getBounds());
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() |
                    WindowInsets.Type.displayCutout());
            rect.inset(insets.left, insets.top, insets.right, insets.bottom);
            return rect;
        }
        // Older releases fall back to the default display size with its origin at 0,0.
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return new Rect(0,0,point.x,point.y);
    }

    public int dp(int value){ return factory.dp(value); }

    public void removeOverlay(){
        // Dropping queued runs first means no refresh can fire between teardown and the field
        // reset.
        handler.removeCallbacks(refreshTask);
        if(overlayRoot != null){
            // A failed removal is ignored so that overlayRoot is still cleared and the loop still
            // ends.
            try { windowManager.removeViewImmediate(overlayRoot); } catch(RuntimeException ignored) { }
            overlayRoot = null;
        }
    }

    public void refresh(){
        // A window exists only while the lease is valid, the overlay preference is on and overlay
        // permission is granted. Losing any one of them tears it down on the next tick.
        if(LicenseManager.getInstance(themedContext).isLeaseValid() && SelfDisplayStore.prefs(themedContext).getBoolean("overlay",false) && Settings.canDrawOverlays(themedContext)){
            if(overlayRoot == null) show(expanded); else updateStatus();
        } else removeOverlay();
    }

    public void savePosition(){
        // apply writes asynchronously, so the in-memory fields stay the source of truth until it
        // lands.
        prefs.edit().putInt("x",posX).putInt("y",posY).putBoolean("expanded",expanded).putBoolean("summary",summaryVisible).apply();
    }
    /**
     * Rebuilds the whole window; collapse and expand come through here, tab switches are made in
     * place by DispatchRunnable mode 0. View fields are nulled first so updateStatus never writes
     * into a detached window. The collapsed bubble leaves them null.
     */
    public void show(boolean expanded){
        // Each call starts from a clean state, and no window is attached without the lease and
        // permission.
        if(!LicenseManager.getInstance(themedContext).isLeaseValid() || !Settings.canDrawOverlays(themedContext)){ removeOverlay(); return; }
        removeOverlay(); this.expanded=expanded;
        profileText=durationText=downloadText=uploadText=lineStatusText=dateText=timeText=null;
        profileBlock=null; detailScroll=mainScroll=null; pageView=null; Arrays.fill(tabViews,null);
        Rect screenBounds=getScreenBounds();
        // The panel is at most 660 dp and leaves 16 dp of margin. On a screen 800 dp wide it is
        // 660 dp and not compact; on a screen 500 dp wide it is 484 dp and compact.
        int width=Math.min(dp(660),screenBounds.width()-dp(16)); compact=width<dp(560);
        // The collapsed bubble is a fixed 56 dp square. The panel is 320 dp tall when compact and
        // 360 dp otherwise, capped at the screen height minus 24 dp.
        if(!expanded)width=dp(56);int height=expanded?Math.min(dp(compact?320:360),screenBounds.height()-dp(24)):dp(56);
        ViewGroup content;
        if(expanded){
            LinearLayout panel=factory.createRow(); panel.setGravity(Gravity.TOP); int p=dp(compact?12:18); panel.setPadding(p,p,p,p); content=panel;
            LinearLayout nav=factory.createColumn(); panel.addView(nav,new LinearLayout.LayoutParams(compact?dp(70):dp(132),LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout head=factory.createRow();head.addView(factory.createAppIcon(compact?26:32,10));TextView title=factory.createText("KK美化",compact?10:12,Color.WHITE,true);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);tp.leftMargin=dp(compact?5:8);head.addView(title,tp);head.setContentDescription("拖动悬浮窗");head.setOnTouchListener(new DragTouchListener(this,null));factory.addSized(nav,head,36);
            factory.addSpacer(nav,compact?12:20);
            String[] names={"首页","名字点数","个人主页","赛年通行证"};
            // Each tab button switches to that tab in place.
            for(int i=0;i<names.length;i++){TextView b=factory.createButton(names[i],currentTab==i,new DispatchRunnable(this,i,0));if(compact){b.setTextSize(11);b.setPadding(dp(3),0,dp(3),0);b.setMinHeight(dp(36));}b.setContentDescription("悬浮窗"+names[i]);tabViews[i]=b;factory.addSized(nav,b,compact?36:40);factory.addSpacer(nav,6);} 
            nav.addView(new View(themedContext),new LinearLayout.LayoutParams(1,0,1));
            // If the package lookup fails, the label shows v—.
            factory.addSized(nav,factory.createText("● 已登录",12,0xFF7FE0C3,false),-2);factory.addSpacer(nav,5);String version="—";try{version=themedContext.getPackageManager().getPackageInfo(themedContext.getPackageName(),0).versionName;}catch(Exception ignored){}factory.addSized(nav,factory.createText("v"+version,11,0xB3FFFFFF,false),-2);
            LinearLayout.LayoutParams center=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1);center.leftMargin=dp(compact?8:16);center.rightMargin=dp(compact?8:16);
            FrameLayout pages=new FrameLayout(themedContext);mainScroll=new ScrollView(themedContext);mainScroll.setClipToPadding(false);mainScroll.setFillViewport(false);mainScroll.setVerticalScrollBarEnabled(false);LinearLayout homePage=factory.createColumn();factory.addSized(homePage,factory.createText("快捷功能",18,Color.WHITE,true),-2);factory.addSpacer(homePage,5);factory.addSized(homePage,factory.createText("随时查看，自由调整",12,0xB3FFFFFF,false),-2);factory.addSpacer(homePage,18);LinearLayout summaryCard=factory.createCard();LinearLayout summaryRow=factory.createRow();LinearLayout summaryText=factory.createColumn();factory.addSized(summaryText,factory.createText("显示数值概览",14,Color.WHITE,true),-2);factory.addSpacer(summaryText,5);factory.addSized(summaryText,factory.createText("查看自定义显示",11,0xD9FFFFFF,false),-2);summaryRow.addView(summaryText,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));Switch summarySwitch=new Switch(themedContext);summarySwitch.setContentDescription("显示数值概览");summarySwitch.setChecked(summaryVisible);summarySwitch.setThumbTintList(ColorStateList.valueOf(0xFFB9DCFA));summaryRow.addView(summarySwitch);summaryRow.setMinimumHeight(dp(46));factory.addSized(summaryCard,summaryRow,-2);factory.addSized(homePage,summaryCard,-2);
            // The listener is attached after the initial setChecked, so building the switch does
            // not fire it. profileBlock takes its starting visibility from summaryVisible.
            factory.addSpacer(homePage,12);profileBlock=factory.createCard();profileText=factory.createText("",13,0xD9FFFFFF,false);profileText.setLineSpacing(dp(5),1.0f);factory.addSized(profileBlock,profileText,-2);factory.addSized(homePage,profileBlock,-2);profileBlock.setVisibility(summaryVisible?View.VISIBLE:View.GONE);summarySwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
            factory.addSpacer(homePage,14);factory.addSized(homePage,factory.createText("选择分类编辑，保存后生效。\n拖动头像或时间区可移动面板。",11,0xB3FFFFFF,false),-2);mainScroll.addView(homePage);
            // Tabs 1 to 3 map to pages 0 to 2. The home tab also maps to 0, but its detail
            // scroller is hidden.
            detailScroll=new ScrollView(themedContext);detailScroll.setVerticalScrollBarEnabled(false);pageView=new ProfileEditView(themedContext,true,Math.max(0,currentTab-1),false);detailScroll.addView(pageView);
            // Both pages fill the same frame, and currentTab decides which one is visible.
            pages.addView(mainScroll,new FrameLayout.LayoutParams(-1,-1));pages.addView(detailScroll,new FrameLayout.LayoutParams(-1,-1));mainScroll.setVisibility(currentTab==TAB_HOME?View.VISIBLE:View.GONE);detailScroll.setVisibility(currentTab==TAB_HOME?View.GONE:View.VISIBLE);panel.addView(pages,center);
            LinearLayout right=factory.createColumn();panel.addView(right,new LinearLayout.LayoutParams(compact?dp(100):dp(184),LinearLayout.LayoutParams.MATCH_PARENT));
            // In compact mode the clock drops the app icon and the card uses tighter padding.
            LinearLayout clock=factory.createRow();LinearLayout clockText=factory.createColumn();timeText=factory.createText("",compact?30:38,Color.WHITE,false);timeText.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));factory.addSized(clockText,timeText,-2);dateText=factory.createText("",compact?9:11,0xD9FFFFFF,false);factory.addSized(clockText,dateText,-2);clock.addView(clockText,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));if(!compact)clock.addView(factory.createAppIcon(48,24));clock.setContentDescription("拖动悬浮窗时间区");clock.setOnTouchListener(new DragTouchListener(this,null));factory.addSized(right,clock,-2);factory.addSpacer(right,16);LinearLayout card=factory.createCard();if(compact)card.setPadding(dp(8),dp(10),dp(8),dp(10));factory.addSized(card,factory.createText("服务器状态",compact?11:13,Color.WHITE,true),-2);factory.addSpacer(card,10);lineStatusText=addStatRow(card,"线路");
            // Close collapses the window to the bubble and resets to the home tab. Hide turns the
            // overlay switch off, removes the window and stops the refresh loop.
            durationText=addStatRow(card,compact?"时长":"连接时长");uploadText=addStatRow(card,"上传");downloadText=addStatRow(card,"下载");factory.addSized(right,card,-2);right.addView(new View(themedContext),new LinearLayout.LayoutParams(1,0,1));LinearLayout bottom=factory.createRow();TextView close=factory.createButton("关闭",false,new ActionRunnable(this,2));TextView hide=factory.createButton("隐藏",true,new ActionRunnable(this,1));if(compact){for(TextView b:new TextView[]{close,hide}){b.setTextSize(11);b.setPadding(dp(3),0,dp(3),0);}}bottom.addView(close,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));LinearLayout.LayoutParams gap=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1);gap.leftMargin=dp(compact?4:8);bottom.addView(hide,gap);factory.addSized(right,bottom,42);
            panel.setFocusableInTouchMode(true);panel.setBackground(new RoundGradientDrawable(factory.dp(28.0f),new int[]{0xE66E7A87,0xE64A5562,0xE65A6673},factory.dp(1.0f)));panel.setClipToOutline(true);panel.setElevation(dp(10));
        } else {
            FrameLayout bubble=new FrameLayout(themedContext);bubble.setBackground(factory.createRoundedBackground(0xFFFFFFFF,28));bubble.setClipToOutline(true);bubble.addView(factory.createAppIcon(52,26),new FrameLayout.LayoutParams(dp(52),dp(52),Gravity.CENTER));bubble.setContentDescription("展开悬浮窗");bubble.setOnTouchListener(new DragTouchListener(this,new ActionRunnable(this,0)));content=bubble;
        }
        // The window takes focus only while an editing tab of the expanded panel is open
        int type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;int flags=WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;if(!(expanded&&currentTab!=TAB_HOME))flags|=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams=new WindowManager.LayoutParams(width,height,type,flags,PixelFormat.TRANSLUCENT);layoutParams.gravity=Gravity.TOP|Gravity.LEFT;layoutParams.softInputMode=WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;layoutParams.windowAnimations=0;
        posX=Math.max(0,Math.min(posX,screenBounds.width()-width));posY=Math.max(0,Math.min(posY,screenBounds.height()-height));layoutParams.x=posX;layoutParams.y=posY;
        try{windowManager.addView(content,layoutParams);overlayRoot=content;savePosition();handler.post(refreshTask);}catch(RuntimeException exception){overlayRoot=null;Toast.makeText(themedContext,"悬浮窗未开启，请检查悬浮窗权限",Toast.LENGTH_LONG).show();}
    }

    /**
     * Opens the panel (true) or the bubble (false) on the home tab.
     */
    public void showOnHomeTab(boolean expanded){ currentTab=TAB_HOME; show(expanded); }

    /**
     * Builds a label-and-value row 25 dp high and returns the value view, which starts as —, so
     * updateStatus can fill it.
     */
    public TextView addStatRow(LinearLayout parent,String label){LinearLayout row=factory.createRow();row.addView(factory.createText(label,compact?10:11,0xB3FFFFFF,false),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));TextView value=factory.createText("—",compact?10:11,0xD9FFFFFF,false);row.addView(value);factory.addSized(parent,row,25);return value;}
    /**
     * The tunnel counts as online only when it is running, the status reports connected, and the
     * native object reports current_connected. Unparsable status becomes an empty object, so every
     * field falls back. Upload and download show — when native is missing. The duration is mm:ss
     * without rolling into hours: 3725000 ms gives 62:05. Profile text exists only on the expanded
     * panel.
     */
    public void updateStatus(){Date now=new Date();setTextIfChanged(timeText,new SimpleDateFormat("HH:mm",Locale.CHINA).format(now));setTextIfChanged(dateText,new SimpleDateFormat("yyyy / MM / dd  EEE",Locale.CHINA).format(now));JSONObject status;try{status=new JSONObject(TunnelService.statusJson);}catch(Exception ignored){status=new JSONObject();}JSONObject n=status.optJSONObject("native");boolean running=TunnelService.running&&status.optBoolean("connected")&&n!=null&&n.optBoolean("current_connected",false);setTextIfChanged(lineStatusText,running?"● 在线":"连接中");if(lineStatusText!=null)lineStatusText.setTextColor(running?0xFF7FE0C3:0xD9FFFFFF);setTextIfChanged(uploadText,n==null?"—":formatBytes(n.optLong("tx")));setTextIfChanged(downloadText,n==null?"—":formatBytes(n.optLong("rx")));long sec=status.optLong("connected_elapsed_ms")/1000;setTextIfChanged(durationText,String.format(Locale.ROOT,"%02d:%02d",sec/60,sec%60));if(profileText!=null){JSONObject p=SelfDisplayStore.loadValues(themedContext);setTextIfChanged(profileText,"名字  "+p.optString("nickname","默认")+"\n点券  "+p.optString("points","默认")+"\nR 点  "+p.optString("r_points","默认"));}}
}
