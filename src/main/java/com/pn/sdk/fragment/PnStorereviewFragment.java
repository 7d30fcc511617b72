package com.pn.sdk.fragment;

/**
 * The store review page (storereview.html).
 */
public class PnStorereviewFragment extends PnWebviewFragment {
}
