/*
 * Supplies the chapter screen's two tabs: position 0 builds a GeneralChapterFragment and any other
 * position a ScenesFragment, with titles read through the ChapterActivity. getCount fixes the
 * pages at two, so only positions 0 and 1 are asked for.
 */
package com.drarato.writeowl.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drarato.writeowl.R;
import com.drarato.writeowl.ui.ChapterActivity;
import com.drarato.writeowl.ui.fragments.GeneralChapterFragment;
import com.drarato.writeowl.ui.fragments.ScenesFragment;

/**
 * The two tabs of a chapter: its general details and its scenes.
 */
public class ChapterPagerAdapter extends FragmentPagerAdapter {
	private ChapterActivity activity;

	public ChapterPagerAdapter(FragmentManager fm, ChapterActivity activity) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new GeneralChapterFragment() : new ScenesFragment();
	}

	@Override
	public int getCount() {
		// Must match the two cases in getItem and getPageTitle.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(position == 0 ? R.string.tab_general : R.string.tab_scenes);
	}
}
