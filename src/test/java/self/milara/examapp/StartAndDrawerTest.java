/*
 * Robolectric tests of how the app starts and of its navigation drawer. The first test builds
 * MainActivity, takes the intent it starts and builds ExamappActivity from that intent, then
 * checks that the drawer lists seven titles in a fixed order with the differential equation screen
 * in the content frame. The second test opens each title through the Screens helper and checks
 * both the fragment class shown and the activity title.
 */
package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.milara.diffequals.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app and its drawer of seven screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndDrawerTest {

    /** MainActivity hands off to ExamappActivity: the drawer in services_sort order, its first screen shown. */
    @Test
    public void startHandsOffToTheDrawerOnItsFirstSortedScreen() {
        // setup() runs create, start and resume, so an activity started in any of those callbacks
        // is recorded by the shadow and read back by getNextStartedActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent handOff = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamappActivity.class.getName(), handOff.getComponent().getClassName());
        // Building from the recorded intent, not a fresh one, gives ExamappActivity whatever
        // extras the hand-off carried.
        ExamappActivity activity = Robolectric.buildActivity(ExamappActivity.class, handOff).setup().get();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<Object> titles = new ArrayList<Object>();
        // Titles are read by adapter position, so the check covers every item the adapter holds,
        // not only rows laid out on screen.
        for (int i = 0; i < drawer.getCount(); i++) titles.add(drawer.getItemAtPosition(i));
        assertEquals(Arrays.asList("Differential equation", "Limit", "Integral", "Derivative", "Equation",
                "System of equations", "Complex numbers"), titles);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof DifferentialEquationFragment);
    }

    /** Each drawer title opens its own screen and becomes the activity's title. */
    @Test
    public void drawerOpensTheChosenScreenWithItsTitle() {
        ExamappActivity activity = Screens.start();
        // Differential equation, the screen shown at start, comes last, so the loop ends by
        // switching back to it from another screen.
        Object[][] screens = {{"Limit", LimitFragment.class}, {"Integral", IntegralFragment.class},
                {"Derivative", DerivativeFragment.class}, {"Equation", EquationFragment.class},
                {"System of equations", SystemOfEquationsFragment.class},
                {"Complex numbers", ComplexFragment.class},
                {"Differential equation", DifferentialEquationFragment.class}};
        for (Object[] screen : screens) {
            Fragment shown = Screens.open(activity, (String) screen[0]);
            assertEquals(screen[1], shown.getClass());
            // The title is checked as soon as open returns, so it must be set by then.
            assertEquals(screen[0], activity.getTitle().toString());
        }
    }
}
