/*
 * Builds the Fourier-series screen, where the user types a function, a variable and two interval
 * bounds and sends them as one JSON input. onCreateView takes the keyboard, config and examples
 * objects shared through the host activity and sets the "series.fourier" rule. It then creates a
 * KrApiRendering, restores any cached result HTML and wires listeners for rendering, checking,
 * input and examples. solveButtonClicked reads rootView, krApiInput and calculatorKeyboard, so it
 * works only after onCreateView has run. Checker callbacks advance the top progress bar and fill
 * the rendering, and completion, stopped attempts or arrived examples hide both bars.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.milara.krapi.KrApiChecker;
import self.milara.krapi.KrApiCheckerListener;
import self.milara.krapi.KrApiConf;
import self.milara.krapi.KrApiExamples;
import self.milara.krapi.KrApiExamplesListener;
import self.milara.krapi.KrApiInput;
import self.milara.krapi.KrApiInputListener;
import self.milara.krapi.KrApiRendering;
import self.milara.krapi.KrApiRenderingListener;
import self.milara.krapi.KrApiSession;

public class FourierFragment extends Fragment
{
    /**
     * Static, so it is shared by every instance of this class; each onCreateView overwrites it
     * with the host activity's current value.
     */
    private static boolean show_ads;

    private Button noAdsButton;

    private View rootView;

    /**
     * Holds the host activity's keyboard object itself, so setLayout and the default flags set
     * below change that shared keyboard for whichever screen uses it.
     */
    CalculatorKeyboard calculatorKeyboard;

    private KrApiConf krApiConf;

    private ExamappActivity mHostActivity;

    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;

    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private KrApiRendering krApiRendering;

    /**
     * The host activity has to be fetched before the keyboard, config and examples, because each
     * of them is read from it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_fourier, container, false);

        final GridLayout grid_container = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than ExamappActivity.
        mHostActivity = (ExamappActivity) getActivity();

        final EditText functionText = (EditText) rootView.findViewById(R.id.function);

        final EditText xText = (EditText) rootView.findViewById(R.id.x);
        final EditText aText = (EditText) rootView.findViewById(R.id.a);
        final EditText bText = (EditText) rootView.findViewById(R.id.b);

        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.fourier_keyboard);

        Bundle bundle = this.getArguments();
        // The keyboard starts hidden only when the arguments bundle exists and holds
        // hideKeyboard=true; with no bundle or no key it defaults to false.
        calculatorKeyboard.defaultHideKeyboard = bundle != null ? bundle.getBoolean("hideKeyboard", false) : false;
        calculatorKeyboard.defaultCustomKeyBoard = false;

        calculatorKeyboard.registerEditText(functionText);
        calculatorKeyboard.registerEditText(xText);
        calculatorKeyboard.registerEditText(aText);
        calculatorKeyboard.registerEditText(bText);

        // Puts the cursor after any existing text so that keyboard input appends to it.
        functionText.setSelection(functionText.length());

        final Button solve_button = (Button) rootView.findViewById(R.id.go_button);

        solve_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        show_ads = mHostActivity.show_ads;

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule is set before getShortName and getBasePod are read below, so the icon, examples
        // and HTML cache all use the values for this rule.
        krApiConf.setRule("series.fourier");
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, grid_container, solve_button, functionText);

        // If the activity holds HTML cached under this base pod, the session is rebuilt from it,
        // so recreating the view shows the earlier result without a new request.
        String fullHtmlCache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (fullHtmlCache != null) krApiRendering.createSessionFromHtml(fullHtmlCache);

        // Published on the activity so that code there can reach the rendering of the screen
        // currently shown.
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener()
        {
            // Copies a chosen example into the matching field by name; a field name other than
            // function, x, a or b is ignored.
            public void onChoiceExample (String pod, String field, String value)
            {
                if (field.equals("function")) functionText.setText(value);
                else if (field.equals("x")) xText.setText(value);
                else if (field.equals("a")) aText.setText(value);
                else if (field.equals("b")) bText.setText(value);
            }

            public void onChoiceExample (String pod, String field, String[] value)
            {
            }

            // Clears the cached HTML so that a later onCreateView does not restore the closed
            // session.
            public void closeSessionButton()
            {
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            public void removeBlurredClicked ()
            {
                mHostActivity.removeBlurredClickedBase();
            }

            // Sets the scale for onNext, which moves the bar to the number of completed pods out
            // of this max.
            public void onCountProgressBar (int max)
            {
                progressbar.setMax(max);
            }

            // Caches the finished HTML under the base pod; the check at the start of onCreateView
            // reads it back.
            public void fullHtmlComplete (String html)
            {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), html);
            }

        });

        // A new checker is made on every view creation, and its callbacks capture the views of
        // this particular view.
        KrApiChecker krApiChecker = new KrApiChecker();

        krApiChecker.setCheckListener(new KrApiCheckerListener()
        {
            public void onNext(KrApiSession krApiSession)
            {
                progressbar.setProgress(krApiSession.getCompletePodNums());

            }

            public void onSessionSuccess()
            {
                krApiRendering.showSession();
            }

            public void onComplete() {
                hideProgressBar();
            }

            public void onTick(KrApiSession krApiSession)
            {
                krApiRendering.fillSession(krApiSession);
            }

            public void onStopAttempts() {
                hideProgressBar();
                // The server error text was resolved in onCreateView, so showing this toast does
                // not need getString.
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
            }
        });

        // The input object sends through the rendering and checker set here; its own listener
        // callbacks do nothing.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krApiChecker);
        krApiInput.setInputListener(new KrApiInputListener()
        {
            public void onAddOk() {}
            public void onChoicer() {}
        });

        krApiExamples.setExamplesListener(new KrApiExamplesListener()
        {
            public void onComplete(final String pod, final JSONArray examples)
            {
                // Examples arriving also end the wait, so the progress bars are hidden here as
                // well as in the checker's onComplete.
                krApiRendering.showExamples(pod, examples);
                hideProgressBar();
            }
        });

        return rootView;
    }


    /**
     * Looks the fields up again through rootView, then trims and lower-cases each one. Blank x, a
     * and b get defaults, so with a and b empty and function " SIN(X)" the input becomes
     * {"function":"sin(x)","x":"x","a":"-pi","b":"pi"}. An empty function sends nothing and shows
     * no progress.
     */
    public void solveButtonClicked(View v)
    {
        EditText functionText = (EditText) rootView.findViewById(R.id.function);
        functionText.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        EditText xText = (EditText) rootView.findViewById(R.id.x);
        EditText aText = (EditText) rootView.findViewById(R.id.a);
        EditText bText = (EditText) rootView.findViewById(R.id.b);

        String function = functionText.getText().toString().trim().toLowerCase(Locale.ROOT);

        String x = xText.getText().toString().trim().toLowerCase(Locale.ROOT);
        String a = aText.getText().toString().trim().toLowerCase(Locale.ROOT);
        String b = bText.getText().toString().trim().toLowerCase(Locale.ROOT);

        if (x.equals("")) x = "x";
        if (a.equals("")) a = "-pi";
        if (b.equals("")) b = "pi";

        if (!function.equals(""))
        {
            // Stays null if any put throws, which makes the check below skip the request after the
            // error toast.
            JSONObject jsonInput = null;

            try
            {
                jsonInput = new JSONObject().put("function", function).put("x", x).put("a", a).put("b", b);
            }
            catch (JSONException e)
            {
                String err_invalid_input = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, err_invalid_input, Toast.LENGTH_SHORT).show();
            }

            if (jsonInput != null)
            {
                // Shown and reset to 0 before the request is queued, so the checker's onNext
                // counts up from zero.
                showProgressBar();
                krApiInput.addIfPossible(jsonInput, null);
            }
        }

    }


    public void hideProgressBar()
    {
        progressbar.setVisibility(View.GONE);
        // Also resets the progress to 0, so a hidden bar keeps no stale count.
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }


    public void showProgressBar()
    {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }


    /**
     * Passes the click straight to the host activity, the same as the rendering listener's
     * removeBlurredClicked does.
     */
    public void removeBlurredClicked()
    {
        mHostActivity.removeBlurredClickedBase();
    }

}
