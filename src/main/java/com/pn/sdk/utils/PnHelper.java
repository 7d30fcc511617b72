package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

public class PnHelper {

    /**
     * The id of a resource of the app's package, 0 when there is none.
     */
    public static int getIdentifier(String name, String type) {
        return PnApplication.mPnApplication.getResources().getIdentifier(name, type, PnApplication.mPnApplication.getPackageName());
    }
}
