/*
 * Supplies a new TutorialPageFragment for each position, passing the module id, the position and
 * the page count as arguments; the page count is fixed when the adapter is constructed.
 */
package com.vallalor.tti.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    private final int moduleId;
    private final int pageCount;

    public TutorialPagerAdapter(FragmentManager fm, int moduleId, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
        this.moduleId = moduleId;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        bundle.putInt("moduleId", moduleId);
        bundle.putInt("position", position);
        // "lastPosition" holds the page count, not the last index: with 7 pages it is 7 while the
        // final position is 6.
        bundle.putInt("lastPosition", getCount());

        fragment = new TutorialPageFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

}
