/*
 * Builds the sum-of-series input form. onCreateView inflates the layout and points the host
 * activity's shared keyboard, conf and examples objects at the "series.sumof" rule. It then wires
 * a new rendering, checker and input object together through listeners. solveButtonClicked reads
 * the four fields, fills in defaults and passes a JSON request to the input object; checker
 * callbacks fill the rendering and move the progress bars, while rendering callbacks keep the
 * host's HTML cache for the base pod in step with the screen. onCreateView must run first, since
 * solveButtonClicked relies on rootView, calculatorKeyboard and krApiInput being set there.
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

public class SumofSeriesFragment extends Fragment {

    /**
     * The conf and examples objects are the host activity's shared instances; input and rendering
     * are created anew in each onCreateView.
     */
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;

    /**
     * Set from getActivity() with a cast, so attaching this fragment to any other activity type
     * throws ClassCastException.
     */
    private ExamappActivity mHostActivity;

    /**
     * Static, so every instance of this fragment sees the value copied from the host most
     * recently.
     */
    private static boolean show_ads;

    /**
     * The top bar counts completed pods against the maximum set by onCountProgressBar; the bottom
     * bar is only shown or hidden.
     */
    private ProgressBar progressbarbottom;
    private ProgressBar progressbar;

    CalculatorKeyboard calculatorKeyboard;
    private View rootView;

    private Button noAdsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_sumof, container, false);
        final GridLayout grid = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity) getActivity();

        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);

        final EditText nInput = (EditText) rootView.findViewById(R.id.n);
        final EditText nmInput = (EditText) rootView.findViewById(R.id.nm);
        final EditText n0Input = (EditText) rootView.findViewById(R.id.n0);

        calculatorKeyboard = mHostActivity.calculatorKeyboard;

        // The keyboard object belongs to the host, so this fragment sets its own key layout before
        // registering fields.
        calculatorKeyboard.setLayout(R.layout.sumof_keyboard);

        // hide system keyboard if the arguments ask for it
        Bundle args = getArguments();
        // Missing arguments or a missing "hideKeyboard" key both leave the system keyboard shown.
        boolean hideKeyboard = false;
        if (args != null) { hideKeyboard = args.getBoolean("hideKeyboard", false); }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.defaultCustomKeyBoard = false;

        calculatorKeyboard.registerEditText(functionInput);
        calculatorKeyboard.registerEditText(nInput);
        calculatorKeyboard.registerEditText(n0Input);
        calculatorKeyboard.registerEditText(nmInput);
        // Puts the cursor after any text already in the field.
        functionInput.setSelection(functionInput.length());

        final Button button = (Button) rootView.findViewById(R.id.go_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        show_ads = mHostActivity.show_ads;

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);

        progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // Read once here and captured as final so the checker callback can show it.
        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;

        // The rule is set on the shared conf before any getShortName or getBasePod call in this
        // method reads it.
        krApiConf.setRule("series.sumof");

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;

        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, grid, button, functionInput);

        String fullHtml = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // A cached page for this base pod is rebuilt into a session, so a recreated view shows the
        // last result; null means nothing is cached.
        if (fullHtml != null) { krApiRendering.createSessionFromHtml(fullHtml); }

        mHostActivity.krApiRendering = krApiRendering;

        // Close clears and fullHtmlComplete stores the cache entry under the same base pod key, so
        // the cache follows what the rendering shows.
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void closeSessionButton() {
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }
            @Override
            public void fullHtmlComplete(String fullHtml) {
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), fullHtml);
            }
            @Override
            public void onCountProgressBar(int count) {
                progressbar.setMax(count);
            }
            @Override
            public void onChoiceExample(String pod, String key, String value) {
                // The example key picks the field to fill; for instance key "n0" with value "2"
                // sets the n0 field to "2", and unknown keys change nothing.
                if (key.equals("function")) { functionInput.setText(value); }
                else {
                    if (key.equals("n")) { nInput.setText(value); }
                    else {
                        if (key.equals("n0")) { n0Input.setText(value); }
                        else {
                            if (key.equals("nm")) { nmInput.setText(value); }
                        }
                    }
                }
            }
            // Array-valued example choices are ignored on this form.
            public void onChoiceExample(String pod, String key, String[] value) {
            }
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }
        });

///// Checker

        KrApiChecker krApiChecker = new KrApiChecker();

        // Both onComplete and onStopAttempts hide the progress bars, so the bars clear whether the
        // check finishes or gives up; only the latter also shows the server error.
        krApiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onStopAttempts() {
                hideProgressBar();
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onTick(KrApiSession krApiSession) {
                krApiRendering.fillSession(krApiSession);
            }
            @Override
            public void onNext(KrApiSession krApiSession) {
                progressbar.setProgress(krApiSession.getCompletePodNums());
            }
            @Override
            public void onComplete() {
                hideProgressBar();
            }
            @Override
            public void onSessionSuccess() {
                krApiRendering.showSession();
            }
        });

        // Rendering and checker are attached here, before any solve click can reach addIfPossible.
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setRendering(krApiRendering);
        krApiInput.setChecker(krApiChecker);

        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
            }
            @Override
            public void onChoicer() {
            }
        });

        // Loading examples also hides the progress bars, in addition to showing the examples in
        // the grid.
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String basePod, JSONArray examplesArray) {
                krApiRendering.showExamples(basePod, examplesArray);
                hideProgressBar();
            }
        });

        return rootView;
    }

    /**
     * Views are looked up again through rootView, so this only works after onCreateView has set
     * it.
     */
    public void solveButtonClicked(View v) {
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
        functionInput.clearFocus();
        // Focus is cleared and the custom keyboard hidden before the field texts are read.
        calculatorKeyboard.hideCalculatorKeyboard();
        final EditText nInput = (EditText) rootView.findViewById(R.id.n);
        final EditText nmInput = (EditText) rootView.findViewById(R.id.nm);
        final EditText n0Input = (EditText) rootView.findViewById(R.id.n0);

        // Trimming and lowercasing with Locale.ROOT gives the same text under any device locale;
        // for example " N^2 " becomes "n^2".
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String n = nInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String nm = nmInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String n0 = n0Input.getText().toString().trim().toLowerCase(Locale.ROOT);

        int infinity = 0;

        // Empty fields take defaults: variable "n", start "1" and end "+oo". With the end left
        // empty, nm becomes "+oo" and infinity is 1; with an end of "10", infinity stays 0.
        // Because the text was lowercased first, "OO" also sets it.
        if (n.equals("")) { n = "n"; }
        if (n0.equals("")) { n0 = "1"; }
        if (nm.equals("")) { nm = "+oo"; }
        if ((nm.equals("+oo")) || (nm.equals("oo"))) { infinity = 1; }

        // With an empty function, nothing is sent and no message is shown.
        if (!function.equals("")) {
            JSONObject jinput = null;
            try {
                jinput = new JSONObject().put("function", function).put("n", n).put("n0", n0).put("nm", nm).put("infinity", infinity);
            } catch (JSONException je) {
                // On a JSON error, jinput stays null, so after the toast no request is sent.
                String err = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, err, Toast.LENGTH_SHORT).show();
            }
            if (jinput != null) {
                // The bars are shown and reset to 0 before the request; checker or examples
                // callbacks hide them again.
                showProgressBar();
                krApiInput.addIfPossible(jinput, null);
            }
        }
    }

    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        // Progress is reset on hide as well as on show, so a bar never reopens showing an old
        // count.
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }

}
