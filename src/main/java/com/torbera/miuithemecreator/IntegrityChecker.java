/*
 * Holds three static checks: comparing the app's first signing certificate with a fixed expected
 * string and ending the process on mismatch, probing network reachability by name lookups, and
 * scanning the system hosts file for an ad host entry. The two network-related checks
 * short-circuit when ThemeStorage.loaded is set: isOnline then reports true and isAdmobHostBlocked
 * reports false.
 */
package com.torbera.miuithemecreator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

class IntegrityChecker {
    /**
     * Takes the first signature's character form, lowercases it and compares it with the fixed
     * string; a mismatch or a missing package record kills the process at once, so the call only
     * returns when the check passes.
     */
    static void verifySignature(Context context) {
        //verify package signature
        try {
            Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            String sig = sigs[0].toCharsString().toLowerCase();
            if (!sig.equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Returns true when a name lookup succeeds with a non-empty address, trying three hostnames in
     * turn, and false after all lookups have thrown.
     */
    static boolean isOnline() {

        if (ThemeStorage.loaded) {
            return true;
        }

        //try each host up to 5 times; the first successful lookup decides
        int counter = 0;
        // counter grows only when a lookup throws, so each loop makes at most five attempts and
        // exits early on the first success; the three loops allow at most fifteen lookups before
        // false.
        while (counter < 5) {
            try {
                InetAddress ipAddr = InetAddress.getByName("www.google.com");
                return !ipAddr.getHostAddress().equals("");
            } catch (Exception e) {
                counter++;
            }
        }

        //lookup failed, try the next host
        counter = 0;
        while (counter < 5) {
            try {
                InetAddress ipAddr = InetAddress.getByName("google-public-dns-b.google.com");
                return !ipAddr.getHostAddress().equals("");
            } catch (Exception e) {
                counter++;
            }
        }

        //lookup failed, try the next host
        counter = 0;
        while (counter < 5) {
            try {
                InetAddress ipAddr = InetAddress.getByName("google-public-dns-a.google.com");
                return !ipAddr.getHostAddress().equals("");
            } catch (Exception e) {
                counter++;
            }
        }

        return false;
    }

    /**
     * Returns true when some line of the hosts file mentions the ad host name, ignoring case.
     */
    static boolean isAdmobHostBlocked() {
        if (ThemeStorage.loaded) {
            return false;
        }

        //Check Hosts File
        Boolean adsBlocked = false;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader("/etc/hosts");
            bufferedReader = new BufferedReader(fileReader);
            String line;

            // Reads line by line until a line contains the substring or the file ends; afterwards
            // line is non-null only when a match was found, which becomes the result.
            do {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
            } while (!line.toLowerCase().contains("admob"));
            adsBlocked = line != null;

        } catch (Exception e) {
            //nothing
            //adsBlocked remains false
        } finally {
            //Cleanup reader objects
            try {
                // Closing the BufferedReader also closes the FileReader it wraps, so the
                // FileReader is closed directly only when wrapping it never happened.
                if (bufferedReader != null) {
                    bufferedReader.close();
                } else if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {//nothing
            }

        }

        return adsBlocked;
    }
}
