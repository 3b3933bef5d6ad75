package self.milara.krapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static self.milara.examapp.Screens.waitFor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import self.milara.examapp.ExamappActivity;
import self.milara.examapp.Screens;

/**
 * KrApiRendering's choice of a subpod's text and its example labels.
 */
@RunWith(RobolectricTestRunner.class)
public class KrApiRenderingTest {

    /** A pretty text of krapi_rendering_pretty_lim (60) characters is shown, a longer one gives way to pprint. */
    @Test
    public void prettyLongerThanTheLimitShowsPprint() {
        ExamappActivity act = Screens.start();
        Fragment screen = Screens.open(act, "Derivative");
        // The server answers "d/dx (x²+N) = 2·x": 16 characters and the digits of N.
        assertEquals("d/dx (x²+" + "1".repeat(44) + ") = 2·x", solvedText(screen, "x^2+" + "1".repeat(44)));
        assertEquals("2*x", solvedText(screen, "x^2+" + "1".repeat(45)));
    }

    /** Example labels: the example field's pretty text, and a system's rows joined by blank lines. */
    @Test
    public void examplesAreLabelledInBothForms() {
        ExamappActivity act = Screens.start();
        Screens.open(act, "Limit");
        ListAdapter limitExamples = examples(act, null);
        assertEquals("lim(x→0) sin(x)/x", limitExamples.getItem(0));
        Screens.open(act, "System of equations");
        assertEquals("x + y = 3\n\nx - y = 1", examples(act, limitExamples).getItem(0));
    }

    /** A choice or an example that cannot be read is listed blank, beside the readable ones. */
    @Test
    public void unreadableChoicesAndExamplesAreListedBlank() throws Exception {
        ExamappActivity act = Screens.start();
        KrApiChoicer choicer = new KrApiChoicer(act, new KrApiInput(act, act.krApiConf));
        ReflectionHelpers.setField(choicer, "choices",
                new JSONArray("[{\"pprint\":\"sin(x)\"},{\"pretty\":\"cos(x)\",\"pprint\":\"cos(x)\"}]"));
        act.krApiRendering.showChoices(choicer);
        assertEquals(Arrays.asList("", "cos(x)"), shownItems());

        act.krApiRendering.showExamples("diffequation.one",
                new JSONArray("[{\"y\":{}},{\"solve\":{\"pretty\":\"y' = y\",\"pprint\":\"y'=y\"}}]"));
        assertEquals(Arrays.asList("", "y' = y"), shownItems());
    }

    /** The texts of the latest dialog's list as its list view shows them. */
    private static List<String> shownItems() {
        Screens.idle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return items;
    }

    /** Solves the function on the derivative screen and gives back the text of its derivative subpod. */
    private static String solvedText(Fragment screen, String function) {
        ((EditText) screen.getView().findViewById(self.milara.examapp.R.id.function)).setText(function);
        screen.getView().findViewById(self.milara.examapp.R.id.go_button).performClick();
        final View progress = screen.getView().findViewById(self.milara.examapp.R.id.progressbar);
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
        KrApiInput input = ReflectionHelpers.getField(screen, "krApiInput");
        View session = screen.getView().findViewWithTag(input.getInputId());
        return ((TextView) session.findViewById(R.id.subpod_text)).getText().toString();
    }

    /** Opens the examples menu and gives back the items of the dialog that follows the one given. */
    private static ListAdapter examples(ExamappActivity act, final ListAdapter before) {
        shadowOf(act).clickMenuItem(self.milara.examapp.R.id.action_examples);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() != before));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.getListView().getAdapter();
    }
}
