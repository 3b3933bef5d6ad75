/*
 * Builds the logic-expression screen: one field whose lower-cased text is sent as {"expr": ...}
 * under the "mathlog.logic" rule. Unlike simpler screens it also keeps the last submitted text in
 * the host activity's field cache and puts it back into the field when the view is recreated.
 * onCreateView takes the shared keyboard, config and examples from the activity and builds a
 * rendering that may restore a cached session from HTML. It then wires checker, input and examples
 * listeners that update the progress bars and the results. solveButtonClicked relies on state set
 * in onCreateView.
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

public class MathlogicFragment extends Fragment
{
    /**
     * Static and shared across instances; refreshed from the host activity on every view creation.
     */
    private static boolean show_ads;

    private Button noAdsButton;

    private View rootView;

    /**
     * This is the activity's shared keyboard object, so the custom-keyboard default set below
     * stays on it after this screen is gone.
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
        rootView = inflater.inflate(R.layout.fragment_mathlogic, container, false);

        final GridLayout grid_container = (GridLayout) rootView.findViewById(R.id.grid_container);

        noAdsButton = (Button) rootView.findViewById(R.id.noads_button);

        final EditText exprText = (EditText) rootView.findViewById(R.id.expr);

        // Must be fetched before anything below is read from it; the cast fails for any host other
        // than ExamappActivity.
        mHostActivity = (ExamappActivity) getActivity();

        calculatorKeyboard = mHostActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.mathlogic_keyboard);

        Bundle bundle = this.getArguments();
        calculatorKeyboard.defaultHideKeyboard = bundle != null ? bundle.getBoolean("hideKeyboard", false) : false;
        // This screen is the only one of these three that switches the custom keyboard on by
        // default.
        calculatorKeyboard.defaultCustomKeyBoard = true;

        calculatorKeyboard.registerEditText(exprText);
        // The cursor goes to the end of the text; if the field cache fills the field later,
        // setText sets the text again after this.
        exprText.setSelection(exprText.length());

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
        krApiConf.setRule("mathlog.logic");

        // The cache is keyed by the base pod read after setRule, so it holds this rule's last
        // submitted expression; when nothing is cached the field keeps its layout text.
        String fldcache = mHostActivity.getFieldCache(krApiConf.getBasePod());
        if (fldcache != null) exprText.setText(fldcache);

        mHostActivity.setLauncherIcon(krApiConf.getShortName());

        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(mHostActivity, krApiConf, grid_container, solve_button, exprText);

        String fullHtmlCache = mHostActivity.getFullHtmlCache(krApiConf.getBasePod());
        // Previously finished HTML for this base pod rebuilds the session, so the results reappear
        // with the restored expression.
        if (fullHtmlCache != null) krApiRendering.createSessionFromHtml(fullHtmlCache);

        mHostActivity.krApiRendering = krApiRendering;

        krApiRendering.setRenderingListener(new KrApiRenderingListener()
        {
            public void onChoiceExample (String pod, String field, String value)
            {
                // Only an example for the "expr" field fills the input; other field names are
                // ignored.
                if (field.equals("expr")) exprText.setText(value);
            }

            public void onChoiceExample (String pod, String field, String[] value)
            {
            }

            public void closeSessionButton()
            {
                // Dropping the cached HTML keeps a closed session from being restored; the field
                // cache is left as it is.
                mHostActivity.clearFullHtmlCache(krApiConf.getBasePod());
            }


            public void onCountProgressBar (int max)
            {
                progressbar.setMax(max);
            }

            public void removeBlurredClicked ()
            {
                mHostActivity.removeBlurredClickedBase();
            }

            public void fullHtmlComplete (String html)
            {
                // Saved under the base pod so that onCreateView can rebuild the session from it
                // later.
                mHostActivity.setFullHtmlCache(krApiConf.getBasePod(), html);
            }
        });

        // A fresh checker per view creation, so its callbacks reach this view's bars and
        // rendering.
        KrApiChecker krApiChecker = new KrApiChecker();

        krApiChecker.setCheckListener(new KrApiCheckerListener()
        {
            public void onNext(KrApiSession krApiSession)
            {
                // Moves the bar to the number of completed pods, out of the max given by
                // onCountProgressBar.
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

            // Running out of attempts ends the wait with hidden bars and a short server-error
            // toast.
            public void onStopAttempts() {
                hideProgressBar();
                Toast.makeText(mHostActivity, server_error, Toast.LENGTH_SHORT).show();
            }
        });

        // The input sends through this rendering and checker; its listener callbacks are empty.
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
                // Arriving examples also end the progress display.
                hideProgressBar();
            }
        });

        return rootView;
    }


    /**
     * Trims and lower-cases the field, so " A & B " is sent as {"expr":"a & b"}. Empty text does
     * nothing at all: no cache write and no progress.
     */
    public void solveButtonClicked(View v)
    {
        EditText exprText = (EditText) rootView.findViewById(R.id.expr);
        exprText.clearFocus();
        calculatorKeyboard.hideCalculatorKeyboard();

        String expr = exprText.getText().toString().trim().toLowerCase(Locale.ROOT);

        if (!expr.equals(""))
        {
            JSONObject jsonInput = null;

            try { jsonInput = new JSONObject().put("expr", expr); }

            catch (JSONException e)
            {
                String err_invalid_input = getString(R.string.err_invalid_input);
                Toast.makeText(mHostActivity, err_invalid_input, Toast.LENGTH_SHORT).show();
            }

            // The field cache is written before the null check, so even when building the JSON
            // failed the typed expression is still stored and comes back on the next onCreateView.
            mHostActivity.setFieldCache(krApiConf.getBasePod(), expr);

            if (jsonInput != null)
            {
                // The bar is reset to 0 and shown before queueing, so onNext counts from zero for
                // this request.
                showProgressBar();
                krApiInput.addIfPossible(jsonInput, null);
            }
        }

    }


    public void hideProgressBar()
    {
        progressbar.setVisibility(View.GONE);
        // Resetting on hide means a later showProgressBar always starts from an empty bar.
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
