/*
 * Screen that takes a differential equation, splits it at "=" into left and right sides, and sends
 * them under rule "diffequation.one" together with y, x, dx and dy fields. It then renders the
 * returned pods, examples and choices. onCreateView builds the KrApiConf, KrApiRendering and
 * KrApiInput that solveButtonClicked needs. A submit goes through addIfPossible, and the input
 * listener's onAddOk then starts a KrApiChecker whose callbacks fill the session and move the
 * progress bar. The keyboard, example loader and tracker are shared through the host activity and
 * are pointed at this screen on each view creation. Ads appear only when the show_ads resource is
 * true.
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

public class DifferentialEquationFragment extends Fragment {
    private AdView adViewTop;
    private AdView adViewBottom;
    private Button noAdsButton;
    /**
     * Static and reloaded from the show_ads resource on every onCreateView. The checker's
     * onComplete reads it to decide whether to reveal ads.
     */
    private static boolean show_ads;

    private ExamappActivity mHostActivity;
    private KrApiConf krApiConf;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    /**
     * The host activity's shared keyboard, kept so solveButtonClicked can hide it.
     */
    CalculatorKeyboard calculatorKeyboard;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_diffequation, container, false);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        mHostActivity = (ExamappActivity)getActivity();
        final EditText solveInput = (EditText)rootView.findViewById(R.id.solve);
        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        // The shared keyboard is switched to the equation layout before the field is registered,
        // so the right keys show for this screen.
        calculatorKeyboard.setLayout(R.layout.diffequation_keyboard);
        calculatorKeyboard.registerEditText(solveInput);
        // Moves the cursor to the end of any existing text.
        solveInput.setSelection(solveInput.length());
        Button solveButton = (Button)rootView.findViewById(R.id.solve_button);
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

        // Examples are styled by wrapping the activity context in the krapi_example theme.
        ContextThemeWrapper exampleTheme = new ContextThemeWrapper(mHostActivity, R.style.krapi_example);

        final String server_error = getString(R.string.server_error);

        krApiConf = new KrApiConf(mHostActivity);
        // getBasePod is read only after this rule is set. It labels the screen view, the events
        // and the example loader.
        krApiConf.setRule("diffequation.one");

        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        krApiExamples = mHostActivity.krApiExamples;
        // The loader is shared through the host activity, so the base pod and listener set here
        // belong to whichever screen set them last.
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton,
                solveInput, progressbar, progressbarbottom, exampleTheme);
        // Overwritten on the activity with this screen's renderer each time the view is created.
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                // Only examples for the solve field fill the input, and the list-valued variant
                // below does nothing.
                if(fieldName.equals("solve")) {
                    solveInput.setText(fieldVal);
                }
            }

            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
            }

            @Override
            public void closeSessionButton() {
                // hide ads
                adViewBottom.setVisibility(View.GONE);
                // Closing a session hides both banners, while noAdsButton keeps its current
                // visibility.
                adViewTop.setVisibility(View.GONE);
            }
        });

        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
                // start krapi session
                KrApiSession krapiSession = new KrApiSession(mHostActivity, krApiInput, krApiConf);
                // A new session is built for each successful add: pods are cleared, all are
                // created, and the rendering area is prepared before the checker starts.
                krapiSession.clearPods();
                krapiSession.createAll();
                krApiRendering.createSession();

                KrApiChecker krapiChecker = new KrApiChecker();
                krapiChecker.setCheckListener(new KrApiCheckerListener() {
                    @Override
                    public void onNext(KrApiSession session) {
                        // Progress equals the number of completed pods, e.g. 2 once two pods are
                        // done.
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
                        // Interstitial, banners and noAdsButton are revealed only when the static
                        // ads flag is true.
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
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());

                // Start Choicer session
                final KrApiChoicer krapiChoicer = new KrApiChoicer(mHostActivity, krApiInput);
                // Final so onComplete can pass this same choicer to showChoices. The listener is
                // attached before run().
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
                // Examples for a pod are rendered, the progress bar is hidden, and an Examples
                // event is logged.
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
            // Each banner gets its own request, with the emulator and the ads_device_id device
            // registered as test devices.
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
     * Splits the equation into two sides and submits them, sending nothing when either side ends
     * up empty. It needs the fields that onCreateView sets before it wires this method to the
     * button.
     */
    public void solveButtonClicked(View button) {

        // Start is logged on every click, even when nothing is submitted.
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());

        // Found by searching the activity's whole view hierarchy rather than rootView, so the
        // solve field must be attached to the activity at click time.
        EditText solveInput = (EditText)mHostActivity.findViewById(R.id.solve);
        solveInput.clearFocus();
        // Focus is dropped and the custom keyboard hidden before the text is read.
        calculatorKeyboard.hideCalculatorKeyboard();

        // Trimmed and lower-cased with the root locale, so "Y' = X " becomes "y' = x".
        String solve = solveInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        // split the equation into left and right sides; a missing right side becomes "0"
        String solve1 = "", solve2 = "";
        if (!solve.equals("")) {
            if (solve.contains("=")) {
                // split drops trailing empty strings, so "y'+y=x" gives two parts, but "y'+y="
                // gives one and falls to the branch below.
                String[] solves = solve.split("=");
                if (solves.length == 2) {
                    // Each side is trimmed again, so "y' + y = x" gives "y' + y" and "x". Input
                    // starting with "=", such as "=x", gives an empty left side.
                    solve1 = solves[0].trim();
                    solve2 = solves[1].trim();
                } else if (solve.indexOf('=') == solve.length() - 1) {
                    // A single "=" that ends the input is dropped, as in "y'+y=" becoming "y'+y".
                    // Other forms, such as "a=b=c" or "y'==x", leave the left side empty.
                    solve1 = solve.substring(0, solve.length() - 1);
                    solve2 = "0";
                }
            } else {
                // With no "=", the whole input is the left side and the right side is "0", e.g.
                // "y'-y" is sent as "y'-y" and "0".
                solve1 = solve;
                solve2 = "0";
            }
        }

        // Both sides must be non-empty. Input such as "=x" or "a=b=c" arrives here with an empty
        // side and is dropped without a toast.
        if (!solve1.equals("") && !solve2.equals("")) {
            JSONObject inputData = null;
            try {
                // The two sides go in solve1 and solve2, and the y, x, dx and dy fields are each
                // given their own name as value.
                inputData = new JSONObject()
                        .put("solve1", solve1)
                        .put("solve2", solve2)
                        .put("y", "y")
                        .put("x", "x")
                        .put("dx", "dx")
                        .put("dy", "dy");
            } catch (JSONException e) {
                // If building the JSON fails, inputData stays null, so a toast and an Invalid
                // event replace the submission.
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
                // callbacks hide it later. Finish marks the hand-over, not the arrival of results.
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
