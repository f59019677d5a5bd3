/*
 * Supplies one fragment per wallpaper to a JazzyViewPager. Page count and page content come from
 * the online list when it has entries, and from the drawable id array otherwise. Each page object
 * the base adapter returns is also handed to the pager with its position.
 */
package com.tordarel.walllpaperapp.JazzyViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.tordarel.walllpaperapp.Model.ModelOnline;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private JazzyViewPager pager;
    int[] arr;
    ArrayList<ModelOnline> arrayList;

    public ViewPagerAdapter(FragmentManager fm,JazzyViewPager jazzyViewPager, int[] arr, ArrayList<ModelOnline> arrayList) {
        super(fm);
        this.pager = jazzyViewPager;
        this.arr=arr;
        this.arrayList=arrayList;
    }

	@Override
	public Fragment getItem(int position) {
		Log.i("Adapter", position+"");
        return ViewPagerFragment.getInstance(position,arr,arrayList);
	}

	@Override
	public int getCount() {
		// An empty online list selects the array: 0 URLs and 12 ids give 12 pages. With any URLs
		// the array length is ignored, which matches the choice in ViewPagerFragment.getInstance.
		if(arrayList.size()<=0)
		return arr.length;
		else return arrayList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object obj = super.instantiateItem(container, position);
		pager.setObjectForPosition(obj, position);
		return obj;
	}

	
}
