/*
 * Shows a definite-integral solving screen. It wires the shared calculator keyboard to four input
 * fields, builds a JSON request from them, and drives the KrApi flow that sends the input, polls a
 * session and renders the results, examples and choices. onCreateView must run first, because it
 * creates the configuration, input and rendering objects that toggleLimits, solveButtonClicked and
 * every listener use. Control runs from the solve button into KrApiInput.addIfPossible, then into
 * onAddOk (build the session, start the checker) or onChoicer. The checker's callbacks move the
 * progress bar, render the session and reveal the ads. The visibility of the toggle-limits link is
 * the shared flag that records whether the limits panel is open.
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
import android.widget.ImageButton;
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

/**
 * Keeps the view references and KrApi helpers created in onCreateView. The keyboard, the examples
 * loader and the analytics tracker belong to the host activity and are only borrowed here.
 */
public class IntegralFragment extends Fragment
{

      /**
      * Milara Api konfiguracija (pravilo "integral.definite")
      */
     private KrApiConf               krApiConf;


      /**
      * View ovde koji je sav u fragment_integral.xml
      */
     private View               rootView;


     /**
      * KrApiInput za slanje input-a, ovde koristim addIfPossible
      */
     private KrApiInput krApiInput;


      /**
      * KrApiExamples je za dohvatanje example-a
      */
     private KrApiExamples krApiExamples;


     /**
      * KrApiRendering je klasa za rendering samog IntegralFragment-a.
      */
     private KrApiRendering krApiRendering;


     /**
      * ExamappActivity.calculatorKeyboard je zajednicki za sve fragmente, i ovo je zaduzeno za prikaz kalkulatora
      */
     CalculatorKeyboard calculatorKeyboard;


     /**
      * AdView za bannere
      */
     private AdView adViewTop;
     private AdView adViewBottom;


     /**
      * Dugme za uklanjanje reklama, prikazuje se posle resenja
      */
     private Button noAdsButton;


          /**
     * Reference od parent-a
     */
     private ExamappActivity mHostActivity;


     /**
      * Static, so every instance of this class shares it. Each onCreateView overwrites it from the
      * show_ads boolean resource, and the checker's onComplete reads it later.
      */
     private static boolean show_ads;


   /**
    * Metod koji se poziva pri pokretanja fragment-a.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
         // Inflated with attachToRoot false because the fragment framework attaches the returned
         // view itself.
         rootView = inflater.inflate(R.layout.fragment_integral, container, false);
         // The cast assumes the host is always an ExamappActivity and throws otherwise; the
         // tracker, the examples loader and the interstitial ad all come from it.
         mHostActivity = (ExamappActivity) getActivity();





         final EditText functionInput = (EditText) rootView.findViewById(R.id.function);
         final EditText bottomInput = (EditText) rootView.findViewById(R.id.bottom);
         final EditText topInput = (EditText) rootView.findViewById(R.id.top);
         final EditText xInput = (EditText) rootView.findViewById(R.id.x);

         calculatorKeyboard = ExamappActivity.calculatorKeyboard;

         // The keyboard is shared with other screens, so its key layout is switched to the
         // integral one each time this view is built.
         calculatorKeyboard.setLayout(R.layout.integral_keyboard);
         Bundle fragmentBundle = getArguments();
         // A caller can pass a hideKeyboard flag in the arguments; with no arguments, or no such
         // key, it stays false.
         boolean hideKeyboard = false;
         if(fragmentBundle != null) {
               hideKeyboard = fragmentBundle.getBoolean("hideKeyboard", false);
         }
         calculatorKeyboard.defaultHideKeyboard = hideKeyboard;
         // All four fields are registered so the custom keyboard can type into the variable and
         // both limits as well as the function.
         calculatorKeyboard.registerEditText(functionInput);
         calculatorKeyboard.registerEditText(xInput);
         calculatorKeyboard.registerEditText(bottomInput);
         calculatorKeyboard.registerEditText(topInput);

         // Places the cursor after any text already in the function field.
         functionInput.setSelection(
                 functionInput.length()
         );

          noAdsButton = (Button) rootView.findViewById(R.id.noads_button);


         final Button solveButton = (Button) rootView.findViewById(R.id.go_button);
         solveButton.setOnClickListener( new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                       solveButtonClicked(v);
                 }
         });
         // The arrow button and the text link both open or close the limits panel through the same
         // toggleLimits method.
         final ImageButton toggleLimitsButton = (ImageButton) rootView.findViewById(R.id.toggle_limits_button);
          toggleLimitsButton.setOnClickListener( new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                       toggleLimits();
                 }
         });
         final TextView toggleLimitLink = (TextView) rootView.findViewById(R.id.toggle_limits_link);
         toggleLimitLink.setOnClickListener( new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                       toggleLimits();
                 }
         });

         GridLayout mainPoint = (GridLayout)rootView.findViewById(R.id.grid_container);

         show_ads = getResources().getBoolean(R.bool.show_ads);

         adViewTop = (AdView) rootView.findViewById(R.id.adViewTop);
         adViewBottom = (AdView) rootView.findViewById(R.id.adViewBottom);

         // With ads turned off, both banners are removed from the layout, and the ad requests at
         // the end of this method are skipped.
         if(!show_ads) {
               adViewTop.setVisibility(View.GONE);
               adViewBottom.setVisibility(View.GONE);
         }


         final ProgressBar progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
         final ProgressBar progressbarbottom = (ProgressBar) rootView.findViewById(R.id.progressbarbottom);
         // Themed context that the renderer uses to style the example entries it creates.
         final ContextThemeWrapper exampleTheme = new ContextThemeWrapper(mHostActivity, R.style.krapi_example);
         final String server_error = getString(R.string.server_error);

         krApiConf = new KrApiConf(mHostActivity);
         // The rule tells the API what to solve, and the base pod name taken from this
         // configuration is reused as the analytics screen name, the examples pod and the event
         // label.
         krApiConf.setRule("integral.definite");


         mHostActivity.mTracker.setScreenName(krApiConf.getBasePod());
         mHostActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());


         // The activity-wide examples loader is pointed at this rule's pod, and it gets a new
         // listener further down.
         krApiExamples = mHostActivity.krApiExamples;
         krApiExamples.setBasePod(krApiConf.getBasePod());


         krApiRendering = new KrApiRendering(mHostActivity, krApiConf, mainPoint, solveButton, functionInput,progressbar,progressbarbottom, exampleTheme);
         // Published on the activity so other code can reach the current renderer; it is replaced
         // each time this view is recreated.
         mHostActivity.krApiRendering = krApiRendering;
         krApiRendering.setRenderingListener(new KrApiRenderingListener() {
                 @Override
                 public void onChoiceExample(String pod_name, String fieldName, String fieldVal) {
                       // Only the four known field names are copied into inputs. showLimits runs
                       // for any name, so picking even a function example opens the limits panel,
                       // and the bounds are then sent on solve.
                       if(fieldName.equals("function")) {
                             functionInput.setText(fieldVal);
                       }else if(fieldName.equals("bottom")) {
                             bottomInput.setText(fieldVal);
                       }else if(fieldName.equals("top")) {
                             topInput.setText(fieldVal);
                       }else if(fieldName.equals("x")) {
                             xInput.setText(fieldVal);
                       }
                       showLimits();
                 }

                 @Override
                 public void onChoiceExample(String pod_name, String fieldName, String[] fieldValLst) {

                 }

                 @Override
                 public void closeSessionButton() {
                       // Closing a session hides both banners even when show_ads is true.
                       adViewBottom.setVisibility(View.GONE);
                       adViewTop.setVisibility(View.GONE);
                 }
         });

         krApiInput = new KrApiInput(mHostActivity, krApiConf);
         krApiInput.setInputListener(new KrApiInputListener() {
                  @Override
                  public void onAddOk() {
                        //Checker
                        KrApiSession krapiSession = new KrApiSession(mHostActivity, krApiInput, krApiConf);
                        // Pods from any earlier solve are cleared before createAll, so the new
                        // session starts empty.
                        krapiSession.clearPods();
                        krapiSession.createAll();

                        krApiRendering.createSession();

                        KrApiChecker krapiChecker = new KrApiChecker();
                        krapiChecker.setCheckListener(new KrApiCheckerListener() {
                                @Override
                                public void onNext(KrApiSession session) {
                                      // Progress is the count of completed pods, so the bar moves
                                      // one step for each finished pod.
                                      progressbar.setProgress(session.getCompletePodNums());
                                }
                              
                                @Override
                                public void onSessionSuccess() {
                                      krApiRendering.showSession();
                                }

                                @Override
                                public void onComplete() {
                                      krApiRendering.hideProgressBar();
                                      // Ads, the interstitial and the no-ads button appear only
                                      // after a finished solve, and only when ads are enabled.
                                      if (show_ads) {
                                            mHostActivity.displayInterstitial();

                                            adViewBottom.setVisibility(View.VISIBLE);
                                            adViewTop.setVisibility(View.VISIBLE);

                                            noAdsButton.setVisibility(View.VISIBLE);
                                      }
                                }

                                @Override
                                public void onTick(KrApiSession session) {
                                      // Each tick hands the partly filled session to the renderer,
                                      // so results show up while polling continues.
                                      krApiRendering.fillSession(session);
                                }

                                @Override
                                public void onStopAttempts() {
                                      // When the checker gives up, the spinner is cleared and a
                                      // short server-error toast is shown; no ads are revealed on
                                      // this path.
                                      krApiRendering.hideProgressBar();
                                      $.with(mHostActivity).toast(server_error, Toast.LENGTH_SHORT);
                                }

                        });
                        // Called before runChecker, so the bar is set up before any checker
                        // callback can update its progress.
                        krApiRendering.setCountOnProgressBar();
                        krapiChecker.runChecker(mHostActivity, krapiSession);
                  }

                  @Override
                  public void onChoicer() {
                        // Entered instead of onAddOk when the input needs a choice from the user;
                        // the choicer runs and its options are rendered once it completes.
                        mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("KrApiEvent")
                                .setAction("Choicer")
                                .setLabel(krApiConf.getBasePod())
                                .build());

                        // Declared final so the anonymous listener can pass this same choicer to
                        // showChoices.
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
                       // Examples are rendered under the pod name the loader reports, and the
                       // progress bar is hidden because example loading ends here.
                       krApiRendering.showExamples(pod_name, examples);
                       krApiRendering.hideProgressBar();
                       mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                                  .setCategory("KrApiEvent")
                                  .setAction("Examples")
                                  .setLabel(krApiConf.getBasePod())
                                  .build());
                  }
         });
         // Both requests mark the emulator and the device id from resources as test devices, so
         // those devices receive test ads.
         if(show_ads) {
               // Top ad
               AdRequest adRequestForTop = new AdRequest.Builder()
                       .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                       .addTestDevice(getString(R.string.ads_device_id))
                       .build();
                adViewTop.loadAd(adRequestForTop);

               // Bottom ad
               AdRequest adRequestForBottom = new AdRequest.Builder()
                       .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                       .addTestDevice(getString(R.string.ads_device_id))
                       .build();
               adViewBottom.loadAd(adRequestForBottom);
         }
         return rootView;
   }


     /**
      * Uses the link's visibility as the panel state: a visible link means the limits are hidden,
      * so a click opens them; otherwise it closes them. The views are looked up through the
      * activity, so they must be in its current view tree.
      */
     public void toggleLimits() {
           mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                           .setCategory("ToggleLimits")
                           .setAction("Start")
                           .build());
           TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
           if(toggleLimitLink.getVisibility() == View.VISIBLE) {
                 showLimits();
           }else {
                 hideLimits();
           }
     }
     /**
      * Closed state: expand icon, link shown, limits row gone. While the panel is closed,
      * solveButtonClicked ignores the x, bottom and top fields.
      */
     public void hideLimits()
     {
           TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
           ImageButton toggleLimitsButton = (ImageButton) mHostActivity.findViewById(R.id.toggle_limits_button);
           LinearLayout limitsLayout = (LinearLayout) mHostActivity.findViewById(R.id.limits);

           toggleLimitsButton.setImageResource(R.drawable.ic_action_expand);
           toggleLimitLink.setVisibility(View.VISIBLE);
           limitsLayout.setVisibility(View.GONE);
     }

    /**
     * Open state, the mirror of hideLimits: collapse icon, link gone, limits row visible.
     * toggleLimits and solveButtonClicked both read the link's GONE state as "limits open".
     */
    public void showLimits()
    {
          TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
          ImageButton toggleLimitsButton = (ImageButton) mHostActivity.findViewById(R.id.toggle_limits_button);
          LinearLayout limitsLayout = (LinearLayout) mHostActivity.findViewById(R.id.limits);

          toggleLimitsButton.setImageResource(R.drawable.ic_action_collapse);
          toggleLimitLink.setVisibility(View.GONE);
          limitsLayout.setVisibility(View.VISIBLE);
    }

   /**
    *
    * @param button je kliknuto dugme za resavanje
    */
   public void solveButtonClicked(View button)
   {
         // A Start event is logged on every click, even when the function is empty and nothing is
         // sent.
         mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                         .setCategory("SolveButton")
                         .setAction("Start")
                         .setLabel(krApiConf.getBasePod())
                         .build());


         final EditText functionInput   = (EditText) rootView.findViewById(R.id.function);
         functionInput.clearFocus();
         // Clears focus and hides the shared keyboard before the fields are read and the request
         // starts.
         calculatorKeyboard.hideCalculatorKeyboard();

         final EditText xInput   = (EditText) rootView.findViewById(R.id.x);
         final EditText aInput   = (EditText) rootView.findViewById(R.id.bottom);
         final EditText bInput   = (EditText) rootView.findViewById(R.id.top);
         String function   = functionInput.getText().toString().trim().toLowerCase(Locale.ROOT);
         // Defaults used when the limits panel is closed or a field is left blank: variable x,
         // from 0 to 1.
         String x="x";
         String a="0";
         String b="1";


         TextView toggleLimitLink = (TextView) mHostActivity.findViewById(R.id.toggle_limits_link);
         boolean withLimits = false;
         // The panel counts as open only when the link is GONE; an INVISIBLE link would leave
         // withLimits false.
         if(toggleLimitLink.getVisibility() == View.GONE) {
               withLimits = true;
         }

         if(withLimits) {
               x = xInput.getText().toString().trim().toLowerCase(Locale.ROOT);
               a   = aInput.getText().toString().trim().toLowerCase(Locale.ROOT);
               b   = bInput.getText().toString().trim().toLowerCase(Locale.ROOT);
         }
         // Blank fields fall back to the defaults. For example, with limits open, x blank, bottom
         // "2" and top blank, the request uses x, 2 and 1.
         if(x.equals("")) {
               x = "x";
         }
         if(a.equals("")) {
               a = "0";
         }

         if(b.equals("")) {
               b = "1";
         }

         // An empty function sends nothing and shows no message, and the progress bar is not
         // shown.
         if(!function.equals("")) {

               JSONObject inputData = null;
               try {
                   inputData = new JSONObject()
                           .put("function", function)
                           .put("x",x);
                   // With limits closed, the bottom and top keys are left out entirely even though
                   // a and b hold defaults, while x is always sent.
                   if(withLimits) {
                         inputData.put("bottom",a)
                                 .put("top",b);
                   }

               }catch (JSONException e) {
                     // On a JSON error the user gets an invalid-input toast, an Invalid event is
                     // logged, and nothing is sent when inputData was never assigned.
                     String err_msg = getString(R.string.err_invalid_input);
                     $.with(mHostActivity).toast(err_msg, Toast.LENGTH_SHORT);
                     mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                                     .setCategory("SolveButton")
                                     .setAction("Invalid")
                                     .setLabel(krApiConf.getBasePod())
                                     .build());
               }
               if(inputData != null) {
                     // The bar shown here is hidden again by the checker's onComplete or
                     // onStopAttempts, or by the examples listener.
                     krApiRendering.showProgressBar();
                     // Success continues asynchronously in the input listener's onAddOk or
                     // onChoicer set up in onCreateView.
                     krApiInput.addIfPossible(inputData,null);
                     mHostActivity.mTracker.send(new HitBuilders.EventBuilder()
                                     .setCategory("SolveButton")
                                     .setAction("Finish")
                                     .setLabel(krApiConf.getBasePod())
                                     .build());
               }

         }

   }
}
