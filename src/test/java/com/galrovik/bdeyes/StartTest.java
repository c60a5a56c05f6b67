package com.galrovik.bdeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovik.bdeyes.login.SelectCustomerActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.welcome.WelcomeActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as Android does (the launcher WelcomeActivity) and prints the screen it reaches. */
public class StartTest extends BackendTestBase {

    /** Launches WelcomeActivity, follows the screens it opens, prints the last one and returns it. */
    private Activity start() {
        // setup() runs create, start and resume, so any screen WelcomeActivity opens at once is
        // already queued before the loop reads it.
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next;
        while (true) {
            // The main looper only runs when the test advances it. Two seconds lets work posted
            // with a delay of up to that long run before the started screens are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            next = shadowOf(activity).getNextStartedActivity();
            // The loop stops only when the current screen has opened nothing more within the idle
            // window. That screen is the one printed and returned.
            if (next == null) break;
            if (next.getComponent() == null) continue; // the system's permission request, not a screen
            // The intent is passed on so the next screen gets the same extras it was started with.
            activity = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
        return activity;
    }

    /**
     * Resolves the explicit component of a started intent. An unknown class fails the test instead
     * of being skipped.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth first. A view that is not VISIBLE is skipped together with everything under it, and
     * empty texts add nothing.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void newUserLandsOnRoleChoice() {
        assertTrue(start() instanceof SelectCustomerActivity);
    }

    @Test
    public void storedLoginLandsOnMainAndStoresLevel() throws Exception {
        loginAs("2", "alice", "13800000001");
        Activity main = start();
        assertTrue(main instanceof MainActivity);
        // The level is stored only after the app's own request answers, so the empty default means
        // "not yet".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceUtils.getPrefString(app(), "jingli", "").isEmpty();
            }
        });
        assertEquals("2", PreferenceUtils.getPrefString(app(), "jingli", ""));
        // After a stored login, the group key saved by the app equals the user's own id.
        assertEquals(PreferenceUtils.getPrefString(app(), "id", ""), PreferenceUtils.getPrefString(app(), "ordkey", ""));
    }
}
