/*
 * Supplies the six tabs of a project screen to a ViewPager in this position order: general
 * settings, brainstorm, chapters, characters, locations and items. getItem creates each fragment
 * on first request and keeps it in a field, so later calls for the same position return that same
 * instance. getPageTitle returns the matching uppercased label. getCount must stay equal to the
 * number of switch cases in both methods.
 */
package com.drarato.writeowl.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drarato.writeowl.ui.fragments.BrainstormFragment;
import com.drarato.writeowl.ui.fragments.ChaptersFragment;
import com.drarato.writeowl.ui.fragments.CharactersFragment;
import com.drarato.writeowl.ui.fragments.GeneralSettingFragment;
import com.drarato.writeowl.ui.fragments.ItemsFragment;
import com.drarato.writeowl.ui.fragments.LocationsFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter{
	private GeneralSettingFragment generalSettingFragment;
	private BrainstormFragment brainstormFragment;
	private ChaptersFragment chaptersFragment;
	private CharactersFragment charactersFragment;
	private LocationsFragment locationsFragment;
	private ItemsFragment itemsFragment;

	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside 0 to 5 return null. The pager asks only for positions below getCount.
		switch(position){
		case 0: 
			if(generalSettingFragment == null){
				generalSettingFragment = new GeneralSettingFragment();
			}
			return generalSettingFragment;

		case 1: 
			if(brainstormFragment == null){
				brainstormFragment = new BrainstormFragment();
			}
			return brainstormFragment;
		case 2: 
			if(chaptersFragment == null){
				chaptersFragment = new ChaptersFragment();
			}
			return chaptersFragment;
		case 3: 
			if(charactersFragment == null){
				charactersFragment = new CharactersFragment();
			}
			return charactersFragment;
		case 4: 
			if(locationsFragment == null){
				locationsFragment = new LocationsFragment();
			}
			return locationsFragment;
		case 5: 
			if(itemsFragment == null){
				itemsFragment = new ItemsFragment();
			}
			return itemsFragment;
		default: return null;
		}
	}

	@Override
	public int getCount() {
		// Show 6 total pages.
		return 6;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Starts as null, so an unknown position yields a null title.
		String title = null;
		switch (position) {
		case 0:
			title = "General".toUpperCase();
			break;
		case 1:
			title = "Brainstorm".toUpperCase();
			break;
		case 2:
			title = "Chapters".toUpperCase();
			break;
		case 3:
			title = "Characters".toUpperCase();
			break;
		case 4: 
			title = "Locations".toUpperCase();
			break;
		case 5:
			title = "Items".toUpperCase();
			break;
		}
		return title;
	}

}
