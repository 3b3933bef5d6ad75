package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static self.milara.examapp.Screens.waitFor;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import self.milara.krapi.KrApiInput;

/**
 * What the drawer screens send for what is typed into their fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenInputRulesTest {

    /** The limit point: empty is +infinity, "-oo" is -infinity, a number is no infinity; x defaults to "x". */
    @Test
    public void limitSendsItsInfinity() {
        Fragment screen = Screens.open(Screens.start(), "Limit");
        assertEquals("{function=sin(x)/x, infinity=1, x=x, x0=oo}",
                solve(screen, R.id.go_button, R.id.limit, " SIN(X)/X ", R.id.x, "", R.id.x0, ""));
        assertEquals("{function=1/t, infinity=-1, x=t, x0=-oo}",
                solve(screen, R.id.go_button, R.id.limit, "1/t", R.id.x, "t", R.id.x0, "-OO"));
        assertEquals("{function=1/t, infinity=0, x=t, x0=2}",
                solve(screen, R.id.go_button, R.id.x0, " 2 "));
    }

    /** Hidden limits send only the function in x; shown limits send x, bottom and top, each with its default. */
    @Test
    public void integralSendsLimitsOnlyWhenShown() {
        ExamappActivity act = Screens.start();
        Fragment screen = Screens.open(act, "Integral");
        assertEquals("{function=x*sin(x), x=x}",
                solve(screen, R.id.go_button, R.id.function, "X*SIN(X)", R.id.x, "t", R.id.bottom, "2", R.id.top, "3"));
        act.findViewById(R.id.toggle_limits_link).performClick();
        assertEquals("{bottom=0, function=x*sin(x), top=pi, x=x}",
                solve(screen, R.id.go_button, R.id.x, "", R.id.bottom, "", R.id.top, "PI"));
        assertEquals("{bottom=-1, function=u^2, top=1, x=u}",
                solve(screen, R.id.go_button, R.id.function, "u^2", R.id.x, "U", R.id.bottom, "-1", R.id.top, ""));
    }

    /** An equation splits on '='; no '=' or a trailing '=' means "= 0"; an empty side sends nothing. */
    @Test
    public void equationsSplitOnEquals() {
        ExamappActivity act = Screens.start();
        Fragment screen = Screens.open(act, "Equation");
        assertEquals("{solve1=2x, solve2=4, x=x}", solve(screen, R.id.solve_button, R.id.solve, "2X = 4"));
        assertEquals("{solve1=x^2-4, solve2=0, x=x}", solve(screen, R.id.solve_button, R.id.solve, "x^2-4"));
        assertEquals("{solve1=x+1, solve2=0, x=x}", solve(screen, R.id.solve_button, R.id.solve, "x+1="));
        assertNull(solve(screen, R.id.solve_button, R.id.solve, "=5"));

        screen = Screens.open(act, "Differential equation");
        assertEquals("{dx=dx, dy=dy, solve1=y'' + y, solve2=x, x=x, y=y}",
                solve(screen, R.id.solve_button, R.id.solve, "Y'' + Y = X"));
    }

    /** The Taylor screen, hosted by the activity, sends the variable typed into its x field. */
    @Test
    public void taylorSendsItsVariable() {
        ExamappActivity act = Screens.start();
        Fragment screen = new TaylorFragment();
        act.getFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commit();
        Screens.idle();
        assertEquals("{function=sin(t), n=3, x=t, x0=0}",
                solve(screen, R.id.go_button, R.id.function, "sin(t)", R.id.x, "T", R.id.n, "3"));
    }

    /** Each row of the system is split like an equation; rows with an empty side are left out. */
    @Test
    public void systemSendsItsUsableRows() {
        Fragment screen = Screens.open(Screens.start(), "System of equations");
        View plus = screen.getView().findViewById(R.id.plus_button);
        plus.performClick();
        plus.performClick();
        ViewGroup rows = (ViewGroup) screen.getView().findViewById(R.id.solve_list);
        String[] texts = {"X + Y = 4", "x - y =", "", "=5"};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).setText(texts[i]);
        }
        screen.getView().findViewById(R.id.solve_button).performClick();
        final View progress = screen.getView().findViewById(R.id.progressbar);
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
        KrApiInput input = ReflectionHelpers.getField(screen, "krApiInput");
        View session = screen.getView().findViewWithTag(input.getInputId());
        assertEquals("x = 2, y = 2", ((TextView) session.findViewById(R.id.subpod_text)).getText().toString());
    }

    /**
     * Sets the fields (id, text pairs), taps the button and gives back what the screen's KrApiInput
     * took, its keys sorted, or null if nothing; waits for the whole answer of what it took.
     */
    private static String solve(Fragment screen, int button, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) screen.getView().findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        KrApiInput input = ReflectionHelpers.getField(screen, "krApiInput");
        ReflectionHelpers.setField(input, "input_data", null);
        screen.getView().findViewById(button).performClick();
        JSONObject sent = ReflectionHelpers.getField(input, "input_data");
        if (sent == null) return null;
        final View progress = screen.getView().findViewById(R.id.progressbar);
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
        TreeMap<String, Object> sorted = new TreeMap<String, Object>();
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sorted.put(key, sent.opt(key));
        }
        return sorted.toString();
    }
}
