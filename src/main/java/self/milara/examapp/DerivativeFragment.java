/*
 * Screen that takes a function, sends it with "x" as the x field to the KrApi service under rule
 * "derivative.one", and renders the returned pods, examples and choices. onCreateView builds the
 * KrApiConf, KrApiRendering and KrApiInput that solveButtonClicked relies on. A submit goes
 * through addIfPossible, and the input listener's onAddOk then starts a KrApiChecker whose
 * callbacks fill the session and move the progress bar. The calculator keyboard, example loader
 * and tracker come from the host activity and are shared with other screens, so each view creation
 * points them at this fragment again. Ads appear only when the show_ads boolean resource is true.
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

public class DerivativeFragment extends Fragment {

    private AdView adViewTop;
    private AdView adViewBottom;
    private Button noAdsButton;
    /**
     * Read from the show_ads resource on every onCreateView. Being static, it holds one value for
     * all instances of this class, and the checker's onComplete reads it later to decide whether
     * to reveal the ads.
     */
    private static boolean show_ads;

    private ExamappActivity mHostActivity;
    private KrApiConf krApiConf;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    /**
     * The host activity's static keyboard, copied here so solveButtonClicked can hide it.
     */
    CalculatorKeyboard calculatorKeyboard;
    /**
     * Kept so solveButtonClicked can find the function field again in this fragment's own view.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_derivative, container, false);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        final EditText functionInput = (EditText)rootView.findViewById(R.id.function);
        mHostActivity = (ExamappActivity)getActivity();
        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        // The keyboard is shared with other screens, so its layout is switched to the derivative
        // keys before the field is registered with it.
        calculatorKeyboard.setLayout(R.layout.derivative_keyboard);
        Bundle fragmentBundle = getArguments();
        // Arguments are optional. With no bundle, or no hideKeyboard entry, defaultHideKeyboard is
        // set to false.
        boolean hideKeyboard = false;
        if(fragmentBundle != null)
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);

        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
        calculatorKeyboard.registerEditText(functionInput);
        // Puts the cursor after any text already in the field.
        functionInput.setSelection(functionInput.length());
        Button solveButton = (Button)rootView.findViewById(R.id.go_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });

        GridLayout  mainPoint = (GridLayout)rootView.findViewById(R.id.grid_container);

        show_ads = getResources().getBoolean(R.bool.show_ads);

        adViewTop = (AdView)rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView)rootView.findViewById(R.id.adViewBottom);

        if(!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
        }

        final ProgressBar progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        final ProgressBar progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // Examples are drawn with the krapi_example style by wrapping the activity context in that
        // theme.
        ContextThemeWrapper exampleTheme = new ContextThemeWrapper(mHostActivity, R.style.krapi_example);

        final String server_error = getString(R.string.server_error);

        krApiConf = new KrApiConf(mHostActivity);
        // getBasePod is read only after the rule is set. Its value labels the screen view, every
        // tracker event and the example loader.
        krApiConf.setRule("derivative.one");

        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        krApiExamples = mHostActivity.krApiExamples;
        // The example loader is shared through the host activity, so the base pod and listener
        // given here belong to whichever screen set them last.
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton,
                functionInput, progressbar, progressbarbottom, exampleTheme);
        // Published on the activity, and overwritten with this screen's renderer each time the
        // view is created.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only examples for the function field are copied into the input, and the
                // list-valued variant below does nothing.
                if(fieldName.equals("function")) {
                    functionInput.setText(fieldVal);
                }
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }

            @Override
            public void closeSessionButton() {
                // hide ads
                adViewBottom.setVisibility(View.GONE);
                // Closing a session hides both banners but leaves noAdsButton as it was.
                adViewTop.setVisibility(View.GONE);
            }
        });

        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
                // start krapi session
                KrApiSession krapiSession = new KrApiSession(mHostActivity, krApiInput, krApiConf);
                // Each successful add gets a new session: its pods are cleared, all pods are
                // created, and the rendering area is set up, all before runChecker starts the
                // callbacks below.
                krapiSession.clearPods();
                krapiSession.createAll();
                krApiRendering.createSession();

                KrApiChecker krapiChecker = new KrApiChecker();
                krapiChecker.setCheckListener(new KrApiCheckerListener() {
                    @Override
                    public void onNext(KrApiSession session) {
                        // The bar's progress is the count of completed pods, so a session with 3
                        // complete pods sets it to 3.
                        progressbar.setProgress(session.getCompletePodNums());
                    }

                    @Override
                    public void onSessionSuccess() {
                        // show session complete data
                        krApiRendering.showSession();
                    }

                    @Override
                    public void onComplete() {
                        krApiRendering.hideProgressBar();
                        // noAdsButton is made visible only in this block, and only when the
                        // resource flag allows ads.
                        if (show_ads) {
                            // show ad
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

                    // Runs when the checker gives up. It hides the progress bar and shows a short
                    // toast.
                    @Override
                    public void onStopAttempts() {
                        krApiRendering.hideProgressBar();
                        $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
                    }
                });
                // Called before runChecker, which starts the callbacks registered above.
                krApiRendering.setCountOnProgressBar();
                krapiChecker.runChecker(mHostActivity, krapiSession);
            }

            @Override
            public void onChoicer() {
                // Each choicer run is logged as a Choicer event labelled with the base pod.
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());

                // Start Choicer session
                final KrApiChoicer krapiChoicer = new KrApiChoicer(mHostActivity, krApiInput);
                // The choicer is final so onComplete can hand this same instance to showChoices.
                // The listener is attached before run().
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
                // When the shared loader reports examples for a pod, they are rendered, the
                // progress bar is hidden and an Examples event is logged.
                krApiRendering.showExamples(pod_name, examples);
                krApiRendering.hideProgressBar();

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        if(show_ads) {
            // Each banner gets its own request. The emulator and the device named by the
            // ads_device_id string are registered as test devices.
            AdRequest adRequestForTop = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewTop.loadAd(adRequestForTop);

            AdRequest adRequestForBottom = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.ads_device_id))
                    .build();
            adViewBottom.loadAd(adRequestForBottom);
        }

        return rootView;
    }

    /**
     * Reads the function field, normalises it and submits it, sending nothing for blank input.
     * krApiConf, krApiRendering and rootView must already be set, and onCreateView sets them
     * before it wires this method to the button.
     */
    public void solveButtonClicked(View button) {

        // The Start event is sent on every click, even when nothing ends up submitted.
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        EditText functionInput = (EditText)rootView.findViewById(R.id.function);
        // Focus is dropped and the custom keyboard hidden before the text is read.
        functionInput.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        // Trimmed and lower-cased with the root locale so the result does not depend on the device
        // language, e.g. " Sin(X) " becomes "sin(x)".
        String function = functionInput.getText().toString().trim().toLowerCase(Locale.ROOT);

        // Whitespace-only input trims to empty and is dropped with no message.
        if (!function.equals("")) {
            JSONObject inputData = null;
            try {
                inputData = new JSONObject()
                        .put("function", function)
                        .put("x","x");
            } catch (JSONException e) {
                // If building the JSON fails, inputData stays null, so the user sees a toast, an
                // Invalid event is logged, and nothing is submitted.
                String err_msg = getString(R.string.err_invalid_input);
                $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Invalid")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
            if (inputData != null) {
                // The progress bar is shown before addIfPossible, and the checker and examples
                // callbacks hide it again. Finish is logged once the input is handed over, not
                // when results arrive.
                krApiRendering.showProgressBar();
                krApiInput.addIfPossible(inputData, null);

                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("SolveButton")
                        .setAction("Finish")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        }
    }
}
