/*
 * Runs the app's single screen: it restores the theme workspace from preferences, asks for storage
 * permission, checks for expansion files and swaps fragments in one container, while placing AdMob
 * and Unity banner, interstitial and video ads around that content. Control starts in onCreate,
 * goes through the permission result into initContent, and from there to setupBannerAd and either
 * the expansion download or LoadingFragment. The paused flag and the pendingActions queue are
 * shared by every fragment change: while paused, changes are queued, and onResumeFragments replays
 * them in order. ThemeStorage.loaded is the ads-disabled flag, and it decides whether any ad is
 * loaded or shown.
 */
package com.torbera.miuithemecreator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.torbera.SevenZip.SevenZip;
import com.torbera.miuithemecreator.Expansion.ExpansionApplication;
import com.torbera.miuithemecreator.Expansion.MyDownloaderService;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The activity registers itself as both the Unity ads listener and the Unity banner listener, so
 * all Unity callbacks arrive in the overrides below.
 */
public class MainActivity extends FragmentActivity implements IUnityAdsListener, IUnityBannerListener {


    public Context appContext;
    /**
     * Static so that other classes can start a purchase through it; onCreate sets it, and
     * onActivityResult passes results to its billingHelper.
     */
    public static ProFeatures proFeatures;
    /**
     * Built in setupInterstitialAd; when it closes, its listener opens EditFragment on the back
     * stack.
     */
    public InterstitialAd interstitialAd;
    /**
     * The container that showFragment hides for LoadingFragment and shows for every other
     * fragment.
     */
    LinearLayout fragmentLayout = null;
    FragmentActivity activity;
    Button proButton;
    IUnityAdsListener adsListener;
    /**
     * Time in milliseconds of the last back press at the root; it starts at 0, so the first press
     * can never exit.
     */
    private long lastBackPressTime;
    /**
     * Set by onUnityBannerLoaded and cleared by onUnityBannerUnloaded; null tells
     * toggleUnityBanner to load a banner instead of destroying one.
     */
    private View unityBannerView;

    /**
     * Shown as soon as it loads, from its own listener in setupFullscreenAd.
     */
    private InterstitialAd fullscreenAd;

    //Admob ads
    private AdRequest buildAdRequest() {
        // All three AdMob loads in this class (banner, interstitial, fullscreen) use this plain
        // request with no extras.
        return new AdRequest.Builder()
                .build();
    }

    /**
     * Passed to UnityAds.initialize in both onCreate and onResume.
     */
    private String gameId = "";

    /**
     * The three placement ids are used by showVideoAd, by onUnityAdsReady and toggleUnityBanner,
     * and by showRewardedVideoAd.
     */
    private String videoPlacement = "video";
    private String bannerPlacement = "banner";
    private String rewardedPlacement = "rewardedVideo";

    /**
     * Fragment transactions committed after the state is saved throw, so showFragment,
     * showHomeFragment and the permission result queue their work here while paused;
     * onResumeFragments runs it in FIFO order.
     */
    private Queue<Runnable> pendingActions = new LinkedList<>();

    /**
     * True from onPause until onResumeFragments; read by every method that changes fragments.
     */
    private boolean paused = false;

    /**
     * Static, and cleared in onDestroy; onUnityBannerLoaded reads its visibility to decide where
     * the Unity banner goes.
     */
    static AdView bannerAdView;
    /**
     * Builds the AdMob banner in code, pins it to the bottom of mainLayout and anchors mainFrame
     * above it, then wires the Get Pro button. It runs from initContent and, on recreation,
     * directly from onCreate.
     */
    private void setupBannerAd(){
        RelativeLayout.LayoutParams adViewParams;
        RelativeLayout mainLayout = findViewById(R.id.mainLayout);
        FrameLayout mainFrame = findViewById(R.id.mainFrame);


        // The interstitial is set up here too, so it exists whenever the banner does.
        setupInterstitialAd();

        adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerAdView = new AdView(this);
        // The id must be set before the ABOVE rule below refers to R.id.adViewId.
        bannerAdView.setId(R.id.adViewId);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setBackgroundColor(Color.TRANSPARENT);
        bannerAdView.setAdUnitId("" + "");
        bannerAdView.setLayoutParams(adViewParams);
        mainLayout.addView(bannerAdView);
        // Compares the app's first signing certificate, lowercased, with a fixed expected string;
        // a mismatch or a missing own package ends the process at once.
        try {
            PackageInfo myPackageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if(""
                    .toLowerCase()
                    .equals(myPackageInfo.signatures[0].toCharsString().toLowerCase()) == false){
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // The cast needs mainFrame's parent to be a RelativeLayout; putting the frame above the
        // banner keeps content from being covered.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainFrame.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, R.id.adViewId);
        mainFrame.setLayoutParams(params);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Thread errorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR){
                            final boolean online = IntegrityChecker.isOnline();
                            final boolean adblock = IntegrityChecker.isAdmobHostBlocked();
                            // If the device is online and the AdMob host is not blocked, nothing
                            // more happens and the app keeps running without the ad.
                            if(!(online) || adblock)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder alerDialog = new AlertDialog.Builder(MainActivity.this);
                                        // online=true can only reach here with adblock=true, so it
                                        // shows adblock_error; online=false shows internet_error
                                        // even when a block is also detected.
                                        alerDialog.setMessage(online ? R.string.adblock_error : R.string.internet_error)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dialog cannot be cancelled, so this button,
                                                // which exits the whole process, is the only way out
                                                // of it.
                                                System.exit(0);
                                            }
                                        });
                                        AlertDialog dialog = alerDialog.create();
                                        dialog.show();
                                    }
                                });
                        }
                    }
                });
                errorThread.start();
            }
        });
        proButton = findViewById(R.id.btn_get_pro);
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.get_pro)
                        .setMessage(R.string.pro_msg)
                        .setCancelable(true)
                        .setNegativeButton(R.string.keep_ads, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(dialog != null)
                                    dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The purchase result returns through onActivityResult, where the
                                // billing helper handles it first.
                                proFeatures.launchPurchaseFlow();
                                if(dialog != null)
                                    dialog.dismiss();
                            }
                        })
                       ;
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // With ads disabled, the button is hidden, no banner request is made and the banner view
        // is set to GONE; otherwise the button shows and the banner loads.
        proButton.setVisibility(ThemeStorage.loaded ? View.GONE : View.VISIBLE);
        if(ThemeStorage.loaded == false){
            bannerAdView.loadAd(buildAdRequest());
        }

        if(ThemeStorage.loaded){
            if(bannerAdView != null)
                bannerAdView.setVisibility(View.GONE);
        }

    }

    /**
     * Creates the AdMob interstitial; closing it leads to the editor, and a network failure goes
     * through the same online and block checks as the banner.
     */
    void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("" + "");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Added to the back stack, so Back returns to the fragment that was showing before
                // the ad.
                showFragment(new EditFragment(), true);
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Thread errorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR){
                            final boolean online = IntegrityChecker.isOnline();
                            final boolean adblock = IntegrityChecker.isAdmobHostBlocked();
                            if(!(online )|| adblock)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder alerDialog = new AlertDialog.Builder(MainActivity.this);
                                    alerDialog.setMessage(online ? R.string.adblock_error : R.string.internet_error)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    System.exit(0);
                                                }
                                            });
                                    AlertDialog dialog = alerDialog.create();
                                    dialog.show();
                                }
                            });
                        }
                    }
                });
                errorThread.start();
            }

        });
        // Loaded only when ads are not disabled; nothing in this method shows it.
        if(ThemeStorage.loaded == false)
            interstitialAd.loadAd(buildAdRequest());
    }

//Fragments
    void showHomeFragment(){
        if(paused){
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    showHomeFragment();
                }
            });
        }
        else{
            // popBackStack only enqueues a pop, so the count stays the same during the loop; with
            // three entries, three pops are queued.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                getSupportFragmentManager().popBackStack();
            }
            showFragment(new MainMenuFragment(), false);
        }
    }

    @Override
    public void finish() {
        FileUtils.deleteRecursively(ThemeStorage.getCacheDirectory(appContext));
        FileUtils.deleteRecursively(ThemeStorage.tempDir);
        super.finish();
    }

    void setToolbarTitle(String title) {
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(title);
    }


    /**
     * Starts the expansion file download service if it is needed. The PendingIntent reopens this
     * activity with the launching intent's action and categories, and DownloaderFragment is shown
     * when a download is started. initContent repeats the same steps inline.
     */
    public void startExpansionDownload(){
        try {
            final Intent intent = getIntent();
            final Intent notifierIntent = new Intent(this, getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifierIntent.setAction(intent.getAction());
            if (intent.getCategories() != null) {
                for (String category : intent.getCategories()) {
                    notifierIntent.addCategory(category);
                }
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls update one
            // PendingIntent instead of creating more.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent, MyDownloaderService.class);

            // Any result other than NO_DOWNLOAD_REQUIRED means the service has work to do, so the
            // progress fragment replaces the content.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                showFragment(new DownloaderFragment(), false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(DownloadsDB.LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
    }

    //Unity Ads
    public void toggleUnityBanner(){
        if(unityBannerView == null){
            UnityBanners.setBannerPosition(BannerPosition.BOTTOM_CENTER);
            UnityBanners.loadBanner(activity, bannerPlacement);
        }
        else{
            UnityBanners.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the result first; when it reports the request as handled, the
        // superclass never sees it.
        if(proFeatures != null && proFeatures.billingHelper.handleActivityResult(requestCode, resultCode, data)){
            return;
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().getBackStackEntryCount() != 0)
        super.onBackPressed();
        else {
            long time = System.currentTimeMillis();
            if(lastBackPressTime + 2000 > time){
                MainActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }else{
                lastBackPressTime = time;
                Toast.makeText(getBaseContext(),R.string.tap_again_to_exit, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getApplicationContext();
        activity = this;
        adsListener = this;
        // The banner listener is set before Unity Ads initializes, so early banner callbacks are
        // not missed.
        UnityBanners.setBannerListener(this);
        UnityAds.initialize(this, gameId, adsListener, false);
        MobileAds.initialize(this, "");

        proFeatures = new ProFeatures(this);

        // Preferences must be initialized on the private file before the reads below;
        // onSaveInstanceState writes the same keys.
        Prefs.init(this.getApplicationContext(),"miui_theme_creator", Context.MODE_PRIVATE);
        // The stored paths and project are read back only when this flag was saved as true.
        ThemeStorage.initialized = Prefs.getBoolean2("AppData.initilized", false);
        ThemeStorage.loaded = Prefs.getBoolean2("AppData.isAdsDisabled", false);
        ThemeStorage.miuiVersion = Prefs.getFloat2("", -1.0f);
        if(ThemeStorage.initialized){
            try {
                // Any exception while reading these values wipes all preferences, but keeps the
                // ads-disabled flag and reloads miuiVersion; fields assigned before the exception
                // keep their values.
                ThemeStorage.fileManager = (Project) Prefs.getGson("AppData.selectedProject", "", Project.class);

            ThemeStorage.dataDir  = (File) Prefs.getGson("AppData.mainDir", "", File.class);
            ThemeStorage.projectsDir = (File) Prefs.getGson("AppData.projectsDir", "", File.class);
            ThemeStorage.projectDataDir = (File) Prefs.getGson("AppData.selectedProjectDataDir", "", File.class);
            ThemeStorage.projectPreviewDir = (File) Prefs.getGson("AppData.selectedProjectPreviewDir", "", File.class);
            ThemeStorage.projectWallpaperDir = (File) Prefs.getGson("AppData.selectedProjectWallpaperDir", "", File.class);
            ThemeStorage.tempDir = (File) Prefs.getGson("AppData.tempDir", "", File.class);

                // Defaults to 6 when no uiVersion was stored.
                ThemeStorage.uiVersion = Prefs.getInt2("AppData.uiVersion", 6);
                ThemeStorage.currentTheme = Prefs.getString2("AppData.outPutFileName", "");
                ThemeStorage.themeDir = (File) Prefs.getGson("AppData.outPutFolderPath", "", File.class);
            }catch(Exception e){
                Prefs.clear2();
                Prefs.putBoolean("AppData.isAdsDisabled", ThemeStorage.loaded);
                ThemeStorage.miuiVersion = Prefs.getFloat2("", -1.0f);
            }
            // The native 7-Zip library loads for any initialized workspace, even if the restore
            // above failed.
            SevenZip.loadNativeLibrary();
        }
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        try {
            PackageInfo myPackageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if(""
                    .toLowerCase()
                    .equals(myPackageInfo.signatures[0].toCharsString().toLowerCase()) == false){
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        fragmentLayout = findViewById(R.id.fragmentView);


        // Recreated (e.g. rotated): the fragments come back by themselves, the banner and the
        // Get Pro button are set up again.
        if (savedInstanceState != null) {
            setupBannerAd();
            return;
        }


        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        }

        IntegrityChecker.verifySignature(this);

        // If either storage permission is missing, the app asks for it and
        // onRequestPermissionsResult (request code 0) continues; if both are granted, content
        // starts at once.
        if (ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ||
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system advises a rationale for both
            // permissions; Cancel exits the process, and OK makes the same request as the direct
            // path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alerDialog = new AlertDialog.Builder(this);
                alerDialog.setMessage(R.string.permissions_details)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
                AlertDialog dialog = alerDialog.create();
                dialog.show();

            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
        else initContent();
    }

    @Override
    protected void onDestroy() {
        // A configuration change (a rotation) recreates the activity at once; its work stays.
        if (!isChangingConfigurations()) {
            FileUtils.deleteRecursively(ThemeStorage.getCacheDirectory(appContext));
            FileUtils.deleteRecursively(ThemeStorage.tempDir);
        }
        // The static banner would otherwise hold this activity and its views.
        bannerAdView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so any fragment change from this point on is queued.
        paused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] is read; with the READ-then-WRITE order used by both requests, that
        // is READ_EXTERNAL_STORAGE. A denial ends the process.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // The result can arrive before onResumeFragments, while paused is still true, so
            // initContent, which commits fragments, is queued instead.
            if(paused) {
                pendingActions.add(new Runnable() {
                    @Override
                    public void run() {
                        initContent();
                    }
                });
            }
            else{
                initContent();
            }
        }
        else
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unity Ads is initialized on every resume; any existing Unity banner is destroyed and,
        // unless ads are disabled, a new one is requested.
        UnityAds.initialize(activity, gameId, adsListener, false);

        if(unityBannerView != null)
            UnityBanners.destroy();
        if(ThemeStorage.loaded == false)
            UnityBanners.loadBanner(activity, bannerPlacement);

    }

    @Override
    protected void onResumeFragments() {
        // paused is cleared before the queue drains, so each replayed action commits right away
        // instead of queueing itself again, and the loop ends.
        super.onResumeFragments();
        paused = false;

        while (!pendingActions.isEmpty()){
            Runnable action = pendingActions.poll();
            action.run();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Prefs.init(this.getApplicationContext(),"miui_theme_creator", Context.MODE_PRIVATE);
        Prefs.putBoolean("AppData.isAdsDisabled", ThemeStorage.loaded);
        Prefs.putGson("AppData.selectedProject", ThemeStorage.fileManager);

        Prefs.putGson("AppData.mainDir", ThemeStorage.dataDir);
        Prefs.putGson("AppData.projectsDir", ThemeStorage.projectsDir);
        Prefs.putGson("AppData.selectedProjectDataDir", ThemeStorage.projectDataDir);
        Prefs.putGson("AppData.selectedProjectPreviewDir", ThemeStorage.projectPreviewDir);
        Prefs.putGson("AppData.selectedProjectWallpaperDir", ThemeStorage.projectWallpaperDir);
        Prefs.putGson("AppData.tempDir", ThemeStorage.tempDir);
        Prefs.putInt("AppData.uiVersion", ThemeStorage.uiVersion);
        // Saving this flag as true makes onCreate read the paths and project back on the next
        // start.
        Prefs.putBoolean("AppData.initilized", ThemeStorage.initialized);
        Prefs.putString("AppData.outPutFileName", ThemeStorage.currentTheme);
        Prefs.putGson("AppData.outPutFolderPath", ThemeStorage.themeDir);
        Prefs.putFloat("", ThemeStorage.miuiVersion);
    }




    @Override
    public void onUnityAdsReady(final String placementId) {
        if(placementId.equalsIgnoreCase(bannerPlacement)){
            // new Handler() binds to the calling thread's Looper, so the polling runs on that
            // thread.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!UnityAds.isInitialized()) {
                        handler.postDelayed(this, 1000);
                    } else {
                        if(ThemeStorage.loaded == false)
                        toggleUnityBanner();
                        if(ThemeStorage.loaded && unityBannerView != null){
                            unityBannerView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {

    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {

    }

    @Override
    public void onUnityBannerLoaded(String placementId, View view) {
        unityBannerView = view;

        // The Unity banner takes the bottom slot and becomes mainFrame's anchor only when the
        // AdMob banner exists and is hidden; otherwise it is added without these params, and
        // mainFrame stays above the AdMob banner.
        if(bannerAdView != null && bannerAdView.getVisibility() == View.GONE){

            FrameLayout mainFrame = findViewById(R.id.mainFrame);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainFrame.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.adUnityViewId);
            mainFrame.setLayoutParams(params);
            view.setId(R.id.adUnityViewId);
            view.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            view.setLayoutParams(adViewParams);
        }
        if(unityBannerView.getParent() != null)
        ((ViewGroup)unityBannerView.getParent()).removeView(unityBannerView);
        ((ViewGroup)findViewById(R.id.mainLayout)).addView(unityBannerView);
    }

    @Override
    public void onUnityBannerUnloaded(String placementId) {
        // Clearing the reference makes the next toggleUnityBanner load a new banner instead of
        // calling destroy.
        unityBannerView = null;
    }

    @Override
    public void onUnityBannerShow(String placementId) {

    }

    @Override
    public void onUnityBannerClick(String placementId) {

    }

    @Override
    public void onUnityBannerHide(String placementId) {

    }

    @Override
    public void onUnityBannerError(String message) {

    }





    /**
     * True when the main expansion file for ExpansionApplication.mainVersion exists with exactly
     * ExpansionApplication.mainFileSize bytes; initContent uses it to choose between the download
     * and LoadingFragment.
     */
    public static boolean hasExpansionFiles(Context ctx) {
        String fileNameMain = Helpers.getExpansionAPKFileName(ctx, true, ExpansionApplication.mainVersion);
        return Helpers.doesFileExist(ctx, fileNameMain, ExpansionApplication.mainFileSize, true);
    }

    /**
     * Polls every 1000 ms on the calling thread's looper and shows the video once its placement is
     * ready; until then it keeps polling with no limit.
     */
    public void showVideoAd(){

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!UnityAds.isReady(videoPlacement)) {
                    handler.postDelayed(this, 1000);
                } else {
                    UnityAds.show(activity, videoPlacement);
                }
            }
        });
    }


    /**
     * Same polling as showVideoAd, but for the rewarded placement; setupFullscreenAd calls it.
     */
    public void showRewardedVideoAd() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!UnityAds.isReady(rewardedPlacement)) {
                    handler.postDelayed(this, 1000);
                } else {
                    UnityAds.show(activity, rewardedPlacement);
                }
            }
        });
    }

    /**
     * Creates an AdMob interstitial that shows itself as soon as it loads, and starts waiting for
     * the rewarded Unity video. With ads disabled, neither happens.
     */
    void setupFullscreenAd(){
        fullscreenAd = new InterstitialAd(this);
        fullscreenAd.setAdUnitId("" + "");
        fullscreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Showing from onAdLoaded means no separate check is needed to see whether the ad
                // is ready.
                fullscreenAd.show();
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Thread errorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR){
                            final boolean online = IntegrityChecker.isOnline();
                            final boolean adblock = IntegrityChecker.isAdmobHostBlocked();
                            if(!(online) ||adblock)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder alerDialog = new AlertDialog.Builder(MainActivity.this);
                                        alerDialog.setMessage(online ? R.string.adblock_error : R.string.internet_error)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        System.exit(0);
                                                    }
                                                });
                                        AlertDialog dialog = alerDialog.create();
                                        dialog.show();
                                    }
                                });
                        }
                    }
                });
                errorThread.start();
            }
        });
        if(ThemeStorage.loaded == false){
            fullscreenAd.loadAd(buildAdRequest());
            showRewardedVideoAd();
        }
    }

    /**
     * Runs after storage access is granted. It sets up the banner, checks the signature, and then
     * either starts the expansion download or shows LoadingFragment.
     */
    public void initContent() {
        setupBannerAd();

        try {
            PackageInfo myPackageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if(""
                    .toLowerCase()
                    .equals(myPackageInfo.signatures[0].toCharsString().toLowerCase()) == false){
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        //check if expansion files are available before going any further
        if (!hasExpansionFiles(appContext)) {
            try {
                final Intent intent = getIntent();
                final Intent notifierIntent = new Intent(this, getClass());
                notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifierIntent.setAction(intent.getAction());
                if (intent.getCategories() != null) {
                    for (String category : intent.getCategories()) {
                        notifierIntent.addCategory(category);
                    }
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, MyDownloaderService.class);

                // If the files are missing but the service reports that no download is needed, no
                // fragment is shown here.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    showFragment(new DownloaderFragment(), false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(DownloadsDB.LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else {
            // LoadingFragment is the one fragment for which showFragment hides fragmentLayout.
            showFragment(new LoadingFragment(), false);
    }
    }

    /**
     * Replaces the content of fragmentContainer, using fragment.toString() as its tag, and adds an
     * unnamed back stack entry when addToBack is true. While paused, the call is queued. Any
     * exception from the transaction is caught and nothing else is done.
     */
    void showFragment(final Fragment fragment, final boolean addToBack){
        if(paused){
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    showFragment(fragment, addToBack);
                }
            });
        }else
        try{
            if (addToBack)
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragmentContainer, fragment, fragment.toString()).commit();
            else
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment, fragment.toString()).commit();
            // runOnUiThread runs the visibility change at once when called on the UI thread, and
            // posts it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // LoadingFragment gives GONE and any other fragment gives VISIBLE, so the
                    // layout follows whichever fragment was requested last.
                    if(!(fragment instanceof LoadingFragment))
                        fragmentLayout.setVisibility(View.VISIBLE);
                        else
                        fragmentLayout.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e){

        }
    }

}
