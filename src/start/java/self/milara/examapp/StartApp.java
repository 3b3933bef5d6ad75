/*
 * Drives one run of the app without a device and records what it ends on. start builds
 * MainActivity, follows its intent into ExamappActivity, opens the drawer screen named by the
 * first argument, applies the remaining arguments in order, taps the solve button and waits for
 * the answer. print walks the session views into target/screen.txt, and the decor view is drawn
 * into a PNG. The activity field is set in start and read by view, so view works only after start
 * has built the activity. idle advances both real time and the main looper's clock.
 */
package self.milara.examapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.milara.diffequals.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of the app in its host, Robolectric: MainActivity, its hand-off to ExamappActivity,
 * then the user's part from target/start-args.txt (scripts/start.sh writes it): the drawer title
 * of the screen, then "field=text" to type into a field and "tap:view" to tap a view, by id name.
 * The solve button is tapped last. Prints what the screen then shows and draws it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class StartApp {

    private ExamappActivity activity;

    @Test
    public void start() throws Exception {
        // The first line must be the drawer title; an empty file makes args.get(0) throw.
        List<String> args = Files.readAllLines(Paths.get("target/start-args.txt"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is caught here instead of being launched, then used to
        // build ExamappActivity with the same extras.
        Intent handOff = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(ExamappActivity.class, handOff).setup().get();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Every entry equal to the title is clicked; with no match nothing is clicked and the
        // previous screen stays.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i).equals(args.get(0))) shadowOf(drawer).performItemClick(i);
        }
        // Lets the fragment transaction of the drawer click run, so content_frame holds the new
        // screen.
        idle(500);
        View screen = activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        for (String arg : args.subList(1, args.size())) {
            // "tap:go_button" clicks the view with id go_button; otherwise the first '=' splits
            // the name from the text, so "solve=y=2" puts "y=2" into the field solve. An argument
            // with no '=' makes substring(0, -1) throw.
            if (arg.startsWith("tap:")) view(screen, arg.substring(4)).performClick();
            else ((EditText) view(screen, arg.substring(0, arg.indexOf('='))))
                    .setText(arg.substring(arg.indexOf('=') + 1));
            idle(100);
        }
        // Screens with go_button use it; the others, such as equations, have solve_button instead.
        View solve = screen.findViewById(R.id.go_button);
        (solve != null ? solve : screen.findViewById(R.id.solve_button)).performClick();
        View progress = screen.findViewById(R.id.progressbar);
        // Polls every 200 ms, at most 600 times (120 s), until the progress bar leaves or a dialog
        // appears.
        for (int waited = 0; waited < 120000 && progress.getVisibility() == View.VISIBLE
                && !dialogShown(); waited += 200) {
            idle(200);
        }
        idle(2000); // the images of the session

        // Autoflush is on, so each println reaches the file at once.
        PrintStream out = new PrintStream(new FileOutputStream("target/screen.txt"), true, "UTF-8");
        out.println("Screen: " + activity.getTitle());
        print(out, screen.findViewById(R.id.grid_container));
        // A dialog here lists KrApi's choices for the input, one item per line.
        if (dialogShown()) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            out.println("Dialog:");
            for (int i = 0; i < dialog.getListView().getCount(); i++) {
                out.println("  " + dialog.getListView().getItemAtPosition(i));
            }
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from a private field of Robolectric's toast shadow.
            out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the decor has zero width or height, so layout must have run.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.close();
    }

    private View view(View screen, String idName) {
        // getIdentifier resolves the id name at run time and returns 0 for an unknown name.
        return screen.findViewById(activity.getResources().getIdentifier(idName, "id",
                activity.getPackageName()));
    }

    private static boolean dialogShown() {
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Prints the pod titles and subpod texts of the session cards, newest first. */
    private static void print(PrintStream out, View view) {
        // A hidden view is skipped with all its children, so hidden cards print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == R.id.pod_title) out.println("Pod: " + ((TextView) view).getText());
        else if (view.getId() == R.id.subpod_text) out.println("  " + ((TextView) view).getText());
        else if (view.getId() == R.id.session_num) out.println("Session " + ((TextView) view).getText());
        else if (view.getId() == R.id.subpod_image) out.println("  [image]");
        // Depth-first, so lines come out in the order the views are laid out.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(out, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // Rounds millis up to 50 ms steps (100 gives 2 steps); sleeping lets background answers
        // arrive, and idleFor runs the delayed tasks due in that step.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
