/*
 * Fills each accolade row from cursor columns: the rated wine, the rating, a grantor line with the
 * entry date, the critic's comments and an email button. newView inflates a row and keeps its
 * child views in an AccoladeHolder set as the row's tag, and bindView reads them back through that
 * tag. For the email content, bindView also runs a separate query per row to get the brand name
 * and reads the last successful user name from shared preferences.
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
import com.evrovio.gallogateway.data.helpers.OnAccoladeEmailButtonClickListener;
import com.evrovio.gallogateway.phone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccoladesCursorAdapter extends SimpleCursorAdapter
{
	private static int layout = R.layout.accolade_list_item;

	/**
	 * A CursorAdapter used to populate a ListView for Accolades.
	 * <p>
	 * 
	 * @param context
	 *            the context of this adapter
	 */
	public AccoladesCursorAdapter(Context context)
	{
		// Starts with no cursor and no column mapping, because bindView fills every view itself;
		// flags are 0.
		super(context, layout, null, new String[0], new int[0], 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = LayoutInflater.from(context).inflate(layout, parent, false);

		AccoladeHolder holder = new AccoladeHolder();
		holder.itemText = (TextView) view.findViewById(R.id.item);
		holder.grantorText = (TextView) view.findViewById(R.id.grantor);
		holder.ratingText = (TextView) view.findViewById(R.id.rating);
		holder.commentsText = (TextView) view.findViewById(R.id.comments);
		holder.dash = (TextView) view.findViewById(R.id.dash);
		holder.accoladeEmailButton = (ImageView) view.findViewById(R.id.accoladeEmailButton);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
	    
	    String vintage = cursor.getString( cursor.getColumnIndex( "vintage" ) );
        String varietal = cursor.getString( cursor.getColumnIndex( "varietal" ) );
	    String critic = cursor.getString( cursor.getColumnIndex( "critic" ) );
	    String publication = cursor.getString( cursor.getColumnIndex( "publication" ) );
	    String criticComments = cursor.getString( cursor.getColumnIndex( "criticComments" ) );
	    String rating = cursor.getString( cursor.getColumnIndex( "rating" ) );
        String appellationDesc = cursor.getString(cursor.getColumnIndex("appellationDesc"));
        String vineyardDescription = cursor.getString(cursor.getColumnIndex("vineyardDescription"));
        String tierDescription = cursor.getString(cursor.getColumnIndex("tierDescription"));
        String brandId = cursor.getString(cursor.getColumnIndex("brandId"));

        final AccoladeHolder holder = (AccoladeHolder)view.getTag();

        // Each non-empty part gets a trailing comma and space so that parts join with separators,
        // while empty parts add nothing; for example, vintage V, varietal W and an empty
        // appellation become "V, W, ".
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
        if( vineyardDescription.length() > 0 )
        {
            vineyardDescription += ", ";
        }

        // This is the item being rated
        String title = vintage + varietal + appellationDesc;
        // The title, used only in the email subject, stops at the appellation and keeps its
        // trailing comma. The on-screen description adds vineyard and tier, and the regex strips
        // one final comma and space. For example, "V, W, " with empty vineyard and tier shows as
        // "V, W".
        String description = vintage + varietal + appellationDesc + vineyardDescription + tierDescription;
        description = description.replaceAll( ", $", "" );
        holder.itemText.setText( description );
        
        holder.ratingText.setText( rating );

        // Show the dash only between a rating and its grantor
		if (rating.length() > 0 && (publication.length() > 0 || critic.length() > 0))
		{
			holder.dash.setVisibility(View.VISIBLE);
		} else
		{
			holder.dash.setVisibility(View.GONE);
		}

		String entryDate = cursor.getString(cursor
				.getColumnIndex("entryDate"));
		String pubDate = "";
		// entryDate holds epoch milliseconds as text and is shown as MM/dd/yyyy in the device's
		// default time zone. It stays empty when the column is null or empty, and a non-numeric
		// value makes parseLong throw NumberFormatException.
		if (entryDate != null && !entryDate.isEmpty()) {
			
			DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			Calendar calendar = Calendar.getInstance();			
			calendar.setTimeInMillis(Long.parseLong(entryDate));
			pubDate = formatter.format(calendar.getTime());
		}
		
		// Joins publication, critic and date with a comma and space, leaving out separators around
		// empty parts; for example, publication P, an empty critic and date D give "P, D".
		String finPub = publication;
		if (critic.length() > 0 && publication.length() > 0)
			finPub += ", ";
		finPub += critic;
		if (pubDate.length() > 0 && finPub.length() > 0)
			finPub += ", ";
		finPub += pubDate;
		
		holder.grantorText.setText( finPub );
	    holder.commentsText.setText( criticComments );
	    
	    //email button.
        String query = "SELECT distinct " + 
                "Brand" + "." + "brandName" + " " + 
                "FROM " + "Brand" + " " +              
                " WHERE " + "Brand.brandId" + " =" + DatabaseUtils.sqlEscapeString(brandId);

        // brandId was quoted with sqlEscapeString before being put into the SQL text; the query
        // runs against the named offline database through the adapter's stored context.
        DatabaseQuery dq = new DatabaseQuery("GalloWebServices", query);

        // This brand lookup runs once for every row that is bound.
        Cursor bcursor = OfflineDatabase.getCursorFromQuery(dq, mContext);
        // "" when the brand has no row
        String brandName = bcursor.moveToFirst() ? bcursor.getString(0) : "";
        bcursor.close();		
        
        // The user name falls back to an empty string when none has been stored.
        final SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context.getApplicationContext());
        final String cachedUserName = helper.getString("LAST_SUCCESSFUL_USERNAME", "");

        // The subject is "Accolade For" plus the brand name and the title. The body is the brand
        // name, a blank line, then the rating and the grantor line joined by a hyphen. The critic
        // comments go as a separate argument. A new listener replaces the old one each time a
        // recycled row is bound.
        holder.accoladeEmailButton.setOnClickListener(new OnAccoladeEmailButtonClickListener(brandId, cachedUserName, "Accolade For " + brandName + " " + title, brandName + "\n\n" + rating + "-" + finPub, criticComments));
        
	}

	/**
	 * Per-row cache of child views, created by newView and stored as the row's tag.
	 */
	private class AccoladeHolder
	{
		public TextView itemText;
		public TextView grantorText;
		public TextView ratingText;
		public TextView commentsText;
		public TextView dash;
		public ImageView accoladeEmailButton;
	}
}
