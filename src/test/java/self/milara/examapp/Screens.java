package self.milara.examapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.milara.diffequals.MainActivity;
import org.robolectric.Robolectric;

/**
 * Test helper: starts the app as the host does and waits for the stand-in server's answers.
 */
public final class Screens {

    private Screens() {
    }

    /** MainActivity started, and the ExamappActivity that it hands off to. */
    public static ExamappActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent handOff = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ExamappActivity.class, handOff).setup().get();
    }

    /** Taps the drawer entry with this title and gives back the screen it shows. */
    public static Fragment open(ExamappActivity activity, String title) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i).equals(title)) shadowOf(drawer).performItemClick(i);
        }
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time and the main looper's clock pass until the condition holds (at most 60 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int waited = 0; waited < 60000; waited += 50) {
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }
}
