/*
 * Shows a full-screen loading card while the player switches to another display. onCreate reads
 * the display code and id from the launching intent, falls back to stored preferences, and writes
 * both back synchronously. After 450 ms it kills the renderer process whose pid arrived in the
 * intent. After a further 650 ms it opens NativeDisplayActivity in a cleared new task and
 * finishes. Both delays run on one main-thread handler, and onDestroy discards their pending
 * callbacks.
 */
package com.qualetro.hybridplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A lightweight cover activity shown while switching to a different paired screen.
 * It kills the previous renderer process and then opens a fresh renderer.
 */
public final class DisplaySwitchActivity extends Activity {
    private static final String TAG = "AcmeDisplaySwitch";
    private static final String PREFS_NAME = "wemenu_native_tvbox";
    private static final String PREF_DISPLAY_CODE = "display_code";
    private static final String PREF_DISPLAY_ID = "display_id";
    /**
     * Main-looper handler that owns both delayed steps.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the system bars while the card is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Intent launch = getIntent();
        // Intent values win. A missing or blank code falls back to the stored code. An id that is
        // missing or not positive falls back to the stored id, clamped to zero or more.
        String code = launch == null ? "" : launch.getStringExtra("wm_display_code");
        if (code == null) code = "";
        code = code.trim();
        if (code.isEmpty()) code = prefs.getString(PREF_DISPLAY_CODE, "").trim();

        int displayId = launch == null ? 0 : Math.max(0, launch.getIntExtra("wm_display_id", 0));
        if (displayId <= 0) displayId = Math.max(0, prefs.getInt(PREF_DISPLAY_ID, 0));
        // A missing or zero pid means no renderer process is killed.
        int existingPid = launch == null ? 0 : launch.getIntExtra("wm_renderer_pid", 0);

        // commit() writes synchronously, so the values are saved before the delayed kill and
        // relaunch run.
        prefs.edit()
                .putString(PREF_DISPLAY_CODE, code)
                .putInt(PREF_DISPLAY_ID, displayId)
                .commit();
        Log.i(TAG, "Handoff received for display " + displayId + " / " + code
                + ", renderer pid=" + existingPid);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(2, 11, 7));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        // All sizes go through dp, so the card keeps its proportions across screen densities.
        card.setPadding(dp(34), dp(28), dp(34), dp(28));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{
                        Color.rgb(5, 32, 19), Color.rgb(2, 17, 10)});
        background.setCornerRadius(dp(24));
        background.setStroke(dp(1), Color.argb(95, 105, 230, 145));
        card.setBackground(background);

        TextView eyebrow = label("ACME HYBRID PLAYER", 18, Color.rgb(105, 230, 145), true);
        eyebrow.setGravity(Gravity.CENTER);
        card.addView(eyebrow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = label("Anzeige wird geladen …", 27, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(14);
        card.addView(title, titleParams);
        TextView subtitle = label("Display wird sicher gewechselt", 16, Color.rgb(193, 224, 202), false);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(8);
        card.addView(subtitle, subtitleParams);
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerParams.topMargin = dp(20);
        card.addView(spinner, spinnerParams);

        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // The card is 620 dp wide, narrowed to the screen width minus 36 dp on small screens. At
        // density 2 on a 1080 px screen, the width is min(1008, 1240) = 1008 px.
        int width = Math.min(displayWidth - dp(36), dp(620));
        int height = dp(310);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        root.addView(card, cardParams);
        setContentView(root);

        // Effectively final copies that the delayed lambdas capture.
        String finalCode = code;
        int finalDisplayId = displayId;
        handler.postDelayed(() -> {
            // Skipping its own pid keeps this activity from killing the process it runs in.
            if (existingPid > 0 && existingPid != android.os.Process.myPid()) {
                android.os.Process.killProcess(existingPid);
            }
            // The relaunch follows the kill by 650 ms, about 1.1 s after onCreate.
            handler.postDelayed(() -> openFreshRenderer(finalCode, finalDisplayId), 650);
        }, 450);
    }

    @Override
    protected void onDestroy() {
        // A destroyed or recreated cover must not end the renderer or open one a second time.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes the renderer the root of a fresh task and removes
     * this activity's task stack. The launch carries the code, the id and wm_seamless_handoff. The
     * overridePendingTransition call after both startActivity and finish suppresses both
     * animations.
     */
    private void openFreshRenderer(String code, int displayId) {
        Log.i(TAG, "Opening a fresh renderer for display " + displayId + " / " + code);
        Intent intent = new Intent(this, NativeDisplayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("wm_display_code", code);
        intent.putExtra("wm_display_id", displayId);
        intent.putExtra("wm_seamless_handoff", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Builds a text line with its size in sp and an optional bold default typeface.
     */
    private TextView label(String text, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Converts dp to pixels, rounded and never below 1; for example, 14 dp at density 1.5 gives 21
     * px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(value * density));
    }
}
