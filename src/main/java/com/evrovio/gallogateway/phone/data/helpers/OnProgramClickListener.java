/*
 * Opens a ProgramContentFragment for one fixed program when a view is clicked, after logging a Tap
 * event for the program and its brand.
 */
package com.evrovio.gallogateway.phone.data.helpers;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.belrovel.gallogateway.SiteCatalyst.SiteCatalyst;
import com.evrovio.gallogateway.phone.LoggedInActivity;
import com.evrovio.gallogateway.phone.ProgramContentFragment;

public class OnProgramClickListener implements OnClickListener{
	String programId;
	String programName;
	String brandId;
	String brandName;
	
	/**
	 * Takes brandName first, unlike the field order, so callers must pass the arguments in this
	 * order.
	 */
	public OnProgramClickListener(String brandName, String programId, String programName, String brandId) {
		super();
		this.programId = programId;
		this.programName = programName;
		this.brandId = brandId;
		this.brandName = brandName;
	}

	@Override
	public void onClick(View view) {
		LoggedInActivity lia = (LoggedInActivity) view.getContext();
		ProgramContentFragment mProgramContentFragment = new ProgramContentFragment();
		// brandName goes only to tracking. The fragment receives the program id, program name and
		// brand id.
		Bundle bundle = new Bundle();
		bundle.putString("programId", programId);
		bundle.putString("programName", programName);
		bundle.putString("brandId", brandId);
		
		SiteCatalyst scEvent=SiteCatalyst.manager();
        scEvent.trackEventForThematicProgram(brandName,bundle.getString("programName"), "Tap");
        
		mProgramContentFragment.setArguments(bundle);
		lia.showFragment(mProgramContentFragment, "programContentFragment", programName, 0, true, false);

	}

}
