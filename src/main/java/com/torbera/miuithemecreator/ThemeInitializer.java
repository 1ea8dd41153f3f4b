/*
 * Prepares the app's working state, reporting progress through the given handler. It runs a
 * signature check, starts the expansion download when files are missing and throws when the
 * expansion zip cannot be opened. It then resets the data folder on external storage so only its
 * projects folder survives, and clears the temp and cache folders. Finally it compares the APK
 * signature with a fixed value and reads MIUI version values from system properties.
 * ThemeStorage.initialized is set to true only after all of these steps have run; an exception
 * thrown earlier skips it.
 */
package com.torbera.miuithemecreator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ThemeInitializer {
    /**
     * c is cast to MainActivity when the expansion files are missing, so callers must pass that
     * activity as c.
     */
    static void initialize(Context c, FragmentActivity activity, Handler handler) throws Exception {

        IntegrityChecker.verifySignature(c);

        boolean mExpansionFilesDelivered = MainActivity.hasExpansionFiles(c);

        // The download is only started here; the code does not wait for it before opening the
        // expansion zip below.
        if (!mExpansionFilesDelivered)
            ((MainActivity)c).startExpansionDownload();

        ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(c, com.torbera.miuithemecreator.Expansion.ExpansionApplication.mainVersion, com.torbera.miuithemecreator.Expansion.ExpansionApplication.patchVersion);

        if (expansionFile == null) {
            throw new Exception("Can't get resources.");
        }

        // Message what 0 carries the status text as obj for the caller's handler.
        handler.sendMessage(handler.obtainMessage(0, c.getString(R.string.load_initializing_data)));

        ThemeStorage.dataDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".MIThemeCreator");
        // clearDirectory runs here only when the folder is absent, so an existing data folder is
        // not wiped by this step.
        if (!ThemeStorage.dataDir.exists())
            FileUtils.clearDirectory(ThemeStorage.dataDir);

        ThemeStorage.projectsDir = new File(ThemeStorage.dataDir, "projects");
        if (!ThemeStorage.projectsDir.exists())
            FileUtils.clearDirectory(ThemeStorage.projectsDir);

        // Everything in the data folder except projects is deleted, so leftovers from earlier
        // runs, temp included, are gone before temp is cleared below.
        for (File file : ThemeStorage.dataDir.listFiles()) {
            if (!file.getAbsolutePath().equalsIgnoreCase(ThemeStorage.projectsDir.getAbsolutePath()))
                FileUtils.deleteRecursively(file);
        }

        ThemeStorage.tempDir = new File(ThemeStorage.dataDir, "temp");

        FileUtils.clearDirectory(ThemeStorage.tempDir);
        FileUtils.clearDirectory(ThemeStorage.getCacheDirectory(c));

        // Terminate when the APK is not signed with the expected certificate
        try {
            // Compares the lower-cased first signing certificate with a fixed string; a mismatch
            // or missing package info ends the process at once.
            String sign = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase();
            if (!sign.equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                android.os.Process.killProcess(android.os.Process.myPid());
        } catch (PackageManager.NameNotFoundException e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Read the MIUI version code from the system properties
        try {
            BufferedReader reader = null;
            // getprop prints the property value with errors merged in, and only the first line is
            // read. A line that is not an integer sets uiVersion to -1, and an empty or missing
            // line leaves it unchanged.
            Process p = new ProcessBuilder("/system/bin/getprop", "ro.miui.ui.version.code").redirectErrorStream(true).start();

            try {
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = reader.readLine();
                if (line != null && !line.isEmpty()) {
                    try {
                        ThemeStorage.uiVersion = Integer.parseInt(line);
                    } catch (Exception ex) {
                        ThemeStorage.uiVersion = -1;
                    }

                }
            } catch (Exception ignored) {
            } finally {
                if (p != null) {
                    try {
                        p.destroy();
                        if (reader != null)
                            reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Derive the version from the incremental build string (e.g. "V9.5...")
        if (ThemeStorage.miuiVersion == -1) {
            BufferedReader reader = null;
            Process p = null;
            try {
                p = new ProcessBuilder("/system/bin/getprop", "ro.build.version.incremental").redirectErrorStream(true).start();
                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String incremental = reader.readLine();

                if (incremental != null && !incremental.isEmpty()) {
                    try {
                        int dot = incremental.indexOf(".");
                        float vnum = Float.parseFloat(incremental.substring(dot - 1, dot + 2));
                        if (vnum < 1 && vnum > 0)
                            vnum = Float.parseFloat(incremental.substring(dot - 2, dot + 2));
                        // Only values strictly between 7 and 11 are used: 9.5 or above maps to
                        // 9.5, and the rest to 9.4. Values outside that range leave miuiVersion
                        // unchanged.
                        if (vnum > 7 && vnum < 11) {
                            if (vnum >= 9.5)
                                ThemeStorage.miuiVersion = 9.5f;
                            else
                                ThemeStorage.miuiVersion = 9.4f;
                        }
                    } catch (Exception ignored) {
                        ThemeStorage.miuiVersion = -1;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (p != null) {
                    try {
                        p.destroy();
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }


        // Reached only when no step above threw.
        ThemeStorage.initialized = true;
    }
}
