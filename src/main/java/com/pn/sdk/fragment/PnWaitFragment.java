package com.pn.sdk.fragment;

/**
 * The wait page (wait.html).
 */
public class PnWaitFragment extends PnWebviewFragment {
}
