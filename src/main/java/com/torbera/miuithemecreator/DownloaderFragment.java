/*
 * Shows the progress of an expansion-file download run by MyDownloaderService and lets the user
 * pause, resume, open Wi-Fi settings or allow cellular data. A client stub created in onCreateView
 * is connected in onStart and disconnected in onStop. Once the service connects,
 * onServiceConnected builds a service proxy and hands it the stub's messenger, so the service can
 * call back onDownloadProgress and onDownloadStateChanged. State changes decide which panels are
 * visible, whether the bar is indeterminate and the pause button label, and the finished state
 * hands control to LoadingFragment when the expansion files are present.
 */
package com.torbera.miuithemecreator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.torbera.miuithemecreator.Expansion.MyDownloaderService;

public class DownloaderFragment extends Fragment implements IDownloaderClient {
    public Context context;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView progressAsFraction;
    private TextView progressAsPercentage;
    private TextView progressAverageSpeed;
    private TextView progressTimeRemaining;
    private View downloaderDashboard;
    private View approveCellular;
    private Button pauseButton;
    private Button wifiSettingsButton;
    /**
     * Last state shown in statusText; it starts at 0 and changes only through setState.
     */
    private int state;
    /**
     * Whether the download is treated as paused; it drives both the pause button's action and its
     * label, and only setPaused writes it.
     */
    private boolean paused;
    IStub downloaderStub;
    IDownloaderService downloaderService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stub routes service callbacks to this fragment; it must exist before onStart
        // connects it.
        downloaderStub = DownloaderClientMarshaller.CreateStub(this, MyDownloaderService.class);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.downloading_res));
        context = getContext();
        LinearLayout windowedLayout = (LinearLayout) inflater.inflate(R.layout.fragment_downloader, container, false);

        progressBar = (ProgressBar) windowedLayout.findViewById(R.id.progressBar);
        statusText = (TextView) windowedLayout.findViewById(R.id.statusText);
        progressAsFraction = (TextView) windowedLayout.findViewById(R.id.progressAsFraction);
        progressAsPercentage = (TextView) windowedLayout.findViewById(R.id.progressAsPercentage);
        progressAverageSpeed = (TextView) windowedLayout.findViewById(R.id.progressAverageSpeed);
        progressTimeRemaining = (TextView) windowedLayout.findViewById(R.id.progressTimeRemaining);
        downloaderDashboard = windowedLayout.findViewById(R.id.downloaderDashboard);
        approveCellular = windowedLayout.findViewById(R.id.approveCellular);
        pauseButton = (Button) windowedLayout.findViewById(R.id.pauseButton);
        wifiSettingsButton = (Button) windowedLayout.findViewById(R.id.wifiSettingsButton);
        Button resumeOnCell = (Button) windowedLayout.findViewById(R.id.resumeOverCellular);
        pauseButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // downloaderService is assigned only in onServiceConnected; a tap before
                        // that has no service to ask and is ignored.
                        if (downloaderService == null) {
                            return;
                        }
                        if (paused) {
                            downloaderService.requestContinueDownload();
                        } else {
                            downloaderService.requestPauseDownload();
                        }
                        // Flips the flag at once instead of waiting for a state change from the
                        // service, so the label switches on the tap.
                        setPaused(!paused);
                    }
                });
        wifiSettingsButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        resumeOnCell.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Permits cellular download before asking to continue, so the resumed
                        // download may use the mobile network; the prompt is then hidden directly
                        // rather than waiting for a state change to arrive.
                        downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        downloaderService.requestContinueDownload();
                        approveCellular.setVisibility(View.GONE);
                    }
                });
        return windowedLayout;
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onDownloadProgress(DownloadProgressInfo progress) {
        progressAverageSpeed.setText(getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        progressTimeRemaining.setText(
                getString(R.string.time_remaining,
                        Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Scaled down so the byte counts fit the progress bar's int range
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        // Both values are shifted right by 8 bits, dividing them by 256, so their ratio is kept: a
        // 1,073,741,824-byte total gives a max of 4,194,304, and half of it gives a progress of
        // 2,097,152.
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer arithmetic on the full byte counts truncates, so 999 of 1,000 bytes shows as
        // 99%.
        progressAsPercentage.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        progressAsFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);
        // By default the dashboard shows and the cellular prompt hides, unless a case below
        // changes them.
        boolean showDashboard = true;
        boolean showCellularPrompt = false;
        // These locals shadow the fields; the chosen paused value reaches the field through
        // setPaused at the end.
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            case STATE_IDLE:
            // States 2 and 3 are treated like STATE_IDLE: running, with an indeterminate bar.
            case 2:
            case 3:
                paused = false;
                indeterminate = true;
                break;

            case 4:
                paused = false;
                indeterminate = false;
                break;

            case 5:
                // This case returns early, so none of the visibility, bar or pause updates below
                // run. With expansion files present the stub is disconnected and LoadingFragment
                // is shown; otherwise a new DownloaderFragment replaces this one.
                if (MainActivity.hasExpansionFiles(context)) {
                    downloaderStub.disconnect(context);
                    ((MainActivity) getActivity()).showFragment(new LoadingFragment(), true);
                } else {
                    ((MainActivity) getActivity()).showFragment(new DownloaderFragment(), true);
                }
                return;

            case 7:
            case 12:
            case 14:
                paused = true;
                indeterminate = false;
                break;

            case 8:
            case 9:
                // States 8 and 9 hide the dashboard and show only the prompt holding the cellular
                // resume and Wi-Fi settings buttons.
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellularPrompt = true;
                break;

            case STATE_FAILED_UNLICENSED:
            case 16:
            case 18:
            case 19:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                break;

            default:
                // Any state not listed above is shown as paused, with an indeterminate bar and the
                // dashboard visible.
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Each visibility is set only when it differs from the current one.
        if (downloaderDashboard.getVisibility() != newDashboardVisibility) {
            downloaderDashboard.setVisibility(newDashboardVisibility);
        }
        int cellularVisibility = showCellularPrompt ? View.VISIBLE : View.GONE;
        if (approveCellular.getVisibility() != cellularVisibility) {
            approveCellular.setVisibility(cellularVisibility);
        }
        progressBar.setIndeterminate(indeterminate);
        setPaused(paused);
    }

    @Override
    public void onServiceConnected(Messenger m) {
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers the stub's messenger with the service; without it the service has no channel
        // for sending progress and state callbacks to this fragment.
        downloaderService.onClientUpdated(downloaderStub.getMessenger());
    }


    @Override
    public void onStart() {
        // Connecting here and disconnecting in onStop ties the service link to the fragment's
        // started lifetime; the null checks skip both steps when no stub was made.
        if (null != downloaderStub) {
            downloaderStub.connect(context);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (null != downloaderStub) {
            downloaderStub.disconnect(context);
        }
        super.onStop();
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            // The status text is looked up from the state code through Helpers and is skipped when
            // the code repeats.
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        // The label names the action a tap will perform: "Resume" while paused, "Pause" while
        // running.
        String text = paused ? "Resume" : "Pause";
        pauseButton.setText(text);
    }
}
