/*
 * Drives MainActivity under Robolectric from start to the project list, the project dialogs and
 * the section grid, checking both the screen and the files on external storage. The helpers
 * newProject, answer, row and listed click the UI as a user would and read the result back from
 * MainMenuFragment's static projectsList. Dialogs are found as the latest one Robolectric's
 * shadows recorded, so a helper must run right after the click that opens its dialog. Work posted
 * to the main looper only runs once the test idles it or waits with AppHost.waitUntil.
 */
package com.torbera.miuithemecreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

/** The start path: MainActivity to the project list and the section grid (J1, J3-J6, J32-J34). */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /** J1: start empties temp and everything but the projects, and lists only folders holding settings.xml. */
    @Test
    public void startEmptiesTempAndListsSavedProjects() throws Exception {
        // The app's data folder on external storage; the files below are laid out before start so
        // that start's cleanup has something to remove.
        File data = new File(Environment.getExternalStorageDirectory(), ".MIThemeCreator");
        File stale = new File(data, "temp/old/left.png");
        File stray = new File(data, "stray.txt");
        File saved = new File(data, "projects/Saved");
        File noSettings = new File(data, "projects/NoSettings");
        // NoSettings gets a folder but no settings.xml, so it must stay on disk yet be left off
        // the list.
        stale.getParentFile().mkdirs();
        noSettings.mkdirs();
        saved.mkdirs();
        Files.write(stale.toPath(), new byte[]{1});
        Files.write(stray.toPath(), new byte[]{1});
        // The date written here is what row 0 must show in text_date.
        Files.write(new File(saved, "settings.xml").toPath(), "<theme><date>1.1.2020</date></theme>".getBytes());

        MainActivity activity = AppHost.startToProjectList().get();

        assertEquals("Select a theme", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        // list() returning an empty array, rather than null, proves that temp itself survives
        // start and only its contents go.
        assertEquals(0, new File(data, "temp").list().length);
        assertFalse(stray.exists());
        assertTrue(noSettings.exists());
        // listed reads names from the adapter, so this checks what the list shows, not what is on
        // disk.
        assertEquals(Set.of("Saved"), listed());
        assertEquals("1.1.2020", ((TextView) row(0).findViewById(R.id.text_date)).getText().toString());
    }

    /** J3: first run shows the MIUI version chooser; Done stores 8..3 for v10..v5. */
    @Test
    public void versionChooserStoresChosenVersion() throws Exception {
        // The chooser opens by itself on first run; the returned controller is not needed here.
        AppHost.startToProjectList();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        Spinner spinner = chooser.findViewById(R.id.ui_version_spinner);
        assertEquals(6, spinner.getCount());
        // Spinner position i maps to stored[i]: position 0 (v10) gives 8, position 5 (v5) gives 3.
        int[] stored = {8, 7, 6, 5, 4, 3};
        // The same dialog is clicked on every pass, even after the first Done has dismissed it,
        // and each click must still update uiVersion.
        for (int i = stored.length - 1; i >= 0; i--) {
            spinner.setSelection(i);
            chooser.findViewById(R.id.doneButton).performClick();
            // The item's text is the assertion message, so a failure names the version that broke.
            assertEquals(spinner.getItemAtPosition(i).toString(), stored[i], ThemeStorage.uiVersion);
        }
        assertFalse(chooser.isShowing());
    }

    /** J4: FAB, name, Done writes the project's files and lists it. */
    @Test
    public void newProjectIsWrittenAndListed() throws Exception {
        MainActivity activity = AppHost.startToProjectList().get();
        Dialog dialog = newProject(activity, "Alpha");

        // projectsDir is set during start, so it is read only after startToProjectList.
        File root = new File(ThemeStorage.projectsDir, "Alpha");
        assertTrue(new File(root, "settings.xml").isFile());
        assertTrue(new File(root, "data/description.xml").isFile());
        assertFalse(dialog.isShowing());
        assertEquals(Set.of("Alpha"), listed());
        // create_theme_text is the empty-list hint; it hides once one project exists.
        assertEquals(View.GONE, activity.findViewById(R.id.create_theme_text).getVisibility());
    }

    /** J4 rules: an empty name or a name that clashes, ignoring case, only toasts and keeps the dialog. */
    @Test
    public void newProjectNeedsNameNotYetTaken() throws Exception {
        MainActivity activity = AppHost.startToProjectList().get();
        newProject(activity, "Alpha");
        newProject(activity, "Beta");

        // With an empty name the same dialog stays open, so the next attempt reuses it instead of
        // opening a new one.
        Dialog dialog = newProject(activity, "");
        assertEquals("Please enter a theme name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.themeName)).setText("bETA");
        dialog.findViewById(R.id.doneButton).performClick();
        assertEquals("A theme with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Disk and adapter must both still hold just the two projects: no folder is made for a
        // refused name.
        assertEquals(Set.of("Alpha", "Beta"), Set.of(ThemeStorage.projectsDir.list()));
        assertEquals(Set.of("Alpha", "Beta"), listed());
    }

    /** J5: row delete asks; No keeps the project, Yes removes its folder and refreshes the list. */
    @Test
    public void deleteProjectAsksFirst() throws Exception {
        MainActivity activity = AppHost.startToProjectList().get();
        newProject(activity, "Alpha");
        File root = new File(ThemeStorage.projectsDir, "Alpha");

        // row(0) builds a fresh row each time, so the button belongs to the adapter's current
        // data.
        row(0).findViewById(R.id.btnDelete).performClick();
        // answer idles the main looper, so keeping or deleting has finished before the checks run.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(root.exists());
        assertEquals(Set.of("Alpha"), listed());

        row(0).findViewById(R.id.btnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(root.exists());
        assertEquals(Set.of(), listed());
        // With the list empty again the hint shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.create_theme_text).getVisibility());
    }

    /** J6: tapping a row (no interstitial loaded) opens the section grid, laid out on screen, with the project prepared. */
    @Test
    public void openProjectShowsSectionGrid() throws Exception {
        MainActivity activity = AppHost.startToProjectList().get();
        newProject(activity, "Alpha");
        // The row is not attached to the ListView, so this click only works because the row's own
        // click listener opens the project.
        row(0).performClick();
        // Switching to the grid is posted, so the test waits for it instead of checking at once.
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);

        GridView grid = activity.findViewById(R.id.grid);
        assertEquals(10, grid.getAdapter().getCount());
        assertTrue("the grid gets room on screen", grid.getHeight() > 0 && grid.getChildCount() > 0);
        assertEquals("Select what to edit", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        File root = new File(ThemeStorage.projectsDir, "Alpha");
        // Folders that opening a project must create under its root.
        for (String dir : new String[]{"data/wallpaper", "data/preview", "systemui/framework-miui-res/res",
                "framework-res", "contacts/res", "miui_home"}) {
            assertTrue(dir, new File(root, dir).isDirectory());
        }
        // filters.xml must be a byte-for-byte copy of the same entry in the packed expansion zip
        // AppHost provides.
        try (ZipFile zip = new ZipFile(AppHost.PACKED_EXPANSION)) {
            assertArrayEquals(zip.getInputStream(zip.getEntry("framework-miui-res/filters.xml")).readAllBytes(),
                    Files.readAllBytes(new File(root, "framework-miui-res/filters.xml").toPath()));
        }
        // Opening also sets the shared ThemeStorage state that later screens read.
        assertEquals(root, ThemeStorage.fileManager.getRootDir());
        assertEquals("Alpha", ThemeStorage.currentTheme);
    }

    /** J32: Keep ads only dismisses; Go Pro reaches billing, which answers unpaid: error dialog, ads stay. */
    @Test
    public void getProPurchaseFailsWithoutStore() throws Exception {
        MainActivity activity = AppHost.startToProjectList().get();
        View proButton = activity.findViewById(R.id.btn_get_pro);

        // The offer's negative button is Keep ads and its positive button is Go Pro.
        proButton.performClick();
        AlertDialog offer = answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(offer.isShowing());
        // No further alert appeared after Keep ads: the latest one is still the offer.
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

        proButton.performClick();
        AlertDialog goPro = answer(DialogInterface.BUTTON_POSITIVE);
        // The billing answer comes back through the main looper, so it is idled before the error
        // dialog is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error must be a new dialog, not the Go Pro offer shown again.
        assertNotSame(goPro, error);
        assertTrue(error.isShowing());
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Error purchasing."));
        // loaded stays false, so no purchase is recorded and the Get Pro button stays visible.
        assertFalse(ThemeStorage.loaded);
        assertEquals(View.VISIBLE, proButton.getVisibility());
    }

    /** J33: Back pops the grid; at the list Back twice within 2 s finishes and deletes temp and cache. */
    @Test
    public void backPopsThenDoubleBackExits() throws Exception {
        MainActivity activity = AppHost.startToProjectList().get();
        newProject(activity, "Alpha");
        row(0).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);

        // Back at the grid only pops the fragment; the count of two toasts checked below shows it
        // raised none.
        activity.onBackPressed();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof MainMenuFragment);

        activity.onBackPressed();
        assertEquals("Tap back again to exit", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the app reads the wall clock
        // About 2.1 s have passed, past the 2 s window, so this press counts as a new first press
        // and only toasts again.
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // A file in the cache dir written just before exit, which exit must remove.
        File cached = new File(activity.getCacheDir(), "cached.png");
        Files.write(cached.toPath(), new byte[]{1});
        // Cleared so that wasKilled can only see a kill made by this exit.
        ShadowProcess.clearKilledProcesses();
        // This press comes within 2 s of the last, so it exits.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Exit kills the process as well as finishing the activity.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(ThemeStorage.tempDir.exists());
        assertFalse(cached.exists());
        // Projects survive exit; only temp and cache go.
        assertTrue(new File(ThemeStorage.projectsDir, "Alpha").exists());
    }

    /** J34: onSaveInstanceState keeps the state in Prefs; the next process's onCreate restores it. */
    @Test
    public void stateRestoredByNextStart() throws Exception {
        ActivityController<MainActivity> controller = AppHost.startToProjectList();
        MainActivity activity = controller.get();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((Spinner) chooser.findViewById(R.id.ui_version_spinner)).setSelection(1);
        chooser.findViewById(R.id.doneButton).performClick();
        newProject(activity, "Alpha");
        row(0).performClick();
        AppHost.waitUntil(() -> AppHost.current(activity) instanceof EditFragment);
        File root = new File(ThemeStorage.projectsDir, "Alpha");

        // Saving state is what writes to Prefs; destroy then ends this activity as a process end
        // would.
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        // Static state a new process would not have is wiped, so whatever the next onCreate
        // restores can only come from Prefs.
        AppHost.resetState();
        ThemeStorage.projectDataDir = null;
        // create alone, with no saved Bundle, so onCreate must restore from Prefs.
        Robolectric.buildActivity(MainActivity.class).create();

        assertTrue(ThemeStorage.initialized);
        assertEquals(7, ThemeStorage.uiVersion);
        assertEquals("Alpha", ThemeStorage.currentTheme);
        assertEquals(root, ThemeStorage.fileManager.getRootDir());
        // projectDataDir must be rebuilt as the data folder of the restored project.
        assertEquals(new File(root, "data"), ThemeStorage.projectDataDir);
    }

    /** A rotation recreates the activity: the work in temp stays and Get Pro still offers the upgrade. */
    @Test
    public void rotationKeepsWorkAndGetPro() throws Exception {
        ActivityController<MainActivity> controller = AppHost.startToProjectList();
        // Stands for unsaved work in temp; start empties temp, so the recreate must not repeat
        // that cleanup.
        File work = new File(ThemeStorage.tempDir, "crop.png");
        Files.write(work.toPath(), new byte[]{1});

        // recreate destroys and rebuilds the activity with its saved state, as a rotation does.
        MainActivity rotated = controller.recreate().get();
        AppHost.waitUntil(() -> AppHost.current(rotated) instanceof MainMenuFragment);
        assertTrue(work.exists());
        rotated.findViewById(R.id.btn_get_pro).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer != null && offer.isShowing());
        // The title must be the get_pro string, proving the button still opens the upgrade offer.
        assertEquals(rotated.getString(R.string.get_pro), shadowOf(offer).getTitle().toString());
    }

    /** FAB, name, Done: returns the new-project dialog. */
    private static Dialog newProject(MainActivity activity, String name) {
        // getLatestDialog finds the new-project dialog only because nothing else opens a dialog
        // between the FAB click and this line.
        activity.findViewById(R.id.fabAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.themeName)).setText(name);
        dialog.findViewById(R.id.doneButton).performClick();
        return dialog;
    }

    /** Presses a button of the latest alert dialog and returns that dialog. */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs what the button click posted, such as the dismissal and any follow-up
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The row the project list shows at position. */
    private static View row(int position) {
        // projectsList is a static field of MainMenuFragment, not looked up in the activity's view
        // tree.
        ListView list = MainMenuFragment.projectsList;
        // A null convertView makes the adapter build a new row on every call; it is not the row
        // shown on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static Set<String> listed() {
        MainMenuFragment.ProjectAdapter adapter = (MainMenuFragment.ProjectAdapter) MainMenuFragment.projectsList.getAdapter();
        // A TreeSet makes the result independent of adapter order, and compares equal to Set.of
        // with the same names.
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getProject(i).getName());
        return names;
    }
}
