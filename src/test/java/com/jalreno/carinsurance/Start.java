/*
 * Runs the app's launcher activity under Robolectric as a plain program, for a look at the screen
 * rather than for a check. main runs the single test through JUnitCore, which lets the Robolectric
 * runner build the Android environment. open resolves the launcher activity from the manifest,
 * starts it, lets background work finish, prints every visible non-empty text and saves the window
 * as a PNG.
 */
package com.jalreno.carinsurance;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would, with Robolectric as the host: resolves the launcher intent,
 * opens that activity, prints the screen's visible texts and writes target/screen.png.
 * Not a test: run it with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.jalreno.carinsurance.Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    public static void main(String[] args) {
        // Set before the runner starts, so Robolectric reads it when it builds its environment.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when the test passed, with each failure's trace on stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The first activity answering MAIN/LAUNCHER in this package is opened; if none is found,
        // get(0) throws.
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(host.app, found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Lets queued work such as playlist loading finish before the texts are read.
        host.run();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The qualifiers fix a 360 by 640 dp screen at xhdpi, twice mdpi, so the bitmap is 720 by
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
