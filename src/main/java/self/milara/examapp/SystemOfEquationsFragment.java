/*
 * Builds a screen for entering a system of equations, one per grid row, and hands the rows to the
 * KrApi classes to be solved. onCreateView inflates the layout and attaches each row's input to
 * the activity's shared calculator keyboard. It also wires the solve, plus and minus buttons and
 * creates KrApiConf, KrApiRendering and KrApiInput with listeners, publishing the rendering object
 * to the activity. Solving turns each row into a left/right side pair in a JSON array for
 * krApiInput.addIfPossible. On onAddOk a session is built and polled by KrApiChecker, whose
 * callbacks drive the progress bar, the results and the ads. Every row is a ViewGroup whose child
 * at index 1 is the EditText, and all row-walking code casts on that basis.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class SystemOfEquationsFragment extends Fragment {

    /**
     * Set from getActivity in onCreateView; it supplies the Context for new views, the analytics
     * tracker and the activity-owned krApiExamples.
     */
    private ExamappActivity mHostActivity;
    /**
     * Each child is one equation row, so getChildCount is the number of equations and the index
     * for plus, minus, example filling and solving.
     */
    private GridLayout solveListLayout;
    private View rootView;
    private KrApiConf krApiConf;
    private KrApiRendering krApiRendering;
    private KrApiInput krApiInput;
    private KrApiExamples krApiExamples;
    private AdView adViewTop;
    private AdView adViewBottom;
    /**
     * Static, so every instance shares it; it is re-read from resources in each onCreateView
     * before the ad views are hidden or loaded.
     */
    private static boolean show_ads;
    /**
     * Holds the activity's static keyboard, so the layout and hide flag set here replace whatever
     * another screen configured.
     */
    CalculatorKeyboard calculatorKeyboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_system_of_equations, container, false);
        solveListLayout = (GridLayout) rootView.findViewById(R.id.solve_list);

        // Подготовка контекста, для использования клавиатуры
        mHostActivity = (ExamappActivity)getActivity();
        // The keyboard instance is shared, so it must be switched to the multi-equation key layout
        // before any field is registered with it.
        calculatorKeyboard = ExamappActivity.calculatorKeyboard;
        calculatorKeyboard.setLayout(R.layout.manyequations_keyboard);
        Bundle fragmentBundle = getArguments();
        boolean hideKeyboard = false;
        if (fragmentBundle != null) {
            // A missing bundle or a missing key both leave the keyboard's default-hide flag false.
            hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
        }
        calculatorKeyboard.defaultHideKeyboard = hideKeyboard;

        // Применение клавиатуры к полям ввода
        for(int i=0;i<solveListLayout.getChildCount();i++) {
            ViewGroup nextGroup = (ViewGroup)solveListLayout.getChildAt(i);
            EditText nextInput = (EditText)nextGroup.getChildAt(1);
            calculatorKeyboard.registerEditText(nextInput);
        }
        // The solve1 field is also passed to KrApiRendering below as its input view; its cursor is
        // moved to the end before registration.
        EditText solveInput = (EditText) rootView.findViewById(R.id.solve1);
        solveInput.setSelection(solveInput.length());
        calculatorKeyboard.registerEditText(solveInput);
        // Добавление кнопки решить
        Button solveButton = (Button) rootView.findViewById(R.id.solve_button);
        solveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveButtonClicked(v);
            }
        });
        // Добавление кнопки плюс
        Button plusButton = (Button) rootView.findViewById(R.id.plus_button);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtonClicked(v);
            }
        });
        // Добавление кнопки минус
        Button minusButton = (Button) rootView.findViewById(R.id.minus_button);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minusButtonClicked(v);
            }
        });

        // Инициализация
        GridLayout mainPoint = (GridLayout)rootView.findViewById(R.id.grid_container);
        // Decides both whether the ad views are hidden now and whether ads are loaded and re-shown
        // after a session completes.
        show_ads = getResources().getBoolean(R.bool.show_ads);
        adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
        adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);
        if (!show_ads) {
            adViewTop.setVisibility(View.GONE);
            adViewBottom.setVisibility(View.GONE);
        }
        // Both bars go to KrApiRendering, and the top one is also updated directly by the
        // checker's onNext.
        ProgressBar progressbar = (ProgressBar)rootView.findViewById(R.id.progressbar);
        ProgressBar progressbarbottom = (ProgressBar)rootView.findViewById(R.id.progressbarbottom);
        ContextThemeWrapper exampleTheme = new ContextThemeWrapper(mHostActivity, R.style.krapi_example);
        // Resolved once as a final local so the checker's onStopAttempts callback can toast it
        // later without calling getString.
        final String server_error = getString(R.string.server_error);
        krApiConf = new KrApiConf(mHostActivity);
        krApiConf.setRule("equation.many");
        // The base pod names the analytics screen here and labels every analytics event in this
        // class.
        mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
        mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The examples object belongs to the activity; setting its base pod and listener here
        // overwrites any earlier setup each time the view is created.
        krApiExamples = mHostActivity.krApiExamples;
        krApiExamples.setBasePod(krApiConf.getBasePod());

        krApiRendering = new KrApiRendering(
                mHostActivity, krApiConf, mainPoint, solveButton, solveInput,
                progressbar, progressbarbottom, exampleTheme);
        mHostActivity.krApiRendering = krApiRendering;
        krApiRendering.setRenderingListener(new KrApiRenderingListener() {
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
            }
            @Override
            public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {
                // Resizes the row list to the example's length through the button handlers, then
                // fills it. With three values and two rows, plus runs once and the new row's
                // default text is overwritten. With one value and three rows, minus runs twice,
                // leaving one row. Rows are filled only when fieldName is "solve"; otherwise they
                // are resized but keep their text.
                int inputsCount = solveListLayout.getChildCount();
                if (fieldValLst.length > inputsCount) {
                    for (int j=0; j<fieldValLst.length-inputsCount; j++) {
                        plusButtonClicked(plusButton);
                    }
                }
                else if (fieldValLst.length < inputsCount) {
                    for (int j=0; j<inputsCount-fieldValLst.length; j++) {
                        minusButtonClicked(minusButton);
                    }
                }
                for (int i=0; i<fieldValLst.length; i++) {
                    ViewGroup nextGroup = (ViewGroup)solveListLayout.getChildAt(i);
                    EditText nextInput = (EditText)nextGroup.getChildAt(1);
                    if (fieldName.equals("solve")) {
                        nextInput.setText(fieldValLst[i]);
                    }
                }
            }
            @Override
            public void closeSessionButton() {
                // Closing a session hides both banners; onComplete makes them visible again only
                // when ads are enabled.
                adViewBottom.setVisibility(View.GONE);
                adViewTop.setVisibility(View.GONE);
            }
        });
        krApiInput = new KrApiInput(mHostActivity, krApiConf);
        krApiInput.setInputListener(new KrApiInputListener() {
            @Override
            public void onAddOk() {
                // The session is built from the input that was just accepted; existing pods are
                // cleared before createAll, and the rendering gets its session area before the
                // checker starts.
                KrApiSession krapiSession = new KrApiSession(mHostActivity, krApiInput, krApiConf);
                krapiSession.clearPods();
                krapiSession.createAll();
                krApiRendering.createSession();
                KrApiChecker krapiChecker = new KrApiChecker();
                krapiChecker.setCheckListener(new KrApiCheckerListener() {
                    @Override
                    public void onNext(KrApiSession session) {
                        // Progress is the number of completed pods in the polled session, so the
                        // bar advances once per finished pod.
                        progressbar.setProgress(session.getCompletePodNums());
                    }
                    @Override
                    public void onSessionSuccess() {
                        krApiRendering.showSession();
                    }
                    @Override
                    public void onComplete() {
                        krApiRendering.hideProgressBar();
                        // The interstitial and banners appear only after a finished session and
                        // only when ads are enabled.
                        if (show_ads) {
                            mHostActivity.displayInterstitial();
                            adViewBottom.setVisibility(View.VISIBLE);
                            adViewTop.setVisibility(View.VISIBLE);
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
                // Called before runChecker so the progress bar is prepared before the first onNext
                // update.
                krApiRendering.setCountOnProgressBar();
                krapiChecker.runChecker(mHostActivity, krapiSession);
            }
            @Override
            public void onChoicer() {
                // Logs a Choicer event, then builds a chooser over the current input and renders
                // its choices once it completes; the final local lets the inner listener reach it.
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("KrApiEvent")
                        .setAction("Choicer")
                        .setLabel(krApiConf.getBasePod())
                        .build());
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
                Log.i("ExamappActivity","Show Examples");
                // Examples are drawn first, then the progress bar started by the request is
                // hidden.
                krApiRendering.showExamples(pod_name, examples);
                krApiRendering.hideProgressBar();
                mHostActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("KrApiEvent")
                        .setAction("Examples")
                        .setLabel(krApiConf.getBasePod())
                        .build());
            }
        });

        if (show_ads) {
            // Each banner gets its own request, marking the emulator and the device id from
            // resources as test devices.
            AdRequest adRequestForTop = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        // Эмулятор
                    .addTestDevice(getString(R.string.ads_device_id))   // Тестовое устройство
                    .build();
            adViewTop.loadAd(adRequestForTop);

            AdRequest adRequestForBottom = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        // Эмулятор
                    .addTestDevice(getString(R.string.ads_device_id))   // Тестовое устройство
                    .build();
            adViewBottom.loadAd(adRequestForBottom);
        }

        return rootView;
    }

    /**
     * Appends one row built in code. With two rows present, the new label reads "3.". The same
     * GridLayout.LayoutParams object is set on both the row and its EditText.
     */
    public void plusButtonClicked(View button) {
        int nextNumber = solveListLayout.getChildCount()+1;
        // Добавление нового уравнения (в виде новой строки)
        LinearLayout newLayout = new LinearLayout(mHostActivity);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        newLayout.setLayoutParams(layoutParams);
        newLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView newLabel = new TextView(mHostActivity);
        newLabel.setText(String.valueOf(nextNumber)+".");
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newLabel.setLayoutParams(params);
        newLayout.addView(newLabel);
        EditText newInput = new EditText(mHostActivity);
        // New rows start with a sample equation and the cursor at its end, so the keyboard edits
        // after the existing text.
        newInput.setText("x + y = 1");
        newInput.setSingleLine(true);
        newInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        newInput.setLayoutParams(layoutParams);
        newLayout.addView(newInput);

        newInput.setSelection(newInput.length());
        // Must be registered here because the loop in onCreateView only covered rows that existed
        // at inflation time.
        calculatorKeyboard.registerEditText(newInput);
        // Добавление новой строки в таблицу
        solveListLayout.addView(newLayout);
        // Принудительное сфокусирование на новом виджете
        newInput.requestFocus();
        // Сделать активной кнопку минус
        Button minusButton = (Button) rootView.findViewById(R.id.minus_button);
        // After adding there are at least two rows, so removing one is allowed again.
        minusButton.setEnabled(true);
    }

    /**
     * Never removes the last row: with two rows it removes one and disables the passed button, and
     * with one row it does nothing. Callers pass the minus button, so disabling the button
     * argument disables minus.
     */
    public void minusButtonClicked(View button) {
        int lastNumber = solveListLayout.getChildCount();
        if (lastNumber==2) {
            button.setEnabled(false);
        }
        if (lastNumber>1) {
            // Удаление последней строки в таблице
            solveListLayout.removeViewAt(lastNumber-1);
        }
    }

    public void solveButtonClicked(View button) {
        // Запуск обработки
        mHostActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("SolveButton")
                .setAction("Start")
                .setLabel(krApiConf.getBasePod())
                .build());
        // Stays null until a row yields both sides, so an all-empty or all-invalid form sends
        // nothing and shows no message.
        JSONArray inputDataList = null;
        for (int i=0; i<solveListLayout.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup)solveListLayout.getChildAt(i);
            EditText solveInput = (EditText)viewGroup.getChildAt(1);
            // Focus is cleared and the keyboard hidden for every row, so no field is left editing
            // when the request starts.
            solveInput.clearFocus();
            calculatorKeyboard.hideCalculatorKeyboard();
            // Input is trimmed and lower-cased with the root locale, so "X + Y = 3" becomes "x + y
            // = 3" and splits into "x + y" and "3".
            String solve = solveInput.getText().toString().trim().toLowerCase(Locale.ROOT);
            String solve1 = "";
            String solve2 = "";
            if (!solve.equals("")) {
                if (solve.contains("=")) {
                    // String.split drops trailing empty pieces, so "x+y=" yields one piece and
                    // falls to the branch below, while "=5" yields an empty left side and the row
                    // is skipped.
                    String[] solves = solve.split("=");
                    if (solves.length==2) {
                        solve1 = solves[0].trim();
                        solve2 = solves[1].trim();
                    }
                    else if (solve.indexOf('=') == solve.length() - 1) {
                        // Cutting the last character removes a lone trailing "=". "x+y=" becomes
                        // solve1 "x+y" and solve2 "0"; "x=y=1" or "x==1" leaves solve1 empty.
                        solve1 = solve.substring(0,solve.length()-1);
                        solve2 = "0";
                    }
                }
                else {
                    // Text without "=" is treated as an expression equal to zero: "2x+y" becomes
                    // solve1 "2x+y", solve2 "0".
                    solve1 = solve;
                    solve2 = "0";
                }
            }
            if (!solve1.equals("") && !solve2.equals("")) {
                JSONObject rowData;
                try {
                    rowData = new JSONObject()
                            .put("solve1", solve1)
                            .put("solve2", solve2);
                } catch (JSONException e) {
                    // A row whose JSON cannot be built is reported with a toast and skipped; the
                    // remaining rows are still collected.
                    String err_msg = getString(R.string.err_invalid_input);
                    $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
                    continue;
                }
                if (rowData != null) {
                    if (inputDataList==null) {
                        inputDataList = new JSONArray();
                    }
                    inputDataList.put(rowData);
                }
            }
        }
        if (inputDataList != null) {
            // The progress bar is shown before the request; the outcome comes back through the
            // input listener's onAddOk or onChoicer.
            krApiRendering.showProgressBar();
            krApiInput.addIfPossible(null, inputDataList);
            // The Finish event is logged as soon as addIfPossible returns, before the session
            // result is known.
            mHostActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("SolveButton")
                    .setAction("Finish")
                    .setLabel(krApiConf.getBasePod())
                    .build());
        }
    }
}
