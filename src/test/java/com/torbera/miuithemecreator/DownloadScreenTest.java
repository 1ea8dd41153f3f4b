/*
 * Starts MainActivity with no expansion file and a real MyDownloaderService instance wired in
 * through Robolectric, then checks the download screen against the service's state. The setup
 * binds the service before the activity starts, runs the activity, and hands the service the start
 * request the activity sent. Looper idles between these steps deliver the posted work, so tests
 * see the screen after the service has reported. Each test then clicks the screen's buttons and
 * checks both the labels and what the service recorded.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbera.miuithemecreator.Expansion.MyDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J2: started without the expansion file, the app shows the download screen and talks to the service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    private MyDownloaderService service;
    private MainActivity activity;

    /** Launch without the expansion file; the system then runs the service the app started. */
    @Before
    public void startWithoutExpansion() throws Exception {
        AppHost.install(false);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MyDownloaderService> controller = Robolectric.buildService(MyDownloaderService.class).create();
        service = controller.get();
        // Registering the service's binder for its component makes the activity's bindService
        // connect to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyDownloaderService.class),
                service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The activity must have started the downloader service; that same intent is then
        // delivered to the service's onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyDownloaderService.class.getName(), started.getComponent().getClassName());
        controller.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadScreenShowsRefusedLicence() {
        assertTrue(AppHost.current(activity) instanceof DownloaderFragment);
        assertFalse(ThemeStorage.initialized);
        // The service's state is checked as the raw value 15, alongside the unlicensed-failure
        // status text.
        assertEquals(15, service.getDownloadState());
        assertEquals(activity.getString(R.string.downloader_state_failed_unlicensed),
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
        // In this state the pause button offers Resume.
        assertEquals("Resume", ((Button) activity.findViewById(R.id.pauseButton)).getText().toString());
    }

    /** A new download screen's Pause, tapped before its service connects, is ignored. */
    @Test
    public void pauseBeforeTheServiceConnectsIsIgnored() {
        activity.showFragment(new DownloaderFragment(), false);
        // executePendingTransactions makes the new screen's views available at once, before the
        // looper delivers the service connection.
        activity.getSupportFragmentManager().executePendingTransactions();
        Button pause = activity.findViewById(R.id.pauseButton);
        pause.performClick();
        // A tap before the connection leaves both the label and the service's pause request
        // unchanged.
        assertEquals("Pause", pause.getText().toString());
        assertFalse(service.isPauseRequested());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, the connection and state arrive and the label turns to Resume.
        assertEquals("Resume", pause.getText().toString());
    }

    @Test
    public void downloadButtonsReachService() {
        Button pause = activity.findViewById(R.id.pauseButton);
        // The first tap, on Resume, clears the pause request and the label turns to Pause; the
        // second tap sets it and turns the label back.
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPauseRequested());
        assertEquals("Pause", pause.getText().toString());
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPauseRequested());
        assertEquals("Resume", pause.getText().toString());

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.resumeOverCellular).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming over cellular sets the download flags to 1, clears the pause request and hides
        // the cellular prompt.
        assertEquals(1, service.getDownloadFlags());
        assertFalse(service.isPauseRequested());
        assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
    }
}
