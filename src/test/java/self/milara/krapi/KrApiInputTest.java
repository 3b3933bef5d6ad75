/*
 * Robolectric tests of KrApiInput against the server: the add URL it would send, read through
 * reflection on its private getAddUrl, and the listener calls its answers produce. The first test
 * runs one fixed sequence in which each step depends on the last: an unbalanced input gets a
 * choicer answer, a KrApiChoicer fetches the repairs, the chosen repair is added without the
 * choicer and accepted, the choicer flag comes back on, and a malformed input is rejected with
 * only a toast. Other tests cover a list input under a rule without choicer and the share link of
 * an empty input.
 */
package self.milara.krapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static self.milara.examapp.Screens.waitFor;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import self.milara.examapp.ExamappActivity;
import self.milara.examapp.Screens;

/**
 * KrApiInput's answers from the server and the add URL it builds.
 */
@RunWith(RobolectricTestRunner.class)
public class KrApiInputTest {

    /**
     * A choicer answer, then the chosen repair added without the choicer and accepted (the choicer
     * on again after it), then a rejected input that only shows the server's message.
     */
    @Test
    public void answersChoicerOkAndError() throws Exception {
        ExamappActivity act = Screens.start();
        KrApiConf conf = new KrApiConf(act);
        conf.setRule("derivative.one");
        KrApiInput input = new KrApiInput(act, conf);
        // Filled by listener callbacks and polled through waitFor, so each assertion waits for the
        // answer rather than assuming it arrived.
        final List<String> answers = new ArrayList<String>();
        input.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
                // The id is read at callback time, so the later comparison shows which id the
                // input held when the answer came.
                answers.add("ok " + input.getInputId());
            }

            @Override
            public void onChoicer() {
                answers.add("choicer " + input.getInputId());
            }
        });

        JSONObject open = new JSONObject().put("function", "sin(x").put("x", "x");
        // Only builds the URL without sending it, so the request can be inspected before
        // addIfPossible runs.
        Uri url = addUrl(input, open, null);
        assertEquals("/v1/add/input/", url.getPath());
        assertEquals("derivative.one", url.getQueryParameter("pod"));
        // The input parameter is the object's toString, so the expected value must come from the
        // same object.
        assertEquals(open.toString(), url.getQueryParameter("input"));
        assertTrue(new JSONObject(url.getQueryParameter("conf")).getBoolean("choicer"));

        input.addIfPossible(open, null);
        // With one parenthesis unclosed the server answers with a choicer instead of accepting the
        // input.
        assertTrue(waitFor(() -> answers.size() == 1));
        assertEquals("choicer " + input.getInputId(), answers.get(0));

        final KrApiChoicer choicer = new KrApiChoicer(act, input);
        final boolean[] chosen = {false};
        choicer.setChoiceListener(() -> chosen[0] = true);
        choicer.run();
        assertTrue(waitFor(() -> chosen[0]));
        String choice = choicer.getChoices().getJSONObject(0).getString("pprint");
        assertEquals("sin(x)", choice);
        // After a choice the next add asks for no choicer.
        JSONObject repaired = new JSONObject().put("function", choice).put("x", "x");
        // A choice switches the choicer flag off for the next add.
        assertFalse(new JSONObject(addUrl(input, repaired, null).getQueryParameter("conf")).getBoolean("choicer"));

        input.addIfPossible(repaired, null);
        assertTrue(waitFor(() -> answers.size() == 2));
        assertEquals("ok " + input.getInputId(), answers.get(1));
        // After that accepted add the flag is true again, so only the single add following a
        // choice skips the choicer.
        assertTrue(new JSONObject(addUrl(input, repaired, null).getQueryParameter("conf")).getBoolean("choicer"));

        String acceptedId = input.getInputId();
        input.addIfPossible(new JSONObject().put("function", "1/").put("x", "x"), null);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Syntax error")));
        // A rejection calls neither listener method and keeps the previously accepted id.
        assertEquals(2, answers.size());
        assertEquals(acceptedId, input.getInputId());
    }

    /** A list input (the system's rows) is sent when there is no object; a rule without choicer never asks for it. */
    @Test
    public void addUrlOfListInputUnderRuleWithoutChoicer() throws Exception {
        ExamappActivity act = Screens.start();
        KrApiConf conf = new KrApiConf(act);
        conf.setRule("equation.many");
        JSONArray rows = new JSONArray().put(new JSONObject().put("solve1", "x+y").put("solve2", "3"));
        // A null object with rows makes getAddUrl send the list as the input.
        Uri url = addUrl(new KrApiInput(act, conf), null, rows);
        assertEquals("equation.many", url.getQueryParameter("pod"));
        assertEquals(rows.toString(), url.getQueryParameter("input"));
        // equation.many sets no choicer, so the flag is false with no choice ever made.
        assertFalse(new JSONObject(url.getQueryParameter("conf")).getBoolean("choicer"));
    }

    /** The share link of an empty input has no fragment. */
    @Test
    public void shareUriOfAnEmptyInput() {
        ExamappActivity act = Screens.start();
        KrApiInput input = new KrApiInput(act, act.krApiConf);
        input.addIfPossible(new JSONObject(), null);
        assertEquals("http://localhost:8585/share", input.getShareUri().toString());
    }

    /**
     * ClassParameter names each argument's type, so the two-argument method is found even when one
     * argument is null.
     */
    private static Uri addUrl(KrApiInput input, JSONObject data, JSONArray list) {
        return Uri.parse(ReflectionHelpers.<String>callInstanceMethod(input, "getAddUrl",
                ClassParameter.from(JSONObject.class, data), ClassParameter.from(JSONArray.class, list)));
    }
}
