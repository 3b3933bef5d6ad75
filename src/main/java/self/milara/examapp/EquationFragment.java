/*
 * Builds the equation-solving screen and connects the KrApi objects to it through listeners. It
 * reuses the host activity's calculator keyboard, examples loader and tracker. It creates its own
 * rule, rendering and input objects, and hands the rendering back to the host. Pressing solve
 * splits the input into two sides for KrApiInput. If the input is accepted, onAddOk builds a
 * session and starts a checker, whose callbacks fill the progress bar, render pods and finally
 * show ads. solveButtonClicked uses fields assigned in onCreateView, so the view must be created
 * before the button can be used.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.milara.krapi.KrApiChecker;
import self.milara.krapi.KrApiCheckerListener;
import self.milara.krapi.KrApiChoicer;
import self.milara.krapi.KrApiChoicerListener;
import self.milara.krapi.KrApiConf;
import self.milara.krapi.KrApiExamples;
import self.milara.krapi.KrApiExamplesListener;
import self.milara.krapi.KrApiInput;
import self.milara.krapi.KrApiInputListener;
import self.milara.krapi.KrApiRendering;
import self.milara.krapi.KrApiRenderingListener;
import self.milara.krapi.KrApiSession;
import self.philbrown.droidQuery.$;

public class EquationFragment extends Fragment {

    /**
     * Read from resources on every onCreateView. It decides whether the ad views are hidden at
     * creation and whether onComplete shows ads.
     */
    private static boolean show_ads;

    /**
     * Borrowed from the host activity, so its listener is replaced each time this view is created.
     */
    private KrApiExamples krApiExamples;
    private KrApiInput krApiInput;
    private KrApiRendering krApiRendering;
    private KrApiConf krApiConf;

    private AdView adViewTop, adViewBottom;
    /**
     * Set by casting getActivity(), so this fragment only works inside ExamappActivity; any other
     * host throws ClassCastException.
     */
    private ExamappActivity mHostActivity;
    private Button noAdsButton;
    CalculatorKeyboard calculatorKeyboard;
    /**
     * Kept so solveButtonClicked can look up the solve field again after onCreateView returns.
     */
    private View rootView;

    public EquationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_equation, container, false);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity) getActivity();
        final EditText solveInput = (EditText) rootView.findViewById(R.id.solve);

        // The host's static keyboard is shared, so setLayout switches the keys for the whole
        // activity to the equation layout.
        calculatorKeyboard = mHostActivity.calculatorKeyboard; // from host
        calculatorKeyboard.setLayout(R.layout.equation_keyboard);

        // get arguments from bundle
        boolean hideKeyboard = false;
        // Fragments created by the host's selectItem get no arguments, so the bundle can be null
        // and hideKeyboard then stays false.
        Bundle fragmentBundle = this.getArguments();
        if (fragmentBundle != null)
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);

        // set calculate keyboard hidden by default if parameter is true
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(solveInput);
        // Puts the caret after any text already in the field.
        solveInput.setSelection(solveInput.length());

        Button solveButton = (Button) rootView.findViewById(R.id.solve_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        // Grid that KrApiRendering fills with pods, examples and choices.
        final GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);

        show_ads = getResources().getBoolean(R.bool.show_ads);
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        if (!show_ads) { adViewTop.setVisibility(View.GONE); adViewBottom.setVisibility(View.GONE); }

        final ProgressBar progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        final ProgressBar progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // KrAPI Style for choices
        ContextThemeWrapper exampleTheme = new ContextThemeWrapper(mHostActivity, R.style.krapi_example);
        // Read once here so the listener callbacks can use the text later without touching
        // resources.
        final String server_error = getString(R.string.server_error);

        // *********kr apis************
        krApiConf = new KrApiConf(mHostActivity); //***default rule
        // The rule must be set before getBasePod is called, because the base pod names the tracked
        // screen and the examples to load.
        krApiConf.setRule("equation.one");
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        krApiExamples = mHostActivity.krApiExamples; // from main
        // Points the shared examples loader at this rule, so the host's examples menu action loads
        // equation examples.
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton,
                solveInput, progressbar, progressbarbottom, exampleTheme);
        // The host uses this reference to hide the progress bar on any ajax error and to show the
        // bottom bar for examples.
        mHostActivity.krApiRendering = krApiRendering; // to main class
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                //solve input field
                if (fieldName.equals("solve")) solveInput.setText(fieldVal);
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
                //nothing to do
            }

            @Override
            public void closeSessionButton() {
                // Closing a session hides both banner ads again.
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
            }
        });

        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
                // A fresh session is built for each accepted input: old pods are cleared and all
                // pods are created before the rendering builds the session view and the checker
                // runs.
                KrApiSession krapiSession = new KrApiSession(mHostActivity, krApiInput, krApiConf);
                krapiSession.clearPods();
                krapiSession.createAll();
                krApiRendering.createSession();

                // Run Session
                KrApiChecker krapiChecker = new KrApiChecker();
                krapiChecker.setCheckListener(new KrApiCheckerListener() {
                    @Override
                    public void onNext(KrApiSession session) {
                        // fill progress bar
                        progressbar.setProgress(session.getCompletePodNums());
                    }

                    @Override
                    public void onSessionSuccess() {
                        krApiRendering.showSession(); //show pods
                    }

                    @Override
                    public void onComplete() {
                        krApiRendering.hideProgressBar();
                        //show ads
                        if (show_ads) {
                            // The host only shows the interstitial if one has finished loading;
                            // otherwise nothing is shown.
                            mHostActivity.displayInterstitial();
                            adViewBottom.setVisibility(View.VISIBLE);
                            adViewTop.setVisibility(View.VISIBLE);
                            noAdsButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onTick(KrApiSession session) {
                        krApiRendering.fillSession(session); //render pods
                    }

                    @Override
                    public void onStopAttempts() {
                        // When the checker stops trying, the spinner is removed and the server
                        // error is toasted.
                        krApiRendering.hideProgressBar();
                        $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
                    }
                });
                // The progress bar is prepared before the checker starts, so the first onNext
                // already has a bar to fill.
                krApiRendering.setCountOnProgressBar();
                krapiChecker.runChecker(mHostActivity, krapiSession);
            }

            @Override
            public void onChoicer() {
                //track choicer event
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());

                // A new choicer is made for each event. It is final so the completion listener can
                // pass it to showChoices.
                final KrApiChoicer krapiChoicer = new KrApiChoicer(mHostActivity, krApiInput);
                krapiChoicer.setChoiceListener(new KrApiChoicerListener() {
                    @Override
                    public void onComplete() {
                        krApiRendering.showChoices(krapiChoicer);
                    }
                });
                krapiChoicer.run();
            }
        });

        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                //show examples
                krApiRendering.showExamples(pod_name, examples);
                // The progress bar is hidden after the examples are drawn.
                krApiRendering.hideProgressBar();
                //track examples
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        //ads
        if (show_ads) {
            // Top and bottom get separate requests. Each request marks the emulator and the device
            // id from resources as test devices.
            AdRequest adRequestForTop = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewTop.loadAd(adRequestForTop);

            AdRequest adRequestForBottom = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewBottom.loadAd(adRequestForBottom);
        }

        return rootView;
    }

    public void solveButtonClicked(View button) {
        // "Start" is logged on every press, even when the input is later rejected.
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());
        EditText solveInput = (EditText) rootView.findViewById(R.id.solve);
        // Focus is cleared and the keyboard hidden before parsing, so the result area is not
        // covered.
        solveInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();
        // Locale.ROOT makes lowercasing independent of the device language.
        String solve = solveInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String solve1 = "", solve2 = "";

        if (!solve.equals("")) {
            if (solve.contains("=")) {
                String[] solves = solve.split("=");
                // Example: "2x = 4" splits into "2x" and "4". Input "=4" splits into "" and "4",
                // and the empty left side is rejected below.
                if (solves.length == 2) {
                    solve1 = solves[0].trim();
                    solve2 = solves[1].trim();
                } else if (solve.indexOf('=') == solve.length() - 1) {
                    // Reached for a lone trailing "=", as in "x+1=". Cutting the last character
                    // gives "x+1", and the right side becomes "0". Other forms, such as "a=b=c"
                    // or "x==1", leave the left side empty.
                    solve1 = solve.substring(0, solve.length() - 1);
                    solve2 = "0";
                }
            } else {
                // Input with no "=" is treated as an expression equal to zero: "x^2-1" becomes
                // solve1 "x^2-1" and solve2 "0".
                solve1 = solve;
                solve2 = "0";
            }
        }

        // If either side is empty, the method returns with no message and no tracking beyond
        // "Start".
        if ((!solve1.equals("")) && (!solve2.equals(""))) {
            JSONObject inputData = null;
            try {
                inputData = new JSONObject()
                        .put("solve1", solve1)
                        .put("solve2", solve2)
                        .put("x","x");
            } catch (JSONException e) {
                // If building the JSON fails, the user sees an invalid input toast, "Invalid" is
                // logged, and inputData stays null so nothing is sent.
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
            if (inputData != null) {
                // The spinner is shown before the input is handed off. On success, the listener's
                // onAddOk continues the flow.
                krApiRendering.showProgressBar();
                krApiInput.addIfPossible(inputData, null);
                // "Finish" marks that the input was handed to KrApiInput, not that the session has
                // completed.
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Finish")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        }
    }

}
