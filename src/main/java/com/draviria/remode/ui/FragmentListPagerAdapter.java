/*
 * Pager adapter that serves fragments by position from a list it keeps by reference, so its size
 * sets the page count; pages are saved and destroyed as FragmentStatePagerAdapter does.
 */
package com.draviria.remode.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class FragmentListPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
    private List<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fragmentManager,
            List<Fragment> fragments)
    {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }
}
