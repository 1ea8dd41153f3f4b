package com.torbera.miuithemecreator;

import com.android.vending.expansion.zipfile.APEZProvider;

public class CustomAPEZProvider extends APEZProvider {
    /**
     * This must match the authority the provider is registered under, or its content URIs won't
     * resolve.
     */
    @Override
    public String getAuthority() {
        return "com.torbera.miuithemecreator.provider";
    }
}
