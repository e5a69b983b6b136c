/*
 * Helpers shared by the Robolectric tests. signIn stores a sign-in with camera permission, and
 * start drives MainActivity through its lifecycle. await waits for asynchronous results by idling
 * the main looper in a polling loop. Other helpers reach the Room DAO off the main thread, find
 * the latest alert dialog and press its buttons. They also collect views of one type from a view
 * tree, so tests can fill dialogs built in code without view ids.
 */
package com.melvetia.mobilpdks_puantor;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvetia.mobilpdks_puantor.Room.CheckDao;
import com.melvetia.mobilpdks_puantor.Room.CheckDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the app's tests share: the signed-in timekeeper of company 1, waiting, and the database. */
final class AppTestSupport {

    /** A timekeeper who has signed in before and allowed the camera. */
    static void signIn() {
        // With the camera granted, MainActivity.onCreate goes straight to the location request
        // instead of waiting for a camera answer.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // commit writes at once, so the values are in place before the activity reads them in
        // onCreate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("emp_id", "7").putString("emp_company_id", "1").putString("emp_email", "hasan@birinci.example")
                .putString("emp_name", "Hasan").putString("emp_surname", "Kara").commit();
    }

    static ActivityController<MainActivity> start() {
        // setup runs create, start, resume and visible, so the stored sign-in leads to the check
        // screen being committed.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        // Fragment commits run later on the main looper, so the container is polled until it holds
        // a fragment of the wanted type.
        await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** Runs the main looper, where Volley answers and AsyncTask results arrive, until done holds. */
    static void await(BooleanSupplier done) {
        // Each round idles the looper, then tests the condition, then sleeps 20 ms so background
        // network and database threads can progress. After 20 seconds the assertion fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app run for a while, for what must not happen. */
    static void settle() throws InterruptedException {
        // 50 rounds of 20 ms give the app about one second in which anything it would do gets the
        // chance to happen.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Room refuses the main thread, which is the test's. */
    static <T> T onDb(Callable<T> call) throws Exception {
        // get blocks until the call ends and rethrows its failure wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    static CheckDao dao() {
        return CheckDatabase.getInstance(RuntimeEnvironment.getApplication()).getCheckDao();
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is of another kind or no dialog was shown.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The views of a type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        // Depth-first with a parent before its children, so a layout holding two EditTexts returns
        // them in the order they were added.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
