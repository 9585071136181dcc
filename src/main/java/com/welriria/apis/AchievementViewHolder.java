/*
 * Binds one row of a tracking list to a dictionary taken from one of two CloudApi caches, chosen
 * by the section's identifier. It fills the name, rank, auxiliary and comment texts and sets the
 * check icon, background tint and enabled state from the entry's subtype and flags. It then picks
 * a badge from a locally stored image file, a named drawable or a default. Badge images not yet on
 * disk are requested through UrlCache, and the badge stays empty until then.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.LeaderImageCallback;
import app.core.CloudApi;
import app.core.ResortApp;
import app.core.UrlCache;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

import java.io.File;
import java.util.HashMap;

public final class AchievementViewHolder extends BaseRowHolder {
    public final TextView achievementView;
	public final TextView rankView;
	public final TextView commentView;
	public final ImageView badgeImage;
	public final ImageView checkImage;
	public final TextView auxInfoView;
	public final TrackViewController controller;
	
	public AchievementViewHolder(TrackViewController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_achievement, controller.recyclerView, false));
		this.controller = controller;
		View view = itemView;

		achievementView = view.findViewById(R.id.achievement);
		commentView = view.findViewById(R.id.comment);
		rankView = view.findViewById(R.id.rank);
		badgeImage = view.findViewById(R.id.image);
		checkImage = view.findViewById(R.id.checkimage);
		auxInfoView = view.findViewById(R.id.auxinfo);

		int accent = ResortApp.resortApi.accentColor;

		rankView.setTextColor(accent);
		// Rows start disabled. bind enables only entries that allow a reward or have reached their
		// milestone.
		setItemEnabled(false);
	}
	
	@Override
	public final void bind(IndexPath ip) {
		ConfigDictionary achievement;

        // The section's "identifier" selects the cache, and ip.row indexes into that cache.
        ConfigDictionary trackSetDetail = TrackViewController.getDictionaryForSection(controller, ip.section);
		String setId = trackSetDetail.getString("identifier");
		CloudApi lm = CloudApi.getInstance();
		if("track_campaigns".equals(setId)) {
			achievement = lm.milestoneCache.getDictionary(ip.row);
		}
		else {
			achievement = lm.campaignCache.getDictionary(ip.row);
		}
		int milestoneType = achievement.getInt("subtype");
		HashMap props = achievement.map;
		String name = achievement.getString("name");

		ConfigDictionary item = achievement;
		achievementView.setText(name);

		String detail;
		String displayValue;
		// displayValue wins over displayDate, which is used only for subtype 1. For any other
		// entry without displayValue, rankView keeps the text from its previous binding.
		if(props.containsKey("displayValue")) {
			displayValue = item.getString("displayValue");
			rankView.setText(displayValue);
		}
		else if(milestoneType== 1) {
			displayValue = item.getString("displayDate");
			rankView.setText(displayValue);
		}
		String auxInfo = item.getString("auxInfo");
		auxInfoView.setText(auxInfo);
		String title = item.getString("description");

		ImageView checkImage = this.checkImage;

        View row = itemView;
        // For subtypes below 3, a non-empty description gets the display date appended. A title
        // "Top 10" with displayDate d gives "Top 10 (d)". With an empty title, subtype 1 shows
        // that empty title and the others show only the date.
        if(milestoneType< 3) {
			rankView.setAlpha(1f);
			if (title != null && title.length() > 0) {
				detail = title + " (" + item.getString("displayDate") + ")";
			} else {
				if (milestoneType== 1) {
					detail = title;
				} else {
					detail = item.getString("displayDate");
				}
			}

			// A reward-eligible row shows the gift box icon on a tinted background and becomes
			// selectable. Otherwise the icon is hidden and the background cleared.
			if (item.getBoolean("rewardAllowed")) {
				checkImage.setVisibility(View.VISIBLE);
                Drawable image = ResortApp.instance.getDrawable(R.drawable.giftbox);
				checkImage.setImageDrawable(image);
				row.setBackgroundColor(0xFFFEF3F4);
                setItemEnabled(true);
			} else {
				checkImage.setVisibility(View.INVISIBLE);
				row.setBackground(null);
				setItemEnabled(false);
			}
		}
		else {
			// Other subtypes show the description alone. A reached milestone gets full-opacity
			// rank text and a tinted background, and an unreached one is dimmed to half opacity.
			if (item.getBoolean("milestoneReached")) {
				setItemEnabled(true);
				detail = title;
				checkImage.setVisibility(View.VISIBLE);
                rankView.setAlpha(1f);
				row.setBackgroundColor(0xFFFEF3F4);
            } else {
				setItemEnabled(false);
				detail = title;
				checkImage.setVisibility(View.INVISIBLE);
                rankView.setAlpha(.5f);
				row.setBackground(null);
			}
		}
		
		commentView.setText(detail);

        ImageView badgeView = badgeImage;

		CloudApi leaderManager;
		// Badge precedence is a "badge_image" URL first, then a drawable named by "badge", then
		// the "tr_award" drawable.
		if(props.containsKey("badge_image")) {
			leaderManager = CloudApi.getInstance();

            // The callback gets its own IndexPath instance rather than the one passed to bind.
            IndexPath imagePath = new IndexPath(ip);

			// Load cached achievement images, fetch missing ones
			String url = item.getString("badge_image");
			Bitmap bitmap = null;
			if (url != null) {
				// The cache file name is the text after the last slash: ".../b/gold.png" gives
				// "gold.png". A URL without a slash uses the whole string, since lastIndexOf
				// returns -1 and -1 + 1 is 0.
				String fileName = url.substring(url.lastIndexOf("/") + 1);
				File file = new File(leaderManager.campaignImagesDir, fileName);
				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.getPath());
				} else {
					// When the file is missing, the image is fetched with the target file and
					// index path, and bitmap stays null, so the badge is cleared for now.
					UrlCache.fetchUrl(
                            item.getString("badge_image"),
                            new LeaderImageCallback(file, imagePath, 1));
				}
			}
			badgeView.setImageBitmap(bitmap);
		}
		else if(props.containsKey("badge")) {
			String badgeName = item.getString("badge");
			Drawable badge = ResortApp.getDrawableByName(badgeName);
			badgeView.setImageDrawable(badge);
		}
		else {
			Drawable badge = ResortApp.getDrawableByName("tr_award");
            badgeView.setImageDrawable(badge);
		}
	}
}
