/*
 * Builds the screen for a polar graph request with a function field plus p, bottom and top, wired
 * to the host activity's shared calculator keyboard, configuration and examples objects.
 * onCreateView sets the shared configuration's rule, creates a rendering object over the grid
 * container, rebuilds any cached full HTML for the base pod, and attaches listeners that move the
 * progress bars, keep the HTML cache current and toast on server failure. The go button runs
 * solveButtonClicked, which packs the normalised field texts into a JSON object for KrApiInput;
 * its checker reports progress and results back through the listener.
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

public class PolyarFragment extends Fragment {
    private ExamappActivity mHostActivity;
    private View rootView;
    private Button noAdsButton;
    /**
     * Package-private and taken from the activity on each onCreateView, so this fragment shares
     * one keyboard with the others.
     */
    CalculatorKeyboard calculatorKeyboard;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private KrApiConf krApiConf;
    private KrApiRendering krApiRendering;
    private ProgressBar progressbar;
    private ProgressBar progressbarbottom;
    private static boolean show_ads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_polyar, container, false);

        final GridLayout gridContainer = (GridLayout) rootView.findViewById(R.id.grid_container);
        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        // These fields are looked up again by id in solveButtonClicked rather than stored.
        final EditText function = (EditText) rootView.findViewById(R.id.function);
        final EditText p = (EditText) rootView.findViewById(R.id.p);
        final EditText bottom = (EditText) rootView.findViewById(R.id.bottom);
        final EditText top = (EditText) rootView.findViewById(R.id.top);


        mHostActivity = (ExamappActivity) getActivity();

        calculatorKeyboard = mHostActivity.calculatorKeyboard;

        // The keyboard is shared, so this layout and the flags below replace any set by an earlier
        // fragment.
        calculatorKeyboard.setLayout(R.layout.xy_keyboard);

        boolean hideKeyboard = false;
        Bundle args = getArguments();
        // With no arguments, or no "hideKeyboard" key, the keyboard is not hidden by default.
        if (args != null) hideKeyboard = args.getBoolean("hideKeyboard",false);

        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        calculatorKeyboard.defaultCustomKeyBoard = false;


        calculatorKeyboard.registerEditText(function);
        calculatorKeyboard.registerEditText(p);
        calculatorKeyboard.registerEditText(bottom);
        calculatorKeyboard.registerEditText(top);

        // Puts the caret after any existing text in the function field.
        function.setSelection(function.length());


        final Button go = (Button) rootView.findViewById(R.id.go_button);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                solveButtonClicked(v);
            }
        });

        show_ads = mHostActivity.show_ads;

        // настройка progressBar
        this.progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        this.progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);

        // Resolved once into a final local so the checker listener can show it later.
        final String server_error = getString(R.string.server_error);

        krApiConf = mHostActivity.krApiConf;
        // The rule is set before getShortName and getBasePod are read from the same shared object.
        krApiConf.setRule("funcgraphs.polar");
        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        // The rendering object receives the go button and the function field along with the grid.
        krApiRendering = new KrApiRendering(mHostActivity,krApiConf,gridContainer,go,function);

        // A null result means nothing is cached for this base pod; otherwise the previous session
        // is rebuilt into the grid.
        String html = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        if (html!=null) krApiRendering.createSessionFromHtml(html);

        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onCountProgressBar(int num) {
                // Sets the scale that onNext fills, e.g. max 5 with 2 completed pods shows 2 of 5.
                progressbar.setMax(num);
            }

            @Override
            public void fullHtmlComplete(String html) {
                // Caching the HTML under the base pod lets the lookup above restore the result
                // when the view is recreated.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(),html);
            }

            @Override
            public void onChoiceExample(String pod,String field, String text) {
                // Only the function field is filled, and any other field is ignored.
                if (field.equals("function")) {
                    function.setText(text);
                }
            }

            @Override
            public void onChoiceExample(String pod,String field,String[] values) {

            }

            @Override
            public void closeSessionButton() {
                // Clearing the cache stops a closed session from reappearing on the next
                // onCreateView.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }

            @Override
            public void removeBlurredClicked() {
                mHostActivity.removeBlurredClickedBase();
            }

        });

        KrApiChecker krApiChecker = new KrApiChecker();
        krApiChecker.setCheckListener(new KrApiCheckerListener() {
            @Override
            public void onTick(KrApiSession session) {
                krApiRendering.fillSession(session);
            }

            @Override
            public void onNext(KrApiSession session) {
                // Progress is the number of completed pods, against the maximum from
                // onCountProgressBar.
                progressbar.setProgress(session.getCompletePodNums());
            }

            @Override
            public void onComplete() {
                hideProgressBar();

            }

            @Override
            public void onSessionSuccess() {
                krApiRendering.showSession();
            }

            @Override
            public void onStopAttempts() {
                // The bars are hidden first so the screen stops showing work in progress once the
                // checker gives up.
                hideProgressBar();
                Toast.makeText(mHostActivity,server_error, Toast.LENGTH_SHORT).show();
            }
        });

        // The input object gets the rendering and checker configured above before any request can
        // be sent.
        krApiInput = new KrApiInput(mHostActivity,krApiConf);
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


        krApiExamples.setExamplesListener(new KrApiExamplesListener() {
            @Override
            public void onComplete(String basePod, JSONArray examples) {
                // Examples come from the activity-wide examples object, pointed at this fragment's
                // base pod above.
                krApiRendering.showExamples(basePod,examples);

                hideProgressBar();
            }
        });

        return rootView;
    }




    /**
     * Reads the four fields and sends a request only when the function is non-empty; p, bottom and
     * top may be empty and are then sent as empty strings.
     */
    public void solveButtonClicked(View v) {

        final EditText function = (EditText) rootView.findViewById(R.id.function);
        final EditText p = (EditText) rootView.findViewById(R.id.p);
        final EditText bottom = (EditText) rootView.findViewById(R.id.bottom);
        final EditText top = (EditText) rootView.findViewById(R.id.top);

        function.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        // Trimming and lower-casing with Locale.ROOT turns " R=COS(T) " into "r=cos(t)" on any
        // device language.
        String function_str = function.getText().toString().trim().toLowerCase(Locale.ROOT);
        String p_str = p.getText().toString().trim().toLowerCase(Locale.ROOT);
        String bottom_str = bottom.getText().toString().trim().toLowerCase(Locale.ROOT);
        String top_str = top.getText().toString().trim().toLowerCase(Locale.ROOT);


        // An empty function makes the method return silently, with no toast and no progress bar.
        if (!function_str.equals("")) {


            // кодируем и отправляем
            JSONObject input = null;
            try {
                input = new JSONObject()
                        .put("function",function_str)
                        .put("p",p_str)
                        .put("bottom",bottom_str)
                        .put("top",top_str);


            } catch (JSONException e) {
                // On a JSONException input stays null, so only the toast appears and no request is
                // sent.
                String e_msg = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, e_msg, Toast.LENGTH_SHORT).show();

            }

            if (input!=null) {
                // Shown and reset to zero before sending, so checker updates start from a clean
                // bar.
                showProgressBar();

                krApiInput.addIfPossible(input,null);
            }

        }
    }

    /**
     * Progress is reset as well as hidden so the next request does not begin at the old value.
     */
    public void hideProgressBar() {
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.GONE);
    }
    public void showProgressBar() {
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setProgress(0);
        progressbarbottom.setVisibility(View.VISIBLE);
    }

}
