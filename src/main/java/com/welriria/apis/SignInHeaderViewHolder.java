/*
 * Binds the sign-in header of a tracking list from the section's "header" dictionary. It sets a
 * banner drawable, tints the icons with the resort accent color and shows the current account
 * state. A tap runs the base click handling and then opens account management. The subtitle offers
 * profile management, sign-in or sign-up depending on whether a user id and a profile exist.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;

import app.core.AccountManager;
import app.core.ConfigUtils;
import app.core.CloudApi;
import app.core.ResortApp;
import model.ConfigDictionary;

import com.welriria.SNOWKING.R;

public final class SignInHeaderViewHolder extends BaseSignInViewHolder {

    public final TrackViewController controller;
    public final ImageView bannerImage;

	public SignInHeaderViewHolder(final TrackViewController controller) {
        super(controller, R.layout.listheader_signin);
        this.controller = controller;
        bannerImage = itemView.findViewById(R.id.bannerImage);
    }

    @Override
    public final void onClick(View v) {
        // The base handling runs before the account screen is opened.
        super.onClick(v);

        AccountManager.getInstance().showManageAccount(controller.host, false);
    }

    @Override
    public final void bind(IndexPath ip) {
        ConfigDictionary section = TrackViewController.getDictionaryForSection(controller, ip.section);
        ConfigDictionary header = (ConfigDictionary) section.get("header");

        // The base bind fills the shared header views from the same dictionary before this class
        // adds the banner and tint.
        bind(header);

        String banner = header.getString("banner");

        bannerImage.setImageDrawable(ResortApp.getDrawableByName(banner));

        // The banner and both base image views share the accent tint.
        int accent = ResortApp.resortApi.accentColor;

        bannerImage.setColorFilter(accent);
        imageView.setColorFilter(accent);
        imageView1.setColorFilter(accent);

        // show current status and how to sign in or out
        AccountManager account = AccountManager.getInstance();
        ConfigDictionary profile = account.profile;

        CloudApi lm = CloudApi.getInstance();
        String userId = lm.userExternalId;
        // A non-null external user id counts as signed in, and the profile's "display_name"
        // appears in curly quotes.
        if(userId != null) {
            StringBuilder s = new StringBuilder();
            s.append("Signed in as \u201c");
            s.append(profile.getString("display_name"));
            s.append("\u201d");

            s.append("\n");
            s.append("Tap to manage your profile");

            subtitleView.setText(s.toString());
        }
        else {
            // A profile without a user id prompts sign-in; no profile at all prompts sign-up.
            if(profile != null) {
                subtitleView.setText("Tap to sign in");
            }
            else {
                subtitleView.setText("Tap to sign up and join MyTracks");
            }
        }

        // The background is set only when the header names a color, and is not reset otherwise.
        if(header.map.containsKey("backgroundColor")) {
            String colorStr = header.getString("backgroundColor");
            int color = ConfigUtils.parseColor(colorStr);
            itemView.setBackgroundColor(color);
        }
    }
}
