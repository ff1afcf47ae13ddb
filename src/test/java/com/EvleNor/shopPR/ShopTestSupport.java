/*
 * Base class for the Robolectric tests. It installs a WebView shadow that logs every postUrl into
 * a static list, and before each test it resets that list and WebviewActivity's static adapter. It
 * also offers prefs, posts, settle and launch helpers. settle drains the AsyncTask serial queue
 * and then the main looper; launch runs settle twice because the first round's callbacks queue
 * more downloads.
 */
package com.EvleNor.shopPR;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared steps: a WebView that records its posts, and launches that wait for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShopTestSupport.RecordingWebView.class)
public abstract class ShopTestSupport {

    /** Records postUrl as "url body"; like a real WebView it refuses calls off the main thread. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so the shadow and the tests share one list. resetApp empties it before each test
         * so posts do not carry over.
         */
        static final List<String> posts = new ArrayList<String>();

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Throwing here makes a post from an AsyncTask background thread fail the test instead
            // of going unnoticed.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("A WebView method was called on thread " + Thread.currentThread().getName());
            }
            posts.add(url + " " + new String(postData));
        }
    }

    @Before
    public void resetApp() {
        RecordingWebView.posts.clear();
        // Cleared so a static adapter left by an earlier test does not carry over.
        WebviewActivity.adapter = null;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("shoppr", Context.MODE_PRIVATE);
    }

    static List<String> posts() {
        return RecordingWebView.posts;
    }

    static String lastPost() {
        // Throws IndexOutOfBoundsException when no post has been recorded.
        return posts().get(posts().size() - 1);
    }

    /** Waits until every AsyncTask queued so far has run, then runs what they posted to the UI. */
    static void settle() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in queue order, so this marker runs only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // On a 30-second timeout, await simply returns and the looper is idled anyway, so a stuck
        // task shows up as a later assertion failure.
        done.await(30, TimeUnit.SECONDS);
        // onPostExecute callbacks are posted to the main looper, so they run only at this point.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts WebviewActivity as Android does and lets the menu request and image downloads finish. */
    static WebviewActivity launch(Intent intent) throws InterruptedException {
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        settle();
        settle();
        return controller.get();
    }

    static WebviewActivity launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }
}
