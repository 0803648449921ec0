/*
 * Pager adapter for the smart pad pages, serving fragments by position from a list and tab titles
 * from a string array resource. FragmentPagerAdapter keeps visited fragments in memory, and the
 * page count is the list's size.
 */
package com.draviria.remode.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.draviria.remode.phone.R;

import java.util.ArrayList;

public class SmartPadPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
{
    private final ArrayList<Fragment> fragments;
    private final String[] pageTitles;

    public SmartPadPagerAdapter(FragmentManager fragmentManager,
            ArrayList<Fragment> fragments, Context context)
    {
        super(fragmentManager);

        this.fragments = fragments;
        // Titles are matched to fragments by index, so the array needs at least as many entries as
        // there are fragments, or getPageTitle throws.
        this.pageTitles = context.getResources().getStringArray(
                R.array.smart_pad_names);
    }


    @Override
    public Fragment getItem(int position)
    {
        return this.fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return this.fragments.size();
    }


    // return title of tab for given position
    @Override
    public CharSequence getPageTitle(int position)
    {
        return this.pageTitles[position];
    }
}
