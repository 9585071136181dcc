/*
 * Caches one master-detail row's three views so recycled rows skip lookups.
 */
package app.dispatch;

import android.widget.ImageView;
import android.widget.TextView;

public final class ListRowHolder {
	public TextView mainText;
	public TextView detailText;
	public ImageView iconView;
}
