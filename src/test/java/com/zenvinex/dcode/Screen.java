package com.zenvinex.dcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a person would: by the texts on its views. */
final class Screen {
    static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADcodeProject";

    private Screen() {}

    static File projectFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "DcodeProject");
        folder.mkdirs();
        return folder;
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts Dcode and answers the folder picker with tree and the given grant flags. */
    static MainActivity choose(String tree, int flags) {
        MainActivity activity = start();
        click(activity, "Choose project folder");
        Intent picked = new Intent().setData(Uri.parse(tree)).addFlags(flags);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked);
        return activity;
    }

    static MainActivity openProject() {
        projectFolder();
        return choose(TREE, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** The visible views under view, itself first. */
    static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return views;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View each : views(view)) if (each instanceof TextView) texts.add(((TextView) each).getText().toString());
        return texts;
    }

    /** The first visible view of type under view, with the given text unless that is null. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        for (View each : views(view)) {
            if (type.isInstance(each) && (text == null || (each instanceof TextView
                    && text.contentEquals(((TextView) each).getText())))) {
                return type.cast(each);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
    }

    static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), TextView.class, text).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until a visible text starts with prefix, and returns that text. */
    static String awaitText(Activity activity, String prefix) throws InterruptedException {
        String[] found = new String[1];
        await(() -> texts(activity.getWindow().getDecorView()).stream()
                .anyMatch(text -> (found[0] = text).startsWith(prefix)));
        return found[0];
    }

    /** Idles the main looper until condition holds, for work that other threads post to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
            idle();
        }
    }
}
