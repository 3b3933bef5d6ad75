/*
 * Builds the screen for a limit problem: three text fields for the function, the variable and the
 * limit point, tied to the activity's shared calculator keyboard, plus a solve button and optional
 * ad banners. onCreateView wires everything up: a config set to the "limit.function" rule, a
 * renderer that owns the results grid and progress bars, and listeners. The listeners fill the
 * fields from chosen examples, start a polled session when the input is accepted, and run a
 * choicer when asked to. solveButtonClicked turns the fields into a JSON object and passes it to
 * krApiInput.addIfPossible, whose listener callbacks then drive the rest of the flow. It reads
 * rootView, krApiConf, krApiRendering and krApiInput, so it must only run after onCreateView.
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

public class LimitFragment extends Fragment {

    private ExamappActivity mHostActivity;
    private View rootView;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiConf krApiConf;
    private KrApiExamples krApiExamples;
    /**
     * Package-private and taken from the activity's static keyboard, so every fragment using it
     * shares and reconfigures the same instance.
     */
    CalculatorKeyboard calculatorKeyboard;
    private Button noAdsButton;
    private AdView adViewTop;
    private AdView adViewBottom;
    /**
     * Static, so all instances share one value; it is reset from the resource flag on each
     * onCreateView and read later inside the checker's onComplete callback.
     */
    private static boolean show_ads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_limit, container, false);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity) getActivity();

        final EditText limitInput = (EditText) rootView.findViewById(R.id.limit);
        final EditText xInput = (EditText) rootView.findViewById(R.id.x);
        final EditText x0Input = (EditText) rootView.findViewById(R.id.x0);

        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        // The keyboard is shared across screens, so this fragment switches it to the limit layout
        // each time its view is created.
        calculatorKeyboard.setLayout(R.layout.limit_keyboard);
        Bundle fragmentBundle = getArguments();
        boolean hideKeyboard = false;
        // With no arguments, or no "hideKeyboard" key, the keyboard default stays false.
        if (fragmentBundle != null) {
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        calculatorKeyboard.registerEditText(limitInput);
        calculatorKeyboard.registerEditText(xInput);
        calculatorKeyboard.registerEditText(x0Input);
        limitInput.setSelection(limitInput.length()); // Set cursor to end of line

        Button solveButton = (Button) rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);

        show_ads = getResources().getBoolean(R.bool.show_ads);

        // Configure ads
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);

        // The banners start hidden when ads are off; the onComplete callback only shows them again
        // when show_ads is true.
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
        }
        final ProgressBar progressbar  = (ProgressBar) rootView.findViewById(R.id.progressbar);
        final ProgressBar progressbarbottom  = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
        ContextThemeWrapper exampleTheme = new ContextThemeWrapper(mHostActivity, R.style.krapi_example);
        // Resolved now into a final local so the checker's onStopAttempts callback can toast it
        // later without a resource lookup.
        final String server_error = getString(R.string.server_error);

        krApiConf = new KrApiConf(mHostActivity);
        krApiConf.setRule("limit.function");

        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());
        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, limitInput, progressbar, progressbarbottom,
                exampleTheme);
        // Published on the activity so code holding the activity can reach this screen's renderer.
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Field names match the JSON keys built in solveButtonClicked: "function" fills
                // the limit field, "x" and "x0" fill the other two, and any other name is ignored.
                if (fieldName.equals("function")) {
                    limitInput.setText(fieldVal);
                } else if (fieldName.equals("x")) {
                    xInput.setText(fieldVal);
                } else if (fieldName.equals("x0")) {
                    x0Input.setText(fieldVal);
                }
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }

            @Override
            public void closeSessionButton() {
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
            }
        });

        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
                // Each accepted input gets a new session, which clears old pods and creates all
                // pods before the renderer builds its session view.
                final KrApiSession krapiSession = new KrApiSession(mHostActivity, krApiInput, krApiConf);
                krapiSession.clearPods();
                krapiSession.createAll();
                krApiRendering.createSession();

                KrApiChecker krapiChecker = new KrApiChecker();
                krapiChecker.setCheckListener(new KrApiCheckerListener() {
                    @Override
                    public void onNext(KrApiSession session) {
                        // The bar advances by the number of completed pods reported on each poll.
                        progressbar.setProgress(session.getCompletePodNums());
                    }

                    @Override
                    public void onSessionSuccess() {
                        krApiRendering.showSession();
                    }

                    @Override
                    public void onComplete() {
                        krApiRendering.hideProgressBar();
                        // Ads and the interstitial appear only after a session finishes, and only
                        // when ads are enabled.
                        if (show_ads) {
                            mHostActivity.displayInterstitial();
                            adViewBottom.setVisibility(View.VISIBLE);
                            adViewTop.setVisibility(View.VISIBLE);
                            noAdsButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onTick(KrApiSession session) {
                        krApiRendering.fillSession(session);
                    }

                    @Override
                    public void onStopAttempts() {
                        krApiRendering.hideProgressBar();
                        $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
                    }
                });
                // Called before runChecker so the bar is set up before onNext starts moving it.
                krApiRendering.setCountOnProgressBar();
                krapiChecker.runChecker(mHostActivity, krapiSession);
            }

            @Override
            public void onChoicer() {
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());


                // The choicer reads from the same input object; once it completes, the renderer
                // shows its choices.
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
            // Examples for the named pod are shown, the progress bar is hidden, and an analytics
            // event labelled with the base pod is sent.
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                krApiRendering.showExamples(pod_name, examples);
                krApiRendering.hideProgressBar();

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        // Top and bottom banners each get their own request, with the emulator and the device id
        // from resources registered as test devices.
        if (show_ads) {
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

    /**
     * Logs a start event, hides the keyboard, then reads and normalises the three fields into a
     * JSON request.
     */
    public void solveButtonClicked(View button) {
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        // Views are looked up again through rootView because the finals captured in onCreateView
        // are not fields.
        EditText limitInput = (EditText) rootView.findViewById(R.id.limit);
        limitInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        EditText xInput = (EditText) rootView.findViewById(R.id.x);
        EditText x0Input = (EditText) rootView.findViewById(R.id.x0);

        // Trimming and lowercasing with Locale.ROOT make input such as " SIN(X)/X " become
        // "sin(x)/x" whatever the device locale is.
        String function = limitInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String x = xInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String x0 = x0Input.getText().toString().trim().toLowerCase(Locale.ROOT);

        // Direction flag sent with the request: 1 for "oo" or "+oo", -1 for "-oo", 0 for a finite
        // point.
        int infinity = 0;

        // An empty variable field defaults to "x".
        if (x.equals("")) {
            x = "x";
        }
        // An empty point defaults to "oo", so a blank x0 field gives infinity 1; input "-OO"
        // lowercases to "-oo" and gives -1, while "2" keeps 0.
        if (x0.equals("")) {
            x0 = "oo";
        }
        if (x0.equals("+oo") || (x0.equals("oo"))) {
            infinity = 1;
        } else if (x0.equals("-oo")) {
            infinity = -1;
        }

        JSONObject inputData = null;

        // With an empty function nothing is sent and no message is shown; only the start event has
        // been logged.
        if (!function.equals("")) {
            try {
                inputData = new JSONObject().put("function", function)
                        .put("x", x)
                        .put("x0", x0)
                        .put("infinity", infinity);
            } catch (JSONException e) {
                // On a JSON error the user gets an invalid-input toast, the attempt is logged as
                // invalid, and inputData stays null, so the send below is skipped.
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }

            if (inputData != null) {
                // The progress bar is shown before handing off; any further progress arrives
                // through the input listener set in onCreateView.
                krApiRendering.showProgressBar();
                krApiInput.addIfPossible(inputData, null);
                // "Finish" is logged once the request is handed off, not when results arrive.
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Finish")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        }
    }

}
