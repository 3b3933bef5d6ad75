package self.milara.examapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import self.milara.krapi.KrApiConf;
import self.milara.krapi.KrApiExamples;
import self.milara.krapi.KrApiRendering;
import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.Function;

import java.util.HashMap;
import java.util.Map;

public class ExamappActivity extends AppCompatActivity {

    // loads examples
    public KrApiExamples krApiExamples;
    static boolean show_ads; // true or false show ads
    // rule of the screen shown, shared with the fragments
    public KrApiConf krApiConf;
    /**
     * Used only on SDK 20 and below; see onStart and onResume.
     */
    private EasyRatingDialog easyRatingDialog; //show rating dialog
    // rendering that display pods, examples and choices
    public KrApiRendering krApiRendering;

    /**
     * Static and shared by every fragment. Each fragment sets its own layout on it, and the back
     * button checks it first.
     */
    public static CalculatorKeyboard calculatorKeyboard; //calculator keyboard
    private DrawerLayout mDrawerLayout; //left side drawer
    private ActionBarDrawerToggle mDrawerToggle;//left side drawer
    private ListView mDrawerList;//left side drawer option list
    private String[] mServiceTitles;//left side drawer option list title

    private InterstitialAd interstitial; //google interstitial ads
    public Tracker mTracker; //track google analytics
    // session html and field text per base pod, kept while the activity lives
    private final Map<String, String> fullHtmlCache = new HashMap<String, String>();
    private final Map<String, String> fieldCache = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        easyRatingDialog = new EasyRatingDialog(this);
        setContentView(R.layout.activity_main);


        show_ads = getResources().getBoolean(R.bool.show_ads);

        // start google analytics
        ExamappApplication application = (ExamappApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("MainActivity");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());

        // get original services sort numbers
        int[] servicesSort = getResources().getIntArray(R.array.services_sort);
        // get service titles
        mServiceTitles = getResources().getStringArray(R.array.services_array);

        // sort service titles by service numbers
        String[] sortedServiceTitles = new String[mServiceTitles.length];
        // services_sort must be at least as long as services_array, and each entry must be a valid
        // title index. With sort {4, 0, …}, title 4 is shown first and title 0 second.
        for (int serviceNum = 0; serviceNum < mServiceTitles.length; serviceNum++) {
            int sortNum = servicesSort[serviceNum];
            sortedServiceTitles[serviceNum] = mServiceTitles[sortNum];
        }

        // start drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {}; //ActionBarDrawerToggle
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);


        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, sortedServiceTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Calculator Keyboard
        krApiConf = new KrApiConf(this); //***default rule
        krApiConf.setDefaultRule();
        // getIdentifier returns 0 when no layout named "<short name>_keyboard" exists. The initial
        // layout therefore depends on the default rule's short name.
        int keyboardLayoutId = getResources().getIdentifier(krApiConf.getShortName() + "_keyboard",
                "layout", getPackageName());
        // Calculator Keyboard
        calculatorKeyboard = new CalculatorKeyboard(this, R.id.keyboardview, keyboardLayoutId);

        // Start krApiExamples
        krApiExamples = new KrApiExamples(this, getString(R.string.krapi_base_pod));

        // select the first sorted fragment at the beginning
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putBoolean("hideKeyboard", false); //is keyboard closed
        FragmentManager fragmentManager = getFragmentManager();
        // The first sorted entry must map to a case in selectFragment. Otherwise the fragment is
        // null and setArguments fails.
        Fragment fragment = selectFragment(servicesSort[0]);
        fragment.setArguments(fragmentBundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
        // Highlight the selected service in the navigation drawer
        mDrawerList.setItemChecked(0, true); // first fragment selected

        // start Interstitial ads, ads displayed at the end of session
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.ads_interstitial));
        requestInterstitial();
        // Each interstitial can be shown once, so a new one is requested as soon as the current
        // one closes.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
               //load ads after closed
               requestInterstitial();
            }
        });

        final String long_err_try_again = getString(R.string.long_err_try_again);
        //common ajax error
        $.ajaxError(new Function() {
            @Override
            public void invoke($ droidQuery, Object... params) {
                $.with(ExamappActivity.this).toast(long_err_try_again, Toast.LENGTH_SHORT);
                if (krApiRendering != null) krApiRendering.hideProgressBar();
            }
        });

    }

    public void requestInterstitial() {
        AdRequest adRequestForInterstitial = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.ads_device_id))
                .build();
        interstitial.loadAd(adRequestForInterstitial);
    }
    public void displayInterstitial() {
        // If no ad has finished loading yet, nothing is shown and the session end passes without
        // an interstitial.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A drawer position is a sorted position. It is mapped back through services_sort to a
            // fragment number.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); //unlock drawer layout
            selectItem(position);//select a fragment and replace with content view
        }
    }

    /** displays the fragment for the selected drawer position */
    private void selectItem(int position) {
        //get the position of the fragment in the list before sorted
        int fragmentNumber = getResources().getIntArray(R.array.services_sort)[position];

        // select new fragment
        Fragment fragment = selectFragment(fragmentNumber);

        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            //replace content fragment
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }

        // Highlight the selected service in the navigation drawer
        mDrawerList.setItemChecked(position, true);
        // mServiceTitles is in the unsorted order, so it is indexed by fragment number, not by
        // drawer position.
        setTitle(mServiceTitles[fragmentNumber]);
        // close drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private Fragment selectFragment(int fragmentNumber) {
        Fragment fragment = null;

        // Only numbers 0 to 6 produce a fragment. Any other number gives null, and then the
        // content is left unchanged.
        switch (fragmentNumber) {
            case 0:
                fragment = new LimitFragment();
                break;
            case 1:
                fragment = new IntegralFragment();
                break;
            case 2:
                fragment = new DerivativeFragment();
                break;
            case 3:
                fragment = new DifferentialEquationFragment();
                break;
            case 4:
                fragment = new EquationFragment();
                break;
            case 5:
                fragment = new SystemOfEquationsFragment();
                break;
            case 6:
                fragment = new ComplexFragment();
                break;
        }

        return fragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rating dialog runs only on SDK 20 and below. On newer devices it is never started or
        // shown.
        if (Build.VERSION.SDK_INT <= 20) { //show rating dialog
            easyRatingDialog.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= 20) { //show rating dialog
            easyRatingDialog.showIfNeeded();
        }
    }

    @Override
    public void onBackPressed() {
        //back button hides the krAPI keyboard first
        if (calculatorKeyboard.isCalculatorKeyboardVisible())
            calculatorKeyboard.hideCalculatorKeyboard();
        else this.finish();//finish the app
    }

    /*********TOP MENU***********/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle other action bar items
        int id = item.getItemId();

        if (id == R.id.action_examples) {
            krApiExamples.run();
            // Examples can be requested before any fragment exists; the progress bar is shown only
            // when a renderer exists.
            if (krApiRendering != null)  krApiRendering.showProgressBarBottom();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /** shows the icon of the rule with this short name in the action bar **/
    public void setLauncherIcon(String shortName) {
        getSupportActionBar().setIcon(getResources().getIdentifier("ic_" + shortName + "_button",
                "mipmap", getPackageName()));
    }

    public String getFullHtmlCache(String basePod) {
        return fullHtmlCache.get(basePod);
    }

    public void setFullHtmlCache(String basePod, String html) {
        fullHtmlCache.put(basePod, html);
    }

    public void clearFullHtmlCache(String basePod) {
        fullHtmlCache.remove(basePod);
    }

    public String getFieldCache(String basePod) {
        return fieldCache.get(basePod);
    }

    public void setFieldCache(String basePod, String text) {
        fieldCache.put(basePod, text);
    }

    /** a blurred result is unlocked by the no ads app **/
    public void removeBlurredClickedBase() {
        noAdsClicked(null);
    }

    /**** go to no ads app ****/
    public void noAdsClicked(View button) {
        // The ad-free app is identified by appending "noads" to this package name, so "a.b"
        // becomes "a.bnoads".
        String thisAppName = getApplication().getPackageName(); //get package name
        // go to no ads app package
        goToApp(thisAppName + "noads");
    }

    /** go to app by package name **/
    public void goToApp(String packageName) {
        //get launch intent
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(packageName);
        //check if app is installed
        if (intent == null) { //if not go to google play to download
            // A null launch intent means the package is not installed, so its store page is opened
            // instead.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // start in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }
}
