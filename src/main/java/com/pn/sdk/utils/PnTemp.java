package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * The temporary cache of this run: PnApplication.tempCache, which the pages fill through the
 * bridge's "save" and Api.isSigned reads.
 */
public class PnTemp {

    public static void remove(String key) {
        PnApplication.tempCache.remove(key);
    }
}
