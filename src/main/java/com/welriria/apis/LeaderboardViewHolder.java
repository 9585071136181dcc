/*
 * Binds one leaderboard row: section 0 is the current user's own row and every other section shows
 * the leaderboard entry at the row index, both read from the shared CloudApi fallbackInfo. When
 * section 0 is bound while signed out, a sign-in prompt with placeholder values is shown instead.
 * Otherwise the row shows the name (with privacy overrides), rank, metric values picked by the
 * current order_by parameter, and a profile image. The image comes from a fresh cache file or from
 * an asynchronous request, with initials shown until it arrives. Only the section 0 row ends up
 * enabled after bind.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.UrlCache;
import app.core.LeaderImageCallback;
import app.core.CloudApi;
import app.core.ResortApp;

import model.JsonArray;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.regex.Matcher;

import okhttp3.Request;

public final class LeaderboardViewHolder extends BaseRowHolder {
	public final LeaderboardFragment leaderboard;
	public final TextView rankView;
	public final ImageView iconView;
	public final TextView initialsView;
	public final TextView nameView;
	public final TextView metricView;
	public final TextView daysView;
	public final TextView tracksView;
	public final TextView userPromptView;

	public LeaderboardViewHolder(LeaderboardFragment leaderboard) {
		super(leaderboard, leaderboard.vInflater.inflate(R.layout.listrow_leader, leaderboard.recyclerView, false));
		this.leaderboard = leaderboard;
		View view = this.itemView;
		this.rankView = view.findViewById(R.id.rank);
		this.iconView = view.findViewById(R.id.icon);
		this.initialsView = view.findViewById(R.id.initials);
		this.nameView = view.findViewById(R.id.name);
		this.metricView = view.findViewById(R.id.metric);
		this.daysView = view.findViewById(R.id.days);
		this.tracksView = view.findViewById(R.id.tracks);
		this.userPromptView = view.findViewById(R.id.userPrompt);
		this.iconView.setClipToOutline(true);
		// Rows start disabled; bind enables only the section 0 row.
		this.setItemEnabled(false);
	}

	@Override
	public final void bind(IndexPath indexPath) {
		Bitmap image;
		String rank;
		String name;

		// Signed-out user row: every value field is cleared so nothing from an earlier bind of
		// this holder stays visible.
		if (indexPath.section == 0 && !CloudApi.getInstance().isSignedIn()) {
			this.nameView.setText("Me");
			// The prompt wording depends on whether the app runs with cloud mode on.
			if (ResortApp.useCloud) {
				this.userPromptView.setText("You must be signed in to see your stats");
			} else {
				this.userPromptView.setText("Sign in to post & see your stats");
			}
			this.rankView.setText("…");
			this.initialsView.setText("??");
			this.metricView.setText(null);
			this.daysView.setText(null);
			this.tracksView.setText(null);
			this.iconView.setImageBitmap(null);
			this.userPromptView.setVisibility(View.VISIBLE);
		} else {
			ConfigDictionary info = CloudApi.getInstance().fallbackInfo;
			// Section 0 reads the "user" dictionary, other sections read element row of the
			// "leaderboard" array; if the result is null, no view changes here and only the
			// enabled state below is set.
			final ConfigDictionary infoMap = indexPath.section == 0
					? (ConfigDictionary) info.get("user")
					: (ConfigDictionary) ((JsonArray) info.get("leaderboard")).get(indexPath.row);
			if (infoMap != null) {
				this.userPromptView.setVisibility(View.GONE);
				/* Sort Metric */
				String sortMetric = CloudApi.getInstance().leaderboardParams.getString("order_by");
				/* Name */
				name = infoMap.getString("display_name");
				// Privacy names apply only when groupId is 0, and is_private wins over
				// force_hide_display_name.
				if (CloudApi.getInstance().groupId == 0) {
					if (infoMap.getBoolean("is_private")) {
						name = "Anonymous";
					} else if (infoMap.getBoolean("force_hide_display_name")) {
						name = "Name Hidden";
					}
				}
				float metricValue;
				String daysMetricKey, tracksMetricKey;
				// When sorting by days or tracks, the sorted value sits in "total", so that column
				// reads "total" and the metric comes from the first additional property key; e.g.
				// order_by total_tracks gives tracks from "total" and days from total_days_skied.
				if (sortMetric.equals("total_days_skied")) {
					sortMetric = CloudApi.getInstance().additionalProperties.get(0).toString();
					metricValue = infoMap.getFloat(sortMetric);
					daysMetricKey = "total";
					tracksMetricKey = "total_tracks";
				} else if (sortMetric.equals("total_tracks")) {
					sortMetric = CloudApi.getInstance().additionalProperties.get(0).toString();
					metricValue = infoMap.getFloat(sortMetric);
					daysMetricKey = "total_days_skied";
					tracksMetricKey = "total";
				} else {
					// For any other sort key, "total" holds the sorted metric itself and days and
					// tracks keep their own keys.
					daysMetricKey = "total_days_skied";
					tracksMetricKey = "total_tracks";
					metricValue = infoMap.getFloat("total");
				}
				/* Rank */
				rank = infoMap.getString("rank");
				/* Profile image: cached file while fresh, otherwise requested from the server */
				image = null;
				CloudApi manager = CloudApi.getInstance();
				// The callback gets its own IndexPath built from indexPath, not the holder's
				// argument.
				IndexPath imagePath = new IndexPath(indexPath);
				if (infoMap.getBoolean("has_profile_image")) {
					String userId = infoMap.getString("urr_id");
					File imageFile = new File(manager.imageCacheDir, userId);
					// A cached file counts as fresh while now is before its lastModified plus five
					// cache units.
					if (imageFile.exists() && System.currentTimeMillis() < ResortApp.cacheUnitMillis * 5L + imageFile.lastModified()) {
						image = BitmapFactory.decodeFile(imageFile.getPath());
					} else {
						String path = "users/" + userId + "/profile_image";
						Request.Builder builder = new Request.Builder();
						builder.url(CloudApi.baseUrl + path);
						builder.addHeader("Authorization", "Bearer " + AppPreferences.getString("appAuthToken"));
						Request request = builder.build();
						// The request completes asynchronously, so image stays null on this bind
						// and initials are shown; the callback receives the target cache file.
						UrlCache.startCall(0, request, new LeaderImageCallback(imageFile, imagePath, 0));
					}
				}
				if (image != null) {
					this.iconView.setImageBitmap(image);
					this.initialsView.setText(null);
				} else {
					this.iconView.setImageBitmap(null);
					String initials = "";
					if (name != null) {
						Matcher m;
						// Initials are the joined capture groups of namePattern, else of
						// fallbackNamePattern matched from position 0, else the name's first
						// character; a null name gives empty initials.
						if ((m = ConfigUtils.namePattern.matcher(name)).find() || (m = ConfigUtils.fallbackNamePattern.matcher(name)).find(0)) {
							for (int i = 1, len = m.groupCount(); i <= len; i++) {
								initials += m.group(i);
							}
						} else if (name.length() > 0) {
							initials = name.substring(0, 1);
						}
					}
					this.initialsView.setText(initials.toUpperCase());
				}
				this.rankView.setText(rank);
				// The user row always shows "Me"; the resolved name is still used for its
				// initials.
				this.nameView.setText(indexPath.section == 0 ? "Me" : name);
				// The metric appears only when the leaderboard has a vertical tab.
				if (this.leaderboard.verticalTabIndex >= 0) {
					if (sortMetric.equals("total_distance_vertical")) {
						if (!ConfigUtils.metricUnits) {
							// Metres to feet, then truncated by the long cast: 1000 m becomes
							// 3280.84 and shows 3,280.
							metricValue = metricValue * 3.28084f;
						}
						this.metricView.setText(NumberFormat.getInstance().format((long) metricValue));
					} else if (sortMetric.equals("total_distance_surface")) {
						if (ConfigUtils.metricUnits) {
							metricValue = metricValue / 1000;
						} else {
							// Metres to kilometres, then to miles: 16093.44 m gives 16.09 km,
							// shown as 10.0 mi.
							metricValue = (metricValue / 1000) / 1.609344f;
						}
						this.metricView.setText(String.format("%.1f", metricValue));
					} else if (sortMetric.equals("speed_average") || sortMetric.equals("speed_max")) {
						// Speed is converted as metres per second to km/h: 10 m/s gives 36.0 km/h,
						// or 22.4 mph in imperial units.
						double kph = metricValue * 3600 / 1000;
						if (!ConfigUtils.metricUnits) {
							kph = kph / 1.609344;
						}
						this.metricView.setText(String.format("%.1f", kph));
					} else {
						// Any other sort key shows "??".
						this.metricView.setText("??");
					}
				} else {
					this.metricView.setText(null);
				}
				// Days fill their own column only when both tabs exist; with only a days tab, the
				// days value goes into tracksView below.
				if (this.leaderboard.daysTabIndex >= 0 && this.leaderboard.tracksTabIndex >= 0) {
					this.daysView.setText(infoMap.getString(daysMetricKey));
				}
				if (this.leaderboard.tracksTabIndex >= 0) {
					this.tracksView.setText(infoMap.getString(tracksMetricKey));
				} else if (this.leaderboard.daysTabIndex >= 0) {
					this.tracksView.setText(infoMap.getString(daysMetricKey));
				}
			}
		}
		// Applied on every path, including when infoMap is null.
		this.setItemEnabled(indexPath.section == 0);
	}
}
