package com.pn.sdk.thirdHelper;

public interface IFeedListener {
    /**
     * @param state whether the post was shared
     * @param error why not, "" when shared or cancelled
     */
    void onFeedResult(boolean state, String error);
}
