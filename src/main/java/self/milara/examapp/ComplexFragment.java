/*
 * Builds the screen for solving one function input and wires it to the krapi objects. onCreateView
 * inflates the layout, binds the shared calculator keyboard and configures krapi for the rule
 * complex.function. It then registers listeners: a successful add starts a session checked by
 * KrApiChecker, the choicer shows its choices, and loaded examples are rendered and tracked.
 * solveButtonClicked reads and lowercases the function text, wraps it in JSON and passes it to
 * KrApiInput.addIfPossible. The rendering, input and conf fields are assigned only in
 * onCreateView, so solveButtonClicked relies on it having run.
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

/**
 * Fragment for solving complex-number functions.
 */
public class ComplexFragment extends Fragment {

    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////////Fields////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////

    private KrApiRendering krApiRendering;

    /**
     * Created in onCreateView from the conf; solveButtonClicked submits input through it.
     */
    private KrApiInput krApiInput;

    /**
     * Examples loader owned by the host activity; each view creation resets its base pod and
     * listener to this fragment's.
     */
    private KrApiExamples krApiExamples;

    /**
     * Configuration for the complex.function rule; its base pod labels every tracking event sent
     * here.
     */
    private KrApiConf krApiConf;

    /**
     * Kept so solveButtonClicked can find the function field after onCreateView has returned.
     */
    private View rootView;

    /**
     * Static, so the value read from resources in onCreateView is shared across instances; the
     * checker's onComplete reads it when deciding on ads.
     */
    private static boolean show_ads;

    private AdView adViewTop;

    private AdView adViewBottom;

    /**
     * The host activity's static keyboard, switched to this fragment's layout on every
     * onCreateView.
     */
    CalculatorKeyboard calculatorKeyboard;

    /**
     * Cast from getActivity(), so the fragment must be hosted by an ExamappActivity; it supplies
     * the tracker, the examples and the interstitial.
     */
    private ExamappActivity mHostActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is added to the container by the
        // fragment framework.
        rootView = inflater.inflate(R.layout.fragment_complex, container,
                false);


        // final so the rendering listener can fill it in when an example is chosen.
        final EditText functionInput = (EditText) rootView.findViewById(R.id.function);

        // Fragment container activity
        mHostActivity = (ExamappActivity) getActivity();
        // Assign keyboard
        calculatorKeyboard = ExamappActivity.calculatorKeyboard;

        // setup layout
        calculatorKeyboard.setLayout(R.layout.complex_keyboard);

        // The optional hideKeyboard argument defaults to false, both when the key is absent and
        // when there are no arguments at all.
        Bundle fragmentBundle = getArguments();
        boolean hideKeyboard = false;
        if (fragmentBundle != null){
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        // handled ids
        calculatorKeyboard.registerEditText(functionInput);
        // Puts the cursor after any text already in the field, so new input appends.
        functionInput.setSelection(functionInput.length());



        final Button solveButton = (Button) rootView.findViewById(R.id.go_button);

        // Delegates to solveButtonClicked, passing the clicked view.
        solveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        GridLayout mainPoint = (GridLayout) rootView.findViewById(R.id.grid_container);

        // When this is false, both banners are set to GONE, no ad request is made further down,
        // and onComplete skips the interstitial.
        show_ads = getResources().getBoolean(R.bool.show_ads);

        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
        }

        // final because the checker's onNext sets its progress.
        final ProgressBar progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        ProgressBar progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        final ContextThemeWrapper exampleContext = new ContextThemeWrapper(mHostActivity,
                R.style.krapi_example);

        // Resolved once here so the checker's onStopAttempts callback can show it later.
        final String server_error = getString(R.string.server_error);


        // ////////////////////////////////////////////////////////////////////
        // /////////////////////KRAPI CONFIGURATION////////////////////////////
        // ////////////////////////////////////////////////////////////////////

        this.krApiConf = new KrApiConf(mHostActivity);
        // setRule runs before every getBasePod call below.
        this.krApiConf.setRule("complex.function");

        // Screen tracking
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        // Sends one screen view per view creation, named after the base pod.
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // ////////////////////////////////////////////////////////////////////
        // ///////////////////////KRAPI EXAMPLES/////////////////////////////
        // ////////////////////////////////////////////////////////////////////
        this.krApiExamples = mHostActivity.krApiExamples;

        // The examples object is shared through the activity, so each view creation switches its
        // base pod to this fragment's.
        this.krApiExamples.setBasePod(krApiConf.getBasePod());

        // ////////////////////////////////////////////////////////////////////
        // ///////////////////////KRAPI RENDERING////////////////////////////
        // ////////////////////////////////////////////////////////////////////

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton,
                functionInput, progressbar, progressbarbottom, exampleContext);

        // Publishes this rendering on the host activity, overwriting whatever was stored there
        // before.
        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName,
                                        String fieldVal) {
                // Only the function field is filled on this screen; examples for other fields, and
                // the array form below, change nothing.
                if (fieldName.equals("function")) {

                    functionInput.setText(fieldVal);
                }
            }


            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {

            }

            // Closing a session hides both banners; onComplete makes them visible again after the
            // next run when ads are on.
            @Override
            public void closeSessionButton() {
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);

            }

        });

        // ////////////////////////////////////////////////////////////////////
        // ///////////////////////KRAPI INPUT////////////////////////////////
        // ////////////////////////////////////////////////////////////////////

        this.krApiInput = new KrApiInput(mHostActivity, krApiConf);

        this.krApiInput.setInputListener(new KrApiInputListener() {

            @Override
            public void onAddOk() {
                // Each add builds a new session from the current input and conf, then clears its
                // pods before createAll.
                KrApiSession krapiSession = new KrApiSession(
                        mHostActivity, krApiInput, krApiConf);
                krapiSession.clearPods();
                krapiSession.createAll();

                krApiRendering.createSession();

                // A new checker is created for each add, so every run gets a fresh listener.
                KrApiChecker krapiChecker = new KrApiChecker();

                krapiChecker
                        .setCheckListener(new KrApiCheckerListener() {

                            @Override
                            public void onNext(KrApiSession krapiCheckerSession) {

                                // The progress value is the number of pods the session reports as
                                // complete.
                                progressbar.setProgress(krapiCheckerSession
                                        .getCompletePodNums());

                            }

                            @Override
                            public void onSessionSuccess() {
                                krApiRendering.showSession();
                            }

                            @Override
                            public void onComplete() {
                                krApiRendering.hideProgressBar();
                                // The static flag is read when the run completes, not when the
                                // listener is registered.
                                if (show_ads) {
                                    mHostActivity.displayInterstitial();
                                    adViewBottom.setVisibility(View.VISIBLE);
                                    adViewTop.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onTick(
                                    KrApiSession krapiCheckerSession) {
                                krApiRendering.fillSession(krapiCheckerSession);
                            }

                            @Override
                            public void onStopAttempts() {
                                // When attempts stop, the progress bar is hidden and a short
                                // server-error toast is shown; the ads are left as they were.
                                krApiRendering.hideProgressBar();
                                $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
                            }

                        });

                // The progress-bar count is set before runChecker starts the run.
                krApiRendering.setCountOnProgressBar();
                krapiChecker.runChecker(mHostActivity, krapiSession);


            }

            // A Choicer event is tracked before the choicer is created and run.
            @Override
            public void onChoicer() {
                // Tracking
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());

                // final so its own listener can pass it to showChoices.
                final KrApiChoicer krapiChoicer = new KrApiChoicer(mHostActivity, krApiInput);

                krapiChoicer
                        .setChoiceListener(new KrApiChoicerListener() {

                            @Override
                            public void onComplete() {
                                krApiRendering.showChoices(krapiChoicer);
                            }


                        });

                krapiChoicer.run();
            }

        });


        // Examples loaded: render them and track the event
        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String pod_name, JSONArray examples) {
                // The examples are shown before the progress bar is hidden, and the load is then
                // tracked.
                krApiRendering.showExamples(pod_name, examples);
                krApiRendering.hideProgressBar();


                // Tracking
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());

            }

        });


        // Builds a separate request for each banner; both mark the emulator and the configured
        // device id as test devices.
        if (show_ads) {

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewTop.loadAd(adRequest);


            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewBottom.loadAd(adRequest);
        }



        // Returns the inflated root, which is also kept in rootView.
        return rootView;
    }




    // solve button listener
    public void solveButtonClicked(View button) {

        // Tracking
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());


        // The field is looked up again from rootView rather than kept from onCreateView.
        EditText functionInput = (EditText)rootView.findViewById(R.id.function);
        functionInput.clearFocus();

        // The keyboard is hidden before the text is read, even if the input then turns out blank.
        calculatorKeyboard.hideCalculatorKeyboard();

        // Trimmed and lowercased with Locale.ROOT, so " Sin(Z) " becomes "sin(z)" whatever the
        // device locale.
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.ROOT);


        // Blank input returns silently: no toast, no progress bar, and only the Start event above
        // is sent.
        if (function.equals(""))
            return;

        // Stays null if building the JSON fails, which skips the submission below.
        JSONObject inputData = null;

        try {
            inputData = new JSONObject().put("function", function);
        } catch (JSONException e) {
            // On failure the user gets an invalid-input toast and an Invalid event is tracked
            // instead of a submission.
            String err_msg = getString(R.string.err_invalid_input);
            $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
            mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SolveButton")
                    .setAction("Invalid")
                    .setLabel(krApiConf.getBasePod())
                    .build());
        }

        if (inputData != null) {
            // The progress bar is shown before submitting; the checker's onComplete and
            // onStopAttempts hide it again.
            krApiRendering.showProgressBar();
            // The second argument is passed as null.
            krApiInput.addIfPossible(inputData, null);

            // Tracking
            mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("SolveButton")
                    .setAction("Finish")
                    .setLabel(krApiConf.getBasePod())
                    .build());

        }

    }

}
