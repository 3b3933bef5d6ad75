/*
 * Builds the single-inequality screen, with one text field whose lower-cased content is sent
 * together with a fixed variable "x" under the "inequation.one" rule. onCreateView takes the
 * shared keyboard, config and examples from the host activity and builds a KrApiRendering,
 * restoring its session from cached HTML when there is any. It then connects checker, input and
 * examples listeners that drive two progress bars and the result grid. solveButtonClicked depends
 * on the fields set in onCreateView, so it must not run before the view exists.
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

public class InequationFragment extends Fragment
{
    /**
     * Static, so it is shared across instances; each view creation refreshes it from the host
     * activity.
     */
    private static boolean show_ads;

    private Button noAdsButton;

    private View rootView;

    /**
     * Is the activity's own keyboard instance, so the layout and flags set in onCreateView apply
     * to that shared object.
     */
    CalculatorKeyboard calculatorKeyboard;

    private KrApiConf krApiConf;

    private ExamappActivity mHostActivity;

    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;

    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private KrApiRendering krApiRendering;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_inequation, container, false);

        final GridLayout grid_container = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        // The host activity must be cast and stored first, because the keyboard, config and
        // examples below are all read from it.
        mHostActivity = (ExamappActivity) getActivity();

        final EditText solveText = (EditText) rootView.findViewById(R.id.solve);

        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.inequation_keyboard);

        Bundle bundle = this.getArguments();
        // Defaults to a visible keyboard unless the arguments carry hideKeyboard=true; a missing
        // bundle counts as false.
        calculatorKeyboard.defaultHideKeyboard = bundle != null ? bundle.getBoolean("hideKeyboard", false) : false;
        calculatorKeyboard.defaultCustomKeyBoard = false;

        calculatorKeyboard.registerEditText(solveText);

        // Moves the cursor to the end of any existing text so new input is appended.
        solveText.setSelection(solveText.length());

        final Button solve_button = (Button) rootView.findViewById(R.id.solve_button);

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
        // Setting the rule before reading getShortName and getBasePod makes the icon, examples
        // base and cache key follow this rule.
        krApiConf.setRule("inequation.one");
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, grid_container, solve_button, solveText);

        String fullHtmlCache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A view recreated after a finished solve gets its session rebuilt from the cached HTML
        // instead of starting empty.
        if (fullHtmlCache != null) krApiRendering.createSessionFromHtml(fullHtmlCache);

        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener()
        {
            public void onChoiceExample (String pod, String field, String value)
            {
                // Only an example for the "solve" field is copied into the input; any other field
                // name is dropped.
                if (field.equals("solve")) solveText.setText(value);
            }

            public void onChoiceExample (String pod, String field, String[] value)
            {
            }

            public void closeSessionButton()
            {
                // Forgets the cached HTML, so closing the session also stops it from returning on
                // the next onCreateView.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            public void removeBlurredClicked ()
            {
                mHostActivity.removeBlurredClickedBase();
            }

            public void onCountProgressBar (int max)
            {
                // Sets the scale against which onNext reports completed pods.
                progressbar.setMax(max);
            }

            public void fullHtmlComplete (String html)
            {
                // Stores the complete HTML under the base pod, which is what onCreateView looks up
                // for restoring.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), html);
            }

        });

        // Built anew each time the view is created, so its callbacks refer to the current progress
        // bars.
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

            // Attempts that have run out end the wait with the bars hidden and a short
            // server-error toast.
            public void onStopAttempts() {
                hideProgressBar();
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Requests go through the rendering and checker given here; the input listener's two
        // callbacks are left empty.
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
                krApiRendering.showExamples(pod, examples);
                // Arrival of examples also ends any visible progress.
                hideProgressBar();
            }
        });

        return rootView;
    }


    /**
     * Trims and lower-cases the single field, so "  X^2 > 4 " becomes {"solve":"x^2 > 4","x":"x"};
     * the variable is always the literal "x". Empty text does nothing.
     */
    public void solveButtonClicked(View v)
    {
        EditText solveText = (EditText) rootView.findViewById(R.id.solve);
        solveText.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        String solve = solveText.getText().toString().trim().toLowerCase(Locale.ROOT);

        if (!solve.equals(""))
        {
            // Stays null when a put throws, so after the error toast the null check skips the
            // request.
            JSONObject jsonInput = null;

            try
            {
                jsonInput = new JSONObject().put("solve", solve).put("x", "x");
            }
            catch (JSONException e)
            {
                String err_invalid_input = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, err_invalid_input, Toast.LENGTH_SHORT).show();
            }

            if (jsonInput != null)
            {
                // Resetting the bar to 0 before queueing lets onNext count up from zero for this
                // request.
                showProgressBar();
                krApiInput.addIfPossible(jsonInput, null);
            }
        }

    }


    public void hideProgressBar()
    {
        progressbar.setVisibility(View.GONE);
        // Resetting the progress on hide means the next showProgressBar starts from an empty bar.
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }


    public void showProgressBar()
    {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }


}
