/*
 * Supplies the five pages of an intro ViewPager; every page is an IntroFragment created with its
 * own zero-based position as the argument.
 */
package com.miveria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.miveria.fragments.IntroFragment;

public class IntroAdapter extends FragmentPagerAdapter {


    // Declare the number of ViewPager pages
    final int PAGE_COUNT = 5;

    public IntroAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Cases 0 to 4 behave identically; any position outside that range returns null.
        switch (position) {
            case 0:
                return IntroFragment.newInstance(position);
            case 1:
                return IntroFragment.newInstance(position);
            case 2:
                return IntroFragment.newInstance(position);
            case 3:
                return IntroFragment.newInstance(position);
            case 4:

                return IntroFragment.newInstance(position);
        }
        return null;
    }
}
