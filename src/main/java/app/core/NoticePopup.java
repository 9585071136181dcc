/*
 * Builds and at once shows a centered popup from one notice dictionary: its title, message, an
 * optional image and an optional link. All the work happens in the constructor, so creating the
 * object is what displays it. The instance itself is handed to both button listeners, with window
 * kept for them.
 */
package app.core;

import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.dispatch.BaseMainActivity;
import model.ConfigDictionary;
import model.DataValue;

import com.welriria.SNOWKING.R;

/**
 * The app's notice popup: NoticeManager shows the server's popup notice with it once. The "More" button
 * (ViewClickListener kind 0) opens the notice's url, "Close" only dismisses.
 */
public final class NoticePopup {
    public final ConfigDictionary notice;
    public final PopupWindow window;

    public NoticePopup(BaseMainActivity activity, ConfigDictionary notice) {
        this.notice = notice;
        // The layout is inflated with a null parent because it becomes the popup's content rather
        // than a child of the activity's views.
        View view = activity.getLayoutInflater().inflate(R.layout.popup_notice, null);
        ((TextView) view.findViewById(R.id.popupTitle)).setText(notice.getString("title"));
        ((TextView) view.findViewById(R.id.popupMessage)).setText(notice.getString("message"));
        DataValue image = (DataValue) notice.get("imageData");
        // Without imageData the image view keeps the visibility set in the layout; with it, the
        // bytes are decoded and the view is made visible.
        if (image != null) {
            ImageView imageView = view.findViewById(R.id.popupImage);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.length));
            imageView.setVisibility(View.VISIBLE);
        }
        View more = view.findViewById(R.id.popupMore);
        String url = notice.getString("url");
        // More is hidden when url is null or empty, so a notice without a link offers Close alone.
        if (url != null && !url.isEmpty())
            more.setOnClickListener(new ViewClickListener(this, url, 0));
        else
            more.setVisibility(View.GONE);
        // Close gets a null url, which is what sets it apart from More's listener.
        view.findViewById(R.id.popupClose).setOnClickListener(new ViewClickListener(this, null, 0));
        // WRAP_CONTENT sizes the window to the inflated layout, and focusable lets the popup take
        // touches and the back key.
        window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setElevation(5f);
        // The popup is anchored to the decor view with Gravity.CENTER and zero offsets, so it sits
        // in the middle of the activity window.
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
