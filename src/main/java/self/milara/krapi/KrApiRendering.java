/*
 * Builds the on-screen result cards for one query inside a GridLayout and keeps an HTML copy of
 * what they show. createSession resets the HTML buffer, puts a new session card at the top and
 * tags it with the current input id. fillSession later looks that card up by the tag, adds a view
 * for each pod that succeeded and is not yet filled, and, once every configured pod has a status,
 * hands the buffer to the listener; createSessionFromHtml can turn that HTML back into a card. The
 * listener must be set before fillSession completes, a close button is pressed, an example is
 * picked or setCountOnProgressBar runs.
 */
package self.milara.krapi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;

public class KrApiRendering
{
    private final Activity _act;
    private final GridLayout _main_point;
    private final Button _solveButton;
    private final EditText _solveInput;
    private final ProgressBar _progressbar;
    private final ProgressBar _progressbarbottom;
    /**
     * Theme wrapper that both dialog builders use, so the choice and example lists take its style.
     */
    private final ContextThemeWrapper _exampleTheme;
    /**
     * Number of pods in the conf. setCountOnProgressBar uses it as the bar maximum, and
     * fillSession treats it as the number of pods that must have a status before the HTML is
     * handed on.
     */
    private final int _pods_count;
    /**
     * HTML copy of the current session. createSession creates it empty and fillSession appends to
     * it, so it is null until createSession has run and only ever holds the latest session.
     */
    private StringBuilder _full_html;

    /**
     * Static, so each new instance's constructor replaces these values for every instance. The two
     * limits are character counts compared with string lengths.
     */
    private static Integer _pretty_lim;
    private static Integer _choices_pretty_lim;
    private static String _example_field;
    private static boolean _show_share;
    private static String[] _fields;

    /**
     * Null until setRenderingListener runs. fillSession, the close buttons, the example dialog and
     * setCountOnProgressBar call it without a null check.
     */
    private KrApiRenderingListener _rendering_listener;

    /**
     * For screens that keep their own progress bars: this rendering's bars are off screen.
     */
    public KrApiRendering (Activity act,
                           KrApiConf conf,
                           GridLayout main_point,
                           Button solveButton,
                           EditText solveInput)
    {
        this(act, conf, main_point, solveButton, solveInput, new ProgressBar(act), new ProgressBar(act),
                new ContextThemeWrapper(act, R.style.krapi_example));
    }

    public KrApiRendering (Activity act,
                           KrApiConf conf,
                           GridLayout main_point,
                           Button solveButton,
                           EditText solveInput,
                           ProgressBar progressbar,
                           ProgressBar progressbarbottom,
                           ContextThemeWrapper exampleTheme)
    {
        _act = act;
        _main_point = main_point;
        _solveButton = solveButton;
        _solveInput = solveInput;
        _progressbar = progressbar;
        _progressbarbottom = progressbarbottom;
        _pretty_lim = act.getResources().getInteger(R.integer.krapi_rendering_pretty_lim);
        _choices_pretty_lim = act.getResources().getInteger(R.integer.krapi_rendering_choices_pretty_lim);
        // Fields whose pprint showExamples hands to the listener, visited in this order.
        _fields = conf.getFields();
        _show_share = act.getResources().getBoolean(R.bool.show_share);
        // Key whose pretty text labels each example in showExamples.
        _example_field = conf.getExampleField();
        _exampleTheme = exampleTheme;
        _pods_count = conf.getAvailPods().length;
    }

    /**
     * Renders into the card that createSession tagged, writing matching HTML into _full_html, so
     * createSession must run first for the same KrApiSession.input. Any pod that has a status is
     * then marked filled so a later call skips it, while pods still waiting are looked at again.
     * Once the number of pods with a status equals the configured count, the listener gets the
     * whole HTML, and it gets it again on each later call while that still holds.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void fillSession (KrApiSession session)
    {
        List<KrApiPod> pods = session.getPods();

        LayoutInflater inflater = (LayoutInflater)_act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String inputId = KrApiSession.input.getInputId();
        // The card is found by the input id tag that createSession set. If that card has no
        // R.id.session child, the grid is null.
        GridLayout sessionLayout = (GridLayout)_main_point.findViewWithTag(inputId).findViewById(R.id.session);

        for (KrApiPod pod: pods) {
            Log.d("KrApiRendering", "Pod '" + pod.getName() + "' is filled: " + Boolean.toString(pod.isFilled()));
            if (pod.isSuccess() && !pod.isFilled()) {
                List<KrApiSubPod> subPods = pod.getSubPods();
                // An empty pod continues here, before the filled marking below, so it stays
                // unfilled and is looked at again on every call.
                if (subPods.size() == 0) continue;

                // Inflated with no parent, so its layout params are set by hand to fill the width.
                View podLayout = inflater.inflate(R.layout.pod, null);

                GridLayout.LayoutParams podLayoutParams = new GridLayout.LayoutParams();
                podLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                podLayoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                podLayout.setLayoutParams(podLayoutParams);
                // With no session grid, the method returns at the first pod it would render. That
                // skips the later pods, the filled marking and the completion check.
                if (sessionLayout == null) return;
                sessionLayout.addView(podLayout);
                Log.d("KrApiRendering", "Pod is added: " + pod.getName());

                TextView podTitleLayout = (TextView)podLayout.findViewById(R.id.pod_title);
                podTitleLayout.setText(pod.getTitle());
                // The title is written as an encoded h3, so any markup in a title shows as text
                // when the HTML is parsed again.
                _full_html.append("<h3>").append(TextUtils.htmlEncode(pod.getTitle())).append("</h3>");

                GridLayout podPoint = (GridLayout) podLayout.findViewById(R.id.pod);

                for (KrApiSubPod subPod: subPods) {
                    GridLayout.LayoutParams subPodLayoutParams = new GridLayout.LayoutParams();
                    subPodLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
                    subPodLayoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
                    if (subPod.withImg()) {
                        View subPodLayoutForImage = inflater.inflate(R.layout.image_subpod, null);
                        subPodLayoutForImage.setLayoutParams(subPodLayoutParams);
                        fillSubPodImage(subPodLayoutForImage, subPod);
                        // The image URL is written unescaped as src. createSessionFromHtml loads
                        // the images again from that src.
                        _full_html.append("<p><img src=\"").append(subPod.getImgUrl()).append("\"/></p>");
                        podPoint.addView(subPodLayoutForImage);
                    } else {
                        View subPodLayoutForText = inflater.inflate(R.layout.text_subpod, null);
                        subPodLayoutForText.setLayoutParams(subPodLayoutParams);
                        fillSubPodText(subPodLayoutForText, subPod);
                        // Reads the text back from the view after fillSubPodText has chosen it, so
                        // the HTML holds the same pretty, pprint or html text that is shown.
                        _full_html.append(textToHtml(((TextView)subPodLayoutForText.findViewById(R.id.subpod_text)).getText()));
                        podPoint.addView(subPodLayoutForText);
                    }
                }
            }
            // A pod with a status that is not a success is marked filled here without any view
            // being added.
            if (pod.withStatus() && !pod.isFilled()) {
                pod.setFilled();
            }
        }
        // Example: with three configured pods and two having a status, nothing is sent. Once the
        // third has one, the listener gets the HTML of every pod rendered so far. The null check
        // stops this from running when no card was found.
        if (sessionLayout != null && session.getCompletePodNums() == _pods_count) {
            _rendering_listener.fullHtmlComplete(_full_html.toString());
        }
    }

    /**
     * Gives a subpod's text as HTML that keeps its spaces and line breaks.
     */
    private static String textToHtml (CharSequence text)
    {
        // Encoding runs before the replacements, so the ampersands they add are not escaped again.
        // For example, a < b then a newline and c becomes <p><tt>a&nbsp;&lt;&nbsp;b<br>c</tt></p>.
        return "<p><tt>" + TextUtils.htmlEncode(text.toString()).replace(" ", "&nbsp;").replace("\n", "<br>") + "</tt></p>";
    }

    /**
     * Loads the subpod image and, in the loader callback, scales it to the full display width
     * while keeping its aspect ratio. A 400 by 100 bitmap on a 1080-pixel-wide display gets factor
     * 2.7 and becomes 1080 by 270; smaller images are scaled up too.
     */
    private void fillSubPodImage (View subPodLayout, KrApiSubPod subPod)
    {
        KrApiImageLoader imgLoader = new KrApiImageLoader (_act, subPod.getImgUrl());
        final ImageView subPodImgLayout = (ImageView)subPodLayout.findViewById(R.id.subpod_image);
        imgLoader.setImageLoaderListener(new KrApiImageLoaderListener() {
            @Override
            public void onComplete(Bitmap imgBitmap) {
                int imageWidth = imgBitmap.getWidth();
                int imageHeight = imgBitmap.getHeight();
                DisplayMetrics metrics = _act.getResources().getDisplayMetrics();
                int newWidth = metrics.widthPixels;
                float scaleFactor = (float)(newWidth) / (float)imageWidth;
                // The height is truncated, so a height of 101 at factor 2.7 gives 272.7 and then
                // 272.
                int newHeight = (int)(imageHeight * scaleFactor);
                Bitmap bitmap = Bitmap.createScaledBitmap(imgBitmap, newWidth, newHeight, true);
                subPodImgLayout.setImageBitmap(bitmap);
            }
        });
        imgLoader.run();
    }

    @SuppressWarnings("unused")
    private double getScreenWidth ()
    {
        DisplayMetrics dm = new DisplayMetrics();
        _act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return Math.pow(dm.widthPixels/dm.xdpi,2);
    }

    /**
     * Chooses the shown text by priority: pretty, unless it is longer than _pretty_lim, in which
     * case pprint; then pprint; then html parsed into styled text when render-html is set; then
     * the raw html markup as plain text. With a limit of 40, a 55-character pretty falls back to
     * pprint. If none is present, the view keeps its layout text.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void fillSubPodText (View subPodLayout, KrApiSubPod subPod)
    {
        TextView subPodTextLayout = (TextView)subPodLayout.findViewById(R.id.subpod_text);
        if (subPod.withPretty()) {
            String pretty = subPod.getPretty();
            if (pretty.length() > _pretty_lim) {
                subPodTextLayout.setText(subPod.getPPrint());
            } else {
                subPodTextLayout.setText(subPod.getPretty());
            }
        } else if (subPod.withPPrint()) {
            subPodTextLayout.setText(subPod.getPPrint());
        } else if (subPod.withHtml() && subPod.withRenderHtml()) {
            subPodTextLayout.setText(Html.fromHtml(subPod.getHtml()));
        } else if (subPod.withHtml()) {
            subPodTextLayout.setText(subPod.getHtml());
        }
        Log.d("KrApiRendering", "SubPod is added: " + subPod.getPPrint());
    }

    /**
     * Starts a new query card. It resets _full_html, so it must run before fillSession for each
     * query, and it adds the card at index 0 so the newest card sits on top.
     */
    public void createSession ()
    {
        _full_html = new StringBuilder();
        LayoutInflater inflater = (LayoutInflater)_act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View sessionLayout = inflater.inflate(R.layout.session, null);
        sessionLayout.setLayoutParams(new GridLayout.LayoutParams());

        ImageButton closeButton = (ImageButton)sessionLayout.findViewById(R.id.close_session);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every child of the button's parent group, which leaves that group in the
                // layout but empty, then tells the listener.
                ViewParent parentView = v.getParent();
                ((ViewGroup) parentView).removeAllViews();
                _rendering_listener.closeSessionButton();
            }
        });

        // The share and browser buttons are wired and shown only when the show_share resource is
        // set and the input has a share URI. Otherwise they keep whatever visibility the session
        // layout gives them.
        if (_show_share) {
            final Uri shareUri = KrApiSession.input.getShareUri();
            if (shareUri != null) {
                ImageButton shareButton = (ImageButton) sessionLayout.findViewById(R.id.share_button);
                // The text is built once here from the share_body_prefix string, a space and the
                // URI.
                final String shareText = _act.getString(R.string.share_body_prefix) + " " + shareUri.toString();
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType(_act.getString(R.string.share_mimetype));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _act.getString(R.string.share_subject));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        _act.startActivity(Intent.createChooser(sharingIntent, _act.getString(R.string.share_title)));
                    }
                });
                ImageButton browserButton = (ImageButton) sessionLayout.findViewById(R.id.browser_button);
                browserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, shareUri);
                        _act.startActivity(browserIntent);
                    }
                });
                shareButton.setVisibility(View.VISIBLE);
                browserButton.setVisibility(View.VISIBLE);
            }
        }

        _main_point.addView(sessionLayout, 0);
        TextView sessionNumLayout = (TextView)sessionLayout.findViewById(R.id.session_num);
        // The hh pattern gives a 12-hour hour, so a query at 15:07:09 shows # 03:07:09; the # is
        // not a pattern letter and is copied as it is.
        sessionNumLayout.setText(DateFormat.format("# hh:mm:ss", new Date()));

        String inputId = KrApiSession.input.getInputId();
        // lets fillSession find this session layout in the main point by input id
        sessionLayout.setTag(inputId);
    }

    /**
     * Puts back a finished session, given as the HTML that fullHtmlComplete handed on.
     */
    @SuppressWarnings("deprecation")
    public void createSessionFromHtml (String html)
    {
        LayoutInflater inflater = (LayoutInflater)_act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View sessionLayout = inflater.inflate(R.layout.session, null);
        sessionLayout.setLayoutParams(new GridLayout.LayoutParams());

        sessionLayout.findViewById(R.id.close_session).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) v.getParent()).removeAllViews();
                _rendering_listener.closeSessionButton();
            }
        });

        // The whole saved HTML goes into one TextView that is added to the session grid.
        final TextView htmlLayout = new TextView(_act);
        htmlLayout.setText(Html.fromHtml(html, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // the image that fillSession wrote as src, drawn in the card once it is loaded
                final LevelListDrawable imgDrawable = new LevelListDrawable();
                KrApiImageLoader imgLoader = new KrApiImageLoader(_act, source);
                imgLoader.setImageLoaderListener(new KrApiImageLoaderListener() {
                    @Override
                    public void onComplete(Bitmap imgBitmap) {
                        // Until this point the drawable has no level, so its span draws nothing.
                        // The image is added at its own pixel size, not scaled to the screen as
                        // fillSubPodImage does.
                        imgDrawable.addLevel(1, 1, new BitmapDrawable(_act.getResources(), imgBitmap));
                        imgDrawable.setBounds(0, 0, imgBitmap.getWidth(), imgBitmap.getHeight());
                        imgDrawable.setLevel(1);
                        // Setting the same text again makes the view lay out its spans anew, so
                        // the new bounds are used.
                        htmlLayout.setText(htmlLayout.getText());
                    }
                });
                imgLoader.run();
                return imgDrawable;
            }
        }, null));
        ((GridLayout)sessionLayout.findViewById(R.id.session)).addView(htmlLayout);

        _main_point.addView(sessionLayout, 0);
        sessionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both bars and puts the top bar's progress back to 0.
     */
    public void hideProgressBar ()
    {
        _progressbar.setVisibility(View.GONE);
        _progressbar.setProgress(0);
        _progressbarbottom.setVisibility(View.GONE);
    }

    /**
     * Shows the parent of the first R.id.session view the activity finds; it does nothing when
     * there is none or it has no parent.
     */
    public void showSession ()
    {
        View sessionLayout = _act.findViewById(R.id.session);
        if (sessionLayout != null &&
            sessionLayout.getParent() != null) {
            ((ViewGroup) sessionLayout.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress is reset to 0 each time the bar is shown, so counting starts again.
     */
    public void showProgressBar ()
    {
        _progressbar.setVisibility(View.VISIBLE);
        _progressbar.setProgress(0);
        _progressbarbottom.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the bottom bar and leaves the top one as it is.
     */
    public void showProgressBarBottom ()
    {
        _progressbarbottom.setVisibility(View.VISIBLE);
    }

    /**
     * Offers the choicer's alternatives as a single-choice list. Picking one replaces the solve
     * input with its pprint and presses solve again, while the negative button presses solve with
     * the input unchanged.
     */
    public void showChoices (KrApiChoicer choicer)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_exampleTheme);

        final JSONArray choices = choicer.getChoices();
        final String[] prettyChoices = new String[choices.length()];
        for (int i = 0; i < choices.length(); i++) {
            String prettyChoice;
            String pprintChoice;
            try {
                prettyChoice = choices.getJSONObject(i).getString("pretty");
                pprintChoice = choices.getJSONObject(i).getString("pprint");
            } catch (JSONException e) {
                prettyChoices[i] = "";
                continue;
            }
            // Long pretty labels are swapped for pprint: with a limit of 30, a 42-character pretty
            // shows its pprint instead. An entry missing either key shows an empty label but stays
            // selectable.
            prettyChoices[i] = prettyChoice.length() > _choices_pretty_lim ? pprintChoice : prettyChoice;
        }

        builder.setTitle(R.string.choicer_title)
               .setSingleChoiceItems(prettyChoices, -1, new DialogInterface.OnClickListener()
               {
                   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                   public void onClick(DialogInterface d, int id)
                   {
                       String solveChoice = null;
                       try {
                           solveChoice = choices.getJSONObject(id).getString("pprint");
                       } catch (JSONException ignored) {}
                       // Without a pprint the input is left as it was, but the dialog still closes
                       // and solve is still pressed.
                       if (solveChoice != null) {
                           _solveInput.setText(solveChoice);
                           $.with(_act).toast(_act.getString(R.string.info_choicer), Toast.LENGTH_SHORT);
                       }
                       d.cancel();
                       _solveButton.callOnClick();
                   }
               });
        builder.setNegativeButton(R.string.enter_my_expression, new DialogInterface.OnClickListener()
        {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                _solveButton.callOnClick();
                $.with(_act).toast(_act.getString(R.string.info_choicer_back), Toast.LENGTH_SHORT);
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Lists the examples for a pod and hands the picked one to the listener. Each entry is either
     * an object holding one example keyed by field, or an array of such objects. Objects go to the
     * single-string callback once for each field that has a pprint; arrays go to the array
     * callback once for each configured field.
     */
    public void showExamples (final String pod_name, final JSONArray examples)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_exampleTheme);

        String[] exampleChoices = new String[examples.length()];
        for (int i = 0; i < examples.length(); i++) {
            String pretty;
            try {
                // Entries are first labelled as objects. When that fails the entry is read as an
                // array, and an entry that neither form can read gets an empty label.
                pretty = getPrettyExample(examples, i);
            } catch (JSONException e2) {
                try {
                    pretty = getPrettyExampleByLst(examples, i);
                } catch (JSONException e) {
                    exampleChoices[i] = "";
                    continue;
                }
            }
            if (pretty != null) {
                exampleChoices[i] = pretty;
            }
        }

        builder.setTitle(R.string.action_examples)
               .setSingleChoiceItems(exampleChoices, -1, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface d, int id)
                   {
                       JSONObject exampleData = null;
                       JSONArray exampleSystemData = null;
                       try {
                           // The picked entry is read in the same order as the labels: object
                           // first, then array.
                           exampleData = examples.getJSONObject(id);
                       } catch (JSONException e2) {
                           try {
                               exampleSystemData = examples.getJSONArray(id);
                           } catch (JSONException ignored) {}
                       }
                       // When neither form can be read, a try-again toast is shown and the dialog
                       // stays open, because cancel is only reached on success.
                       if (exampleData == null && exampleSystemData == null) {
                           $.with(_act).toast(_act.getString(R.string.err_try_again), Toast.LENGTH_SHORT);
                       } else {
                           if (exampleData != null) {
                               for (String field : _fields) {
                                   JSONObject fieldData = null;
                                   try {
                                       fieldData = exampleData.getJSONObject(field);
                                   } catch (JSONException ignored) {}
                                   if (fieldData != null) {
                                       String pprint = null;
                                       try {
                                           pprint = fieldData.getString("pprint");
                                       } catch (JSONException ignored) {
                                       }
                                       if (pprint != null) {
                                           _rendering_listener.onChoiceExample(pod_name, field, pprint);
                                       }
                                   }
                               }
                           }
                           if (exampleSystemData != null) {
                               for (String field : _fields) {
                                   // There is one slot per array element, left null where that
                                   // element lacks the field or its pprint, so the slots line up
                                   // with the elements. The listener is called for each field even
                                   // if every slot is null.
                                   String[] pprintLst = new String[exampleSystemData.length()];
                                   for (int i = 0; i < exampleSystemData.length(); i++) {
                                       JSONObject exData = null;
                                       try {
                                           exData = (JSONObject) exampleSystemData.get(i);
                                       } catch (JSONException ignored) {}
                                       if (exData != null) {
                                           JSONObject fldData = null;
                                           try {
                                               fldData = exData.getJSONObject(field);
                                           } catch (JSONException ignored) {}
                                           if (fldData != null) {
                                               try {
                                                   pprintLst[i] = fldData.getString("pprint");
                                               } catch (JSONException ignored) {}
                                           }
                                       }
                                   }
                                   _rendering_listener.onChoiceExample(pod_name, field, pprintLst);
                               }
                           }
                           d.cancel();
                       }
                   }
               });
        // Both buttons do nothing beyond the dismissal that AlertDialog applies to any button
        // press.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Sets the top bar's maximum to the configured pod count, so progress is counted in pods, and
     * passes the same count to the listener, which must already be set.
     */
    public void setCountOnProgressBar ()
    {
        Log.d("KrApiChecker", "countPods=" + Integer.toString(_pods_count));
        _progressbar.setMax(_pods_count);
        _rendering_listener.onCountProgressBar(_pods_count);
    }

    public void setRenderingListener (KrApiRenderingListener listener)
    {
        _rendering_listener = listener;
    }

    /**
     * Reads examples[i][_example_field].pretty. A missing key or a wrong type throws
     * JSONException, which showExamples uses to try the array form.
     */
    private String getPrettyExample (JSONArray examples, int i) throws JSONException
    {
        return examples.
                getJSONObject(i).
                getJSONObject(_example_field).
                getString("pretty");
    }

    /**
     * Joins the pretty text of each object in the array with blank lines and strips trailing
     * whitespace: entries x+y=1 and x-y=3 give x+y=1, two newlines, then x-y=3. An empty array
     * gives an empty label, and any element that fails throws, so the whole label falls back to
     * empty.
     */
    private String getPrettyExampleByLst (JSONArray examples, int i) throws JSONException
    {
        String pretty = "";
        JSONArray exampleData = examples.getJSONArray(i);
        for (int j = 0; j < exampleData.length(); j++) {
            pretty += getPrettyExample(exampleData, j) + "\n\n";
        }
        return pretty.replaceAll("\\s+$", "");
    }

}
