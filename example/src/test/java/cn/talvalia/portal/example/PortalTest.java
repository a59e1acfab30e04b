/*
 * Robolectric tests that drive Portal from the example pages and check what gets launched. Each
 * test starts with a freshly set-up MainActivity. Launches from it are read back through its
 * shadow's started-activity queue, while launches through recorder, a non-Activity context,
 * collect in launched. signIn writes the session preferences that decide whether LoginInterceptor
 * and VipInterceptor let "detail" open. Path transforms are registered through static methods, so
 * they are cleared after every test to keep tests independent.
 */
package cn.talvalia.portal.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import cn.talvalia.portal.ActivityDelegate;
import cn.talvalia.portal.Portal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * setup takes the activity through create, start and resume; the controller is kept so a later
     * test can pause and stop it.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity main = controller.get();
    /** A non-Activity context that copies each launch's Intent. */
    private final List<Intent> launched = new ArrayList<>();
    /**
     * Recording instead of starting lets tests inspect the Intents sent from a context that is not
     * an Activity.
     */
    private final Context recorder = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public void startActivity(Intent intent) {
            launched.add(new Intent(intent));
        }
    };

    @After
    public void clearTransforms() {
        Portal.clearPathTransform();
    }

    private void signIn(boolean login, boolean vip) {
        // commit writes synchronously, so the values are in place before the next start call reads
        // them.
        main.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putBoolean("login", login).putBoolean("vip", vip).commit();
    }

    private Intent nextStarted() {
        // Each call takes the next Intent off the shadow's queue and returns null once it is
        // empty, so assertNull checks that nothing more was launched.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpened(Class<?> page, Intent intent) {
        assertEquals(page.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void opensActivityWithExtrasFlagsAndComePath() {
        signIn(true, true);
        // Expects setFlags followed by addFlags to yield both flags OR-ed together, and the come
        // path to be "main", taken from MainActivity's own path.
        Portal.with(main).putString("id", "42").putInt("count", 3)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .start("detail");
        Intent intent = nextStarted();
        assertOpened(DetailActivity.class, intent);
        assertEquals("42", intent.getStringExtra("id"));
        assertEquals(3, intent.getIntExtra("count", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertEquals("main", intent.getStringExtra(Portal.INTENT_KEY_COME_PATH));
        assertNull(nextStarted());
    }

    @Test
    public void comePathOnlyFromAnnotatedActivity() {
        // HostActivity has no path and recorder is not an Activity, so neither launch is expected
        // to carry a come path.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Portal.with(host).start("info");
        assertFalse(shadowOf(host).getNextStartedActivity().hasExtra(Portal.INTENT_KEY_COME_PATH));
        Portal.with(recorder).start("info");
        assertFalse(launched.get(0).hasExtra(Portal.INTENT_KEY_COME_PATH));
    }

    private void assertHostOpenedFor(String path, Class<?> fragment) {
        Portal.with(recorder).start(path);
        assertEquals(1, launched.size());
        assertOpened(HostActivity.class, launched.get(0));
        assertEquals(fragment.getName(), launched.get(0).getStringExtra(Portal.INTENT_KEY_FRAGMENT_NAME));
        // Only the presence of the hash code is checked, since its value differs between runs.
        assertTrue(launched.get(0).hasExtra(Portal.INTENT_KEY_FRAGMENT_HASHCODE));
    }

    @Test
    public void opensHostOfFrameworkFragment() {
        assertHostOpenedFor("info", InfoFragment.class);
    }

    @Test
    public void opensHostOfSupportFragment() {
        assertHostOpenedFor("news", NewsFragment.class);
    }

    @Test
    public void firstFailingInterceptorBlocksLaunch() {
        // Each interceptor failing on its own, login first and then VIP, must block the launch.
        signIn(false, true);
        Portal.with(main).start("detail");
        assertNull(nextStarted());
        signIn(true, false);
        Portal.with(main).start("detail");
        assertNull(nextStarted());
    }

    @Test
    public void pathTransformIsOneLookupAndCanBeUndone() {
        signIn(true, true);
        Portal.addPathTransform("old", "detail");
        Portal.with(main).start("old");
        assertOpened(DetailActivity.class, nextStarted());

        // Expects "older" to map to "old" and stop there, with no second lookup to "detail", so
        // nothing opens.
        Portal.addPathTransform("older", "old");
        Portal.with(main).start("older");
        assertNull(nextStarted());

        Portal.removePathTransform("old");
        Portal.with(main).start("old");
        assertNull(nextStarted());

        Portal.addPathTransform("old", "detail");
        Portal.clearPathTransform();
        Portal.with(main).start("old");
        assertNull(nextStarted());
    }

    @Test
    public void unknownPathOpensNothing() {
        Portal.with(main).start("nowhere");
        assertNull(nextStarted());
    }

    @Test
    public void resultAndLaterLifecycleReachDelegate() {
        signIn(true, true);
        RecordingDelegate delegate = new RecordingDelegate();
        // Passing a delegate is expected to launch for a result with DEFAULT_REQUEST_CODE.
        Portal.with(main).start("detail", delegate);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertOpened(DetailActivity.class, started.intent);
        assertEquals(Portal.DEFAULT_REQUEST_CODE, started.requestCode);

        Intent data = new Intent().putExtra("answer", "yes");
        // With RESULT_OK being -1, the expected log reads "result <default code> -1 yes, pause,
        // stop"; create, start and resume are absent because the delegate was attached after setup
        // had already resumed the activity.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        controller.pause().stop();
        assertEquals("result " + Portal.DEFAULT_REQUEST_CODE + " " + Activity.RESULT_OK + " yes, pause, stop", delegate.calls());
    }

    @Test
    public void resultUsesGivenRequestCodeFragmentHostAndTransition() {
        // The request code 7 and the fade transition are expected to apply to the host of the
        // support Fragment too.
        Portal.with(main).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                .start("news", 7, new RecordingDelegate());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertOpened(HostActivity.class, started.intent);
        assertEquals(7, started.requestCode);
        assertEquals(android.R.anim.fade_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void delegateNeedsActivityContext() {
        try {
            Portal.with(recorder).start("info", new RecordingDelegate());
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            // launched staying empty shows the Activity check happens before anything is started.
            assertEquals("Only Activity can have ActivityDelegate", e.getMessage());
        }
        assertTrue(launched.isEmpty());
    }

    @Test
    public void transitionAppliedOnlyWhenBothIdsPositive() {
        signIn(true, true);
        // An exit id of 0 is expected to skip the transition; the shadow reports -1 when none was
        // set.
        Portal.with(main).overridePendingTransition(android.R.anim.fade_in, 0).start("detail");
        assertEquals(-1, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        Portal.with(main).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out).start("detail");
        assertEquals(android.R.anim.fade_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        assertEquals(android.R.anim.fade_out, shadowOf(main).getPendingTransitionExitAnimationResourceId());
        // Requesting a transition from a non-Activity context must still launch, without failing.
        Portal.with(recorder).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out).start("info");
        assertEquals(1, launched.size());
    }

    /**
     * Logs each callback by name in arrival order so one string comparison checks both the calls
     * and their order.
     */
    private static class RecordingDelegate implements ActivityDelegate {
        private final List<String> calls = new ArrayList<>();

        String calls() {
            return String.join(", ", calls);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Reads data without a null check; the result test always delivers an Intent.
            calls.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("answer"));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            calls.add("create");
        }

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }
    }
}
