package com.pn.sdk.fragment;

/**
 * The user centre or bug report page (navigate.html).
 */
public class PnNavigateFragment extends PnWebviewFragment {
}
