package self.milara.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import self.milara.krapi.KrApiImageLoader;

/**
 * What the screens do against the stand-in KrApi server: solving, the choicer, the examples,
 * the session card, the no-ads button, and an other-version screen hosted by the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SolveAndSessionTest {

    /** Each drawer screen solves its own example and shows the server's answer in a session card. */
    @Test
    public void eachDrawerScreenShowsTheAnswerInASessionCard() {
        ExamappActivity activity = Screens.start();
        String[][] screens = {{"Limit", "Limit\nlim(x→∞) sin(x)/x = 0"},
                {"Integral", "Indefinite integral\n∫ x·sin(x) dx = -x·cos(x)+sin(x) + C"},
                {"Derivative", "Derivative\nd/dx (x²·sin(x)) = x²·cos(x)+2·x·sin(x)"},
                {"Differential equation", "Solution of the differential equation\ny(x) = e^(x²/2)·C1"},
                {"Equation", "Roots\nx = 2\nx = 3"},
                {"System of equations", "Solution of the system\nx = 2, y = 1"},
                {"Complex numbers", "Complex number\n5 + 5·i\nRe = 5\nIm = 5\n|z| = 5·√(2)"}};
        View integral = null;
        for (String[] screen : screens) {
            View root = Screens.open(activity, screen[0]).getView();
            solve(root);
            assertTrue(screen[0], text(root.findViewById(R.id.session)).contains(screen[1]));
            if (screen[0].equals("Integral")) integral = root;
        }
        assertTrue(text(integral.findViewById(R.id.session)).contains("Plot"));
        ImageView plot = (ImageView) integral.findViewById(R.id.subpod_image);
        assertTrue(Screens.waitFor(() -> plot.getDrawable() != null));
    }

    /** A blank input sends nothing; an input the server rejects shows the server's message. */
    @Test
    public void blankInputSendsNothingAndARejectedOneShowsTheServersMessage() {
        View root = Screens.open(Screens.start(), "Derivative").getView();
        EditText function = (EditText) root.findViewById(R.id.function);
        function.setText("  ");
        root.findViewById(R.id.go_button).performClick();
        Screens.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, root.findViewById(R.id.progressbar).getVisibility());

        function.setText("x+*");
        root.findViewById(R.id.go_button).performClick();
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Syntax error")));
        assertNull(root.findViewById(R.id.session));
    }

    /** The choicer offers the repaired expression and solves the pick; "keep mine" sends the input as typed. */
    @Test
    public void choicerSolvesThePickedChoiceOrKeepsTheExpression() {
        View root = Screens.open(Screens.start(), "Derivative").getView();
        EditText function = (EditText) root.findViewById(R.id.function);
        function.setText("sin(x");
        root.findViewById(R.id.go_button).performClick();
        AlertDialog choices = dialogAfter(null);
        assertEquals("sin(x)", choices.getListView().getAdapter().getItem(0));
        shadowOf(choices).clickOnItem(0);
        assertEquals("sin(x)", function.getText().toString());
        await(root);
        assertTrue(text(root.findViewById(R.id.session)).contains("d/dx (sin(x)) = cos(x)"));

        function.setText("sin(x");
        root.findViewById(R.id.go_button).performClick();
        dialogAfter(choices).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertTrue(ShadowToast.showedToast("Your expression is kept"));
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("')' expected")));
        assertEquals("sin(x", function.getText().toString());
    }

    /** The examples menu fills the screen's fields; the system of equations gets the example's rows. */
    @Test
    public void examplesFillTheFields() {
        ExamappActivity activity = Screens.start();
        View limit = Screens.open(activity, "Limit").getView();
        shadowOf(activity).clickMenuItem(R.id.action_examples);
        AlertDialog examples = dialogAfter(null);
        assertEquals("lim(x→∞) (1+1/x)^x", examples.getListView().getAdapter().getItem(1));
        shadowOf(examples).clickOnItem(1);
        assertEquals("(1+1/x)^x\nx\noo\n", text(limit.findViewById(R.id.limit)) + text(limit.findViewById(R.id.x))
                + text(limit.findViewById(R.id.x0)));

        View system = Screens.open(activity, "System of equations").getView();
        shadowOf(activity).clickMenuItem(R.id.action_examples);
        AlertDialog systems = dialogAfter(examples);
        assertEquals("x + y + z = 6\n\nx - y = 0\n\nz = 2x", systems.getListView().getAdapter().getItem(1));
        shadowOf(systems).clickOnItem(1);
        assertEquals("1.\nx+y+z=6\n2.\nx-y=0\n3.\nz=2x\n", text(system.findViewById(R.id.solve_list)));
    }

    /** The session card shares its link, opens it in the browser, and closes. */
    @Test
    public void sessionCardSharesOpensInTheBrowserAndCloses() {
        ExamappActivity activity = Screens.start();
        View root = Screens.open(activity, "Complex numbers").getView();
        solve(root);
        String link = "http://localhost:8585/share#function=(1%2B2*i)*(3-i)";

        root.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("See the solution: " + link, send.getStringExtra(Intent.EXTRA_TEXT));

        root.findViewById(R.id.browser_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());

        root.findViewById(R.id.close_session).performClick();
        assertNull(root.findViewById(R.id.session));
    }

    /** After a session the no-ads button shows; it opens the store page of the no-ads app. */
    @Test
    public void noAdsButtonOpensTheStorePageOfTheNoAdsApp() {
        ExamappActivity activity = Screens.start();
        View root = activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        solve(root);
        View noAds = root.findViewById(R.id.noads_button);
        assertEquals(View.VISIBLE, noAds.getVisibility());
        noAds.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.milara.diffequalsnoads", store.getDataString());
    }

    /**
     * An other-version screen hosted by the activity solves through KrApiInput's own run, and a new
     * instance of it shows that session again, a plot screen's plot loaded into the restored card.
     */
    @Test
    public void otherVersionScreenSolvesAndGetsItsResultBack() {
        ExamappActivity activity = Screens.start();
        View root = host(activity, new TaylorFragment());
        ((EditText) root.findViewById(R.id.function)).setText("sin(x)");
        ((EditText) root.findViewById(R.id.n)).setText("5");
        solve(root);
        assertTrue(text(root.findViewById(R.id.session)).contains("Taylor series\nsin(x) ≈ x-x³/6+x⁵/120"));

        View again = host(activity, new TaylorFragment());
        View card = again.findViewById(R.id.session);
        assertTrue(text(card).contains("Taylor series"));
        assertTrue(text(card).contains("x-x³/6+x⁵/120"));
        assertEquals(View.VISIBLE, ((View) card.getParent()).getVisibility());

        View plotScreen = host(activity, new XYFragment());
        ((EditText) plotScreen.findViewById(R.id.function)).setText("x^2 - 4");
        solve(plotScreen);
        ViewGroup restoredCard = (ViewGroup) host(activity, new XYFragment()).findViewById(R.id.session);
        TextView restored = (TextView) restoredCard.getChildAt(0);
        assertTrue(text(restoredCard).contains("Plot"));
        ImageSpan[] plots = ((Spanned) restored.getText()).getSpans(0, restored.length(), ImageSpan.class);
        assertEquals(1, plots.length);
        assertTrue(Screens.waitFor(() -> plots[0].getDrawable().getCurrent() instanceof BitmapDrawable));
        Bitmap plot = ((BitmapDrawable) plots[0].getDrawable().getCurrent()).getBitmap();
        assertEquals(activity.getResources().getInteger(self.milara.krapi.R.integer.krapi_img_width), plot.getWidth());
        assertEquals(new Rect(0, 0, plot.getWidth(), plot.getHeight()), plots[0].getDrawable().getBounds());

        // A loader made after another leaves the other loading its own image.
        KrApiImageLoader first = new KrApiImageLoader(activity, plots[0].getSource());
        new KrApiImageLoader(activity, "none.png");
        Bitmap[] loaded = {null};
        first.setImageLoaderListener(bitmap -> loaded[0] = bitmap);
        first.run();
        assertTrue(Screens.waitFor(() -> loaded[0] != null));
    }

    /** Taps the screen's solve button and waits until its session is complete. */
    private static void solve(View root) {
        View button = root.findViewById(R.id.go_button);
        (button != null ? button : root.findViewById(R.id.solve_button)).performClick();
        await(root);
    }

    /** Waits until the session that the screen is running is complete. */
    private static void await(View root) {
        View progress = root.findViewById(R.id.progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(Screens.waitFor(() -> progress.getVisibility() == View.GONE));
    }

    /** Waits for a dialog other than the given one and gives it back. */
    private static AlertDialog dialogAfter(AlertDialog shown) {
        assertTrue(Screens.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != shown && latest.isShowing();
        }));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Puts the screen into the activity's content frame as a host does and gives back its view. */
    private static View host(ExamappActivity activity, Fragment screen) {
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commit();
        Screens.idle();
        return screen.getView();
    }

    /** The texts of the text views under the view, one a line. */
    private static String text(View view) {
        assertNotNull(view);
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(text(group.getChildAt(i)));
        }
        return text.toString();
    }
}
