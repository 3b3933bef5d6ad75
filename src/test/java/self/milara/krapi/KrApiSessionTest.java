package self.milara.krapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static self.milara.examapp.Screens.waitFor;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import self.milara.examapp.ExamappActivity;
import self.milara.examapp.Screens;

/**
 * KrApiSession's completeness and the KrApiChecker rounds over it.
 */
@RunWith(RobolectricTestRunner.class)
public class KrApiSessionTest {

    /** The checker's rounds as their listener calls. */
    private static class Rounds implements KrApiCheckerListener {
        final List<String> calls = new ArrayList<String>();

        public void onNext(KrApiSession session) { calls.add("next"); }
        public void onTick(KrApiSession session) { calls.add("tick"); }
        public void onSessionSuccess() { calls.add("success"); }
        public void onComplete() { calls.add("complete"); }
        public void onStopAttempts() { calls.add("stop"); }

        int count(String call) {
            return Collections.frequency(calls, call);
        }
    }

    /**
     * Complete only once every pod is created and answered, an error pod counting as answered;
     * the checker then completes in its first round.
     */
    @Test
    public void completeOnlyWhenEveryPodIsLoadedAndAnswered() throws Exception {
        ExamappActivity act = Screens.start();
        KrApiConf conf = new KrApiConf(act);
        conf.setRule("integral.definite");
        final KrApiInput input = new KrApiInput(act, conf);
        input.setInputListener(new KrApiInputListener() {
            public void onAddOk() { }
            public void onChoicer() { }
        });
        // x^x has no integral: that pod ends in an error, its plot in ok.
        input.addIfPossible(new JSONObject().put("function", "x^x").put("x", "x").put("bottom", "0").put("top", "1"), null);
        assertTrue(waitFor(() -> input.getInputId() != null));

        final KrApiSession session = new KrApiSession(act, input, conf);
        session.createAll();
        assertFalse(session.isComplete());
        assertTrue(waitFor(() -> session.getPods().size() == 2));
        // Loaded: the first call sends the pods' checks, the second finds them sent but unanswered.
        assertFalse(session.isComplete());
        assertFalse(session.isComplete());
        assertTrue(waitFor(session::isComplete));
        assertEquals(2, session.getCompletePodNums());
        assertTrue(session.isSuccess());
        assertTrue(session.getPods().get(0).isSuccess() != session.getPods().get(1).isSuccess());

        Rounds rounds = new Rounds();
        KrApiChecker checker = new KrApiChecker();
        checker.setCheckListener(rounds);
        checker.runChecker(act, session);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("tick", "success", "complete"), rounds.calls);

        // Pods whose sessions cannot be created (nothing listens at the address) still count.
        final KrApiSession unreached = new KrApiSession(act, input, conf);
        ReflectionHelpers.setStaticField(KrApiSession.class, "base_url", "localhost:1");
        unreached.createAll();
        assertTrue(waitFor(unreached::isComplete));
        assertEquals(0, unreached.getPods().size());
    }

    /** A session that never completes is checked exactly krapi_checker_attempts times, then given up. */
    @Test
    public void checkerStopsAfterItsAttempts() {
        ExamappActivity act = Screens.start();
        KrApiConf conf = new KrApiConf(act);
        conf.setRule("limit.function");
        // Its pods are never created, so it never loads.
        KrApiSession session = new KrApiSession(act, new KrApiInput(act, conf), conf);
        int timeout = act.getResources().getInteger(R.integer.krapi_checker_timeout);
        int attempts = act.getResources().getInteger(R.integer.krapi_checker_attempts);

        Rounds rounds = new Rounds();
        KrApiChecker checker = new KrApiChecker();
        checker.setCheckListener(rounds);
        checker.runChecker(act, session);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) timeout * (attempts - 1)));
        assertEquals(attempts - 1, rounds.count("tick"));
        assertEquals(attempts - 1, rounds.count("next"));
        assertEquals(0, rounds.count("stop"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) timeout * 10));
        assertEquals(attempts, rounds.count("tick"));
        assertEquals(attempts, rounds.count("next"));
        assertEquals(1, rounds.count("stop"));
        assertEquals(0, rounds.count("complete") + rounds.count("success"));
    }
}
