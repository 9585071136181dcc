/*
 * onCreateDialog builds an alert around a single e-mail field. Submit passes the trimmed text to
 * submit, and Not Now only stamps the check date. submit stamps the date before it checks the
 * address, so a rejected entry still counts as the day's prompt. A valid address is sent in the
 * background. The reply is never read, and providedEmail is set at once.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welriria.SNOWKING.R;

import java.util.Date;

import app.core.AppPreferences;
import app.core.ResortApp;
import app.core.UrlCache;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import model.ConfigDictionary;
import model.JsonWriter;

/**
 * Asks once a day for the user's e-mail address, as the resort's addressCollectionDictionary
 * (title, message, url) sets out. A valid address is POSTed to url as {"email": ...} and marks
 * providedEmail; either answer records emailCheckDate.
 */
public class EmailDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ConfigDictionary settings = (ConfigDictionary) ResortApp.resortApi.resort.get("addressCollectionDictionary");
        EditText field = new EditText(requireContext());
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field.setHint("Email Address");
        // Without a title in the settings, the dialog falls back to "Stay in Touch"; the message
        // is passed through as given.
        String title = settings.getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTheme)
                .setTitle(title != null ? title : "Stay in Touch")
                .setMessage(settings.getString("message"))
                .setView(field)
                .setPositiveButton("Submit", (dialog, which) -> submit(settings, field.getText().toString().trim()))
                .setNegativeButton("Not Now", (dialog, which) -> AppPreferences.putDate("emailCheckDate", new Date()));
        return builder.create();
    }

    static void submit(ConfigDictionary settings, String email) {
        AppPreferences.putDate("emailCheckDate", new Date());
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ResortApp.showToast(0, "That is not a valid email address.");
            return;
        }
        String url = settings.getString("url");
        // With no url configured, nothing is sent, but providedEmail is still set below.
        if (url != null) {
            ConfigDictionary body = new ConfigDictionary();
            body.setObject(email, "email");
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(JsonWriter.toJson(body), MediaType.get("application/json; charset=utf-8"))).build();
            // The POST runs on OkHttp's own thread. A failure is dropped silently, and a response
            // is closed unread to free the connection.
            UrlCache.client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, java.io.IOException e) {
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    response.close();
                }
            });
        }
        // This is set right after the call is queued, whatever the server later answers.
        AppPreferences.putBoolean("providedEmail", true);
    }
}
