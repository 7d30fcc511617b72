/*
 * Keeps at most one cached BaseFragment per class name and adds each one to the parent container
 * through the FragmentManager. Both preload and show go through creatFragment. It reuses the
 * cached instance, or creates a new one when none is cached or the cached one is visible, and that
 * new instance then takes the cache slot. A "replace" flag in the bundle first hides every cached
 * fragment. The removal methods and onDestroy remove fragments with state-loss commits and drop
 * them from the cache, and finishActivity also finishes the host activity.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * @desc Manages Fragment instances, one cached instance per Fragment class
 */

public class SingleFragmentManager {

    private final String TAG = "PnSDK SingleFragmentManager ";
    /**
     * The key is Class.getName() of the fragment, so fragments of one class share a single slot.
     */
    private HashMap<String, BaseFragment> mCache;//缓存Fragment实例对象
    private FragmentManager mManager;
    /**
     * Its id is the container id for added fragments, and the host Activity is found from it in
     * finishActivity.
     */
    private ViewGroup mParent;

    public SingleFragmentManager(ViewGroup parent, FragmentManager fm) {
        // parent must be non-null, because toString() is called on it here.
        PnLog.d(TAG, "frameLayout parent: " + parent.toString());
        this.mParent = parent;
        this.mManager = fm;
        mCache = new HashMap<>();
    }

    /**
     * Preloading Fragment, preloaded but not yet displayed
     */
    public void preload(Class<? extends BaseFragment> clazz, Bundle bundle) {
        creatFragment(clazz, bundle, false);
    }

    /**
     * Display the Fragment
     */
    public void show(Class<? extends BaseFragment> clazz, Bundle bundle) {
        PnLog.d(TAG, "---------显示Fragment---------" + clazz);
        creatFragment(clazz, bundle, true);
    }

    /**
     * Destroy the Fragment
     * 清空Fragment Cache
     */
    public void onDestroy() {
        Iterator<BaseFragment> iterator = mCache.values().iterator();
        while (iterator.hasNext()) {
            BaseFragment f = iterator.next();
            if (f != null) {
                // Each removal is its own transaction, and commitAllowingStateLoss lets it run
                // even after the activity state is saved.
                mManager.beginTransaction().remove(f).commitAllowingStateLoss();
                iterator.remove();
            }
        }
    }

    /**
     * 移除一个memoryCache中的Fragment
     */
    public void removeFragment(BaseFragment f) {
        PnLog.d(TAG, "---------移除Fragment---------" + f);
        if (f == null) {
            return;
        }

        // f is removed from the FragmentManager whenever any instance of its class is cached. The
        // cache entry is dropped only when it is f itself, so a newer instance of the same class
        // keeps its slot.
        BaseFragment fragment = mCache.get(f.getClass().getName());
        if (mManager != null && fragment != null) {
            mManager.beginTransaction().remove(f).commitAllowingStateLoss();
            if (fragment == f) {
                mCache.remove(f.getClass().getName());
            }
        }
    }

    /**
     * key must be a class name, matching how creatFragment fills the cache.
     */
    public void removeFragment(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        PnLog.d(TAG, "---移除Fragment---" + key);

        BaseFragment fragment = mCache.get(key);
        if (mManager != null && fragment != null) {

            mManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            mCache.remove(key);
        }
    }

    /**
     * 获取当前memoryCache中的Fragment数量
     */
    public int getFragmentNum() {
        if (mCache == null) return 0;
        return mCache.size();
    }

    /**
     * 打印存在的Fragment
     */
    public void ouputFragments() {

        if (mManager != null) {

            List<Fragment> fragments = mManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {

                PnLog.d(TAG, "存在的Fragment" + fragments.get(i).getClass().getName());
            }
        }

    }

    /***
     * Destroys all Fragment instances
     * Destroy the current Activity
     */
    public void finishActivity() {
        // The fragments are cleared first, and then the activity found from the parent view is
        // finished.
        onDestroy();
        if (mParent == null) return;

        Activity activity = PnUtils.getActivityFromView(mParent);
        if (activity != null) {
            PnLog.d(TAG, "finishActivity: " + activity.getLocalClassName());
            activity.finish();
        }
    }

    /***
     * @param isShow 是否展示
     */
    private void creatFragment(Class<? extends BaseFragment> clazz, Bundle bundle, boolean isShow) {
        //创建一个Fragment对象，并将其保存到mCache里
        //创建Fragment对象时，查找mCache，查找到了取出之前保存在那个Fragment对象
        //根据是否存在Fragment决定是否需要创建，或者直接显示

        BaseFragment fragment;//先从缓存中获取

        fragment = mCache.get(clazz.getName());
        // Every cached fragment is hidden, including one that is about to be reused. Those hide
        // transactions are committed before the show below, so a reused fragment shown with isShow
        // ends up visible.
        if (bundle != null && bundle.getBoolean("replace")) {
            //隐藏已有的fragment
            Collection<BaseFragment> fs = mCache.values();
            for (BaseFragment f : fs) {
                mManager.beginTransaction().hide(f).commitAllowingStateLoss();
            }
        }

        // A visible cached instance is not reused. For example, calling show twice for one class
        // while the first instance is visible adds a second instance, and the cache keeps only the
        // second.
        if (fragment != null && fragment.isVisible()) {//存在并且显示中，重新创建实例
            fragment = null;
        }
        FragmentTransaction ft;
        if (fragment == null) {//不存在,创建实例，并将其put到mCache

            try {
                // clazz needs a public no-argument constructor.
                fragment = clazz.newInstance();
                fragment.setArguments(bundle);
                mCache.put(clazz.getName(), fragment);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            ft = mManager.beginTransaction().add(mParent.getId(), fragment);
            // The back-stack entry is named after the class, so going back pops this add.
            ft.addToBackStack(clazz.getName());

            if (!isShow) {

                ft.hide(fragment);
            } else {
                ft.show(fragment);
            }
            ft.commitAllowingStateLoss();
        } else {

            // An added fragment keeps its old arguments, and the new bundle is ignored.
            if (!fragment.isAdded()) {

                fragment.setArguments(bundle);
            }

            ft = mManager.beginTransaction();
            // With preload, show and then hide run in one transaction, and the last one wins, so a
            // reused fragment ends up hidden.
            ft.show(fragment);


            if (!isShow) {

                ft.hide(fragment);
            } else {
                ft.show(fragment);
            }
            ft.commitAllowingStateLoss();
        }

        // The commits are scheduled rather than run at once, so this back reference is normally in
        // place before the fragment's view callbacks run.
        fragment.setSingleFragmentManager(this);
    }

}
