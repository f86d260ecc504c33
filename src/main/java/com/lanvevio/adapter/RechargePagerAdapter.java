/*
 * Serves the recharge ViewPager's pages from a list of fragments, one fragment per position.
 */
package com.lanvevio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 充值页的 ViewPager 适配器, 每页是列表中的一个 Fragment
 */
public class RechargePagerAdapter extends FragmentPagerAdapter {
	/**
	 * Kept by reference, not copied, so the count follows whatever the caller's list holds;
	 * positions must stay within its size.
	 */
	private List<Fragment> fragments;

	public RechargePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
