/*
 * Fills each award row from cursor columns: the wine description, the award, the competition and
 * an email button. newView keeps the row's child views in an AwardHolder stored as the row tag,
 * and bindView reads them back. For the email button, bindView looks up the brand name for the
 * row's brandId with a separate offline query and reads the last successful user name from shared
 * preferences.
 */
package com.evrovio.gallogateway.phone.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovio.common.SharedPreferencesHelper;
import com.evrovio.common.data.DatabaseQuery;
import com.evrovio.common.data.OfflineDatabase;
import com.evrovio.gallogateway.GalloGateway;
import com.evrovio.gallogateway.data.helpers.OnGenericEmailButtonClickListener;
import com.evrovio.gallogateway.phone.R;

public class AwardsCursorAdapter extends SimpleCursorAdapter {
	
	private static int layout = R.layout.award_list_item;

	/**
	 * A CursorAdapter used to populate a ListView for Awards.
	 * <p>
	 * 
	 * @param context
	 *            the context of this adapter
	 */
	public AwardsCursorAdapter(Context context) {
		// Starts with no cursor and no column mapping, because bindView sets each view itself.
		super(context, layout, null, new String[0], new int[0], 0);
	}
	
    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(layout, parent, false);

		AwardHolder holder = new AwardHolder();
		holder.itemText = (TextView) view.findViewById(R.id.item);
		holder.awardText = (TextView) view.findViewById(R.id.award);
		holder.competitionText = (TextView) view.findViewById(R.id.competition);
		holder.awardsEmailButton = (ImageView) view.findViewById(R.id.awardsEmailButton);
		view.setTag(holder);
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String vintage = cursor.getString(cursor
				.getColumnIndex("vintage"));
		String varietal = cursor.getString(cursor
				.getColumnIndex("varietal"));
		String award = cursor.getString(cursor
				.getColumnIndex("award"));
		String competition = cursor.getString(cursor
				.getColumnIndex( "competition" ) );
        String vineyardDescription = cursor.getString( cursor.getColumnIndex( "vineyardDescription" ) );
        String appellationDesc = cursor.getString( cursor.getColumnIndex( "appellationDesc" ) );
        String brandId = cursor.getString(cursor.getColumnIndex("brandId"));
        
        
        // Vintage, varietal and appellation get a trailing comma and space when non-empty, but
        // vineyard does not. The regex then trims a trailing separator left when vineyard is
        // empty; for example, vintage V and varietal W with empty appellation and vineyard give
        // "V, W".
        if( vintage.length() > 0 )
        {
            vintage += ", ";
        }
        if( varietal.length() > 0 )
        {
            varietal += ", ";
        }
        if( appellationDesc.length() > 0 )
        {
            appellationDesc += ", ";
        }

        
        // This is the item being rated
        String description = vintage + varietal + appellationDesc + vineyardDescription;
        description = description.replaceAll( ", $", "" );

        final AwardHolder holder = (AwardHolder)view.getTag();		
        holder.itemText.setText( description );
        holder.awardText.setText( award );
        holder.competitionText.setText( competition );
		
        
        // brandId is escaped and quoted by sqlEscapeString before it goes into the SQL text.
        String query = "SELECT distinct " + 
                "Brand" + "." + "brandName" + " " + 
                "FROM " + "Brand" + " " +              
                " WHERE " + "Brand.brandId" + " =" + DatabaseUtils.sqlEscapeString(brandId);

        DatabaseQuery dq = new DatabaseQuery("GalloWebServices", query);

        // This lookup runs for every bound row; the first column of the first row is taken as the
        // brand name.
        Cursor bcursor = OfflineDatabase.getCursorFromQuery(dq, mContext);
        bcursor.moveToFirst();
        String brandName = bcursor.getString(0);
        bcursor.close();		
        
        // The cast requires the application object to be a GalloGateway.
        final GalloGateway app = (GalloGateway)context.getApplicationContext();
        final SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(app);
        final String cachedUserName = helper.getString("LAST_SUCCESSFUL_USERNAME", "");

        // The subject joins the brand name, award and competition with spaces, and the body puts
        // them in blocks separated by blank lines. The description goes as the last argument. Here
        // the brand name is the first argument, where the accolade adapter passes brandId.
        holder.awardsEmailButton.setOnClickListener(new OnGenericEmailButtonClickListener(brandName, cachedUserName, "Award For " + brandName + " " + award + " " + competition, brandName + "\n\n" + award + "\n\n" + competition, description));
	}
	
	/**
	 * Child views of one row, kept as the row's tag.
	 */
	private class AwardHolder
	{
		public TextView itemText;
		public TextView awardText;
		public TextView competitionText;
		public ImageView awardsEmailButton;
	}

}
