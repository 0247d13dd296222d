/*
 * Renders Social entries as list rows showing the uppercased name and an icon. For the Facebook
 * and Twitter ids, the icon depends on whether SocialUtils reports the user as logged in; other
 * entries always show their own image. Rows are inflated from the layout id given to the
 * constructor and get a fixed height.
 */
package com.brimelia.sociallib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimelia.util.UITools;

import java.util.List;
import java.util.Locale;

public class SocialAdapter extends ArrayAdapter<Social> {
	
	public static final String LOG_TAG = SocialAdapter.class.getSimpleName();

	private int mSelectedItem = 0;

	private int mResId = 0;
	
	public SocialAdapter(final Context context, final int resId, final List<Social> objects) {
		super(context, resId, objects);
		
		// Kept because getView inflates the layout itself instead of relying on the base class.
		this.mResId = resId;
	}

	/**
	 * Only stores the index; it does not call notifyDataSetChanged.
	 */
	public void setSelectedItem(final int selection) {
		mSelectedItem = selection;
	}
	
	public int getSelectedItem() {
		return mSelectedItem;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();	
			final LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the row's layout params are set explicitly below.
			convertView = vi.inflate(mResId, null);

			holder.title = (TextView) convertView.findViewById(R.id.filter_name);
			holder.image = (ImageView) convertView.findViewById(R.id.filter_logo);
			holder.title.setTypeface( SocialLib.APP_FONT );
			
			// The height comes from 72 passed through UITools.getPixelDensity, with the width
			// matching the parent.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UITools.getPixelDensity(getContext(), 72 )));

			convertView.setTag( holder );
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Social social = getItem( position );

		if(social != null) {	
			holder.title.setText( social.getSocialName().toUpperCase(Locale.getDefault()) );
			
			// 1: Facebook, 2: Twitter
			if(social.getSocialId() == SocialLib.ID_FACEBOOK) {
				// When the user is not logged in, the library's own disabled Facebook drawable is
				// shown rather than the entry's disabled image.
				holder.image.setImageResource(
						SocialUtils.fb_isLogged(getContext()) ? social.getSocialImage() :
						R.drawable.icon_facebook_disabled);
			} else if(social.getSocialId() == SocialLib.ID_TWITTER) {
				holder.image.setImageResource(
						SocialUtils.tw_isLogged(getContext()) ? social.getSocialImage() :
						R.drawable.icon_twitter_disabled);
			} else {
				holder.image.setImageResource(social.getSocialImage());
			}
			}

	        return convertView;
	    }

    class ViewHolder {
    	ImageView image;
        TextView title;
    }
}
