/*
 * Handles a tap on a brand row. It reads the brand id and name from the cursor row and reports the
 * selection to the SiteCatalyst manager with the current screen and button. It then opens a
 * BrandDetailFragment that carries both values as arguments. The screen and button come from the
 * shared ScreenDataHolder instance.
 */
package com.evrovio.gallogateway.phone.data.helpers;

import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.gallogateway.ScreenDataHolder;
import com.evrovio.gallogateway.phone.BrandDetailFragment;
import com.evrovio.gallogateway.phone.LoggedInActivity;

public class OnBrandClickListener implements OnItemClickListener {
    ListView listView;
    
    public OnBrandClickListener(ListView listView) {
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        ScreenDataHolder screenDataHolder = null;
         // The item is read from the stored list view, not from parent. The adapter must supply an
         // SQLiteCursor with brandId and brandName columns, or the cast or the column lookup
         // fails.
         SQLiteCursor cursor = (SQLiteCursor)listView.getItemAtPosition(position);
         String brandId = cursor.getString(cursor.getColumnIndex("brandId"));
         String brandName = cursor.getString(cursor.getColumnIndex("brandName"));
         
         screenDataHolder=ScreenDataHolder.getInstance();
         String screenType = screenDataHolder.getScreen();
         String button = null;
         
        // On the Spirits screen no button selection applies, so the literal None is reported in
        // its place.
        if("Spirits Screen".equals(screenType))
        {
        	button="None";
        }
        else
        {
        	button = screenDataHolder.getButtonSelection();
        }
         
         SiteCatalyst sc=SiteCatalyst.manager();
        sc.userDidSelectBrand(brandName, button, screenType, false);
        
        
         // The tapped view must belong to a LoggedInActivity, or this cast throws.
         LoggedInActivity lia = (LoggedInActivity) view.getContext();
         BrandDetailFragment mBrandDetailFragment = new BrandDetailFragment();
         Bundle bundle = new Bundle();
         bundle.putString("brandId", brandId);
         bundle.putString("brandName", brandName);
         mBrandDetailFragment.setArguments(bundle);
         lia.showFragment(mBrandDetailFragment, "brandDetailFragment", brandName, 0, true, false);
        
    }

}
