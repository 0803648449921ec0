package com.draviria.remode.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.n;
import android.support.v4.app.r;

import java.util.List;

public class FragmentListAdapter extends r {

    private List<Fragment> fragments;

    public FragmentListAdapter(n fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment a(int i) {
        // Throws if i is outside the list.
        return fragments.get(i);
    }

    @Override
    public int b() {
        // A null list reports zero items rather than throwing.
        return fragments == null ? 0 : fragments.size();
    }

}
