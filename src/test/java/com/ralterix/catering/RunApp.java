package com.ralterix.catering;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric against the stand-ins of stubs/, as a shop sets it up the
 * first time: the admin password, shop 1 and POS 1 on the settings screen, the download; then
 * starts it again, prints the visible views and writes target/run/app.png. Not part of the suite
 * (its name matches none of surefire's includes). Run:
 * mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(password).getView()).setText("168000");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(first).getNextStartedActivity();
        SettingShopActivity setting = Robolectric.buildActivity(SettingShopActivity.class, settings).setup().get();
        ((EditText) setting.findViewById(R.id.et_shop_id)).setText("1");
        ((EditText) setting.findViewById(R.id.et_pos_no)).setText("1");
        setting.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> text(first, R.id.tv_shop_name).contains("中山路店"));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        dump(root, 0, sb);
        System.out.println(sb);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/run/app.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("RunApp: screenshot " + out.getAbsolutePath());
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }
}
