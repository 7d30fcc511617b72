package com.pn.sdk.fragment;

/**
 * The page that signs in with a provider's openid (android_provider.html).
 */
public class PnRequestLoginFragment extends PnWebviewFragment {
}
