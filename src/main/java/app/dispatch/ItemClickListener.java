package app.dispatch;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.c0_2;

import com.welriria.activity.TabViewController;

import config.ConfigDictionary;

import dropdown.ListPopup;
import dropdown.SpinnerPopup;

import widgets.DropdownTextView;

/**
 * Routes an item click by kind; owner must be the type that kind's branch casts it to, or the cast
 * throws. Any kind other than 0, 1 or 2 treats owner as a SearchView.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
	public final int kind;
	public final Object owner;

	public ItemClickListener(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (this.kind) {
		// position indexes controller.configList, so the list must show that same array in the
		// same order.
		case 0: {
			BaseMainActivity controller = (TabViewController)this.owner;
			ConfigDictionary page = (ConfigDictionary)controller.configList.get(position);

			if ("AidViewController".equals(page.getString("controllerName"))) {
				controller.showEmergencyDialog();
			} else {
				c0_2 frag = controller.createPageFragment(page);
				if (frag != null) {
					controller.showFragment(frag);
				}
			}
			break;
		}
		case 1: {
			DropdownTextView dd = (DropdownTextView)this.owner;

			ListPopup popup = dd.popup;

			// A negative position means no row was given, so the popup's current selection is used
			// instead, or null while the popup is hidden.
			Object sel = position < 0 ?
					(!popup.popupWindow.isShowing() ? null : popup.listView.getSelectedItem()) :
					dd.getAdapter().getItem(position);
			dd.setText(DropdownTextView.selectionText(dd, sel), false);
			AdapterView.OnItemClickListener listener = dd.getOnItemClickListener();
			if (listener != null) {
				// The caller's listener always gets a real row when the popup shows; when it is
				// hidden it gets null, -1 and Long.MIN_VALUE.
				if ((view == null) || (position < 0)) {
					view = !popup.popupWindow.isShowing() ? null : popup.listView.getSelectedView();
					position = !popup.popupWindow.isShowing() ? -1 : popup.listView.getSelectedItemPosition();
					id = !popup.popupWindow.isShowing() ? Long.MIN_VALUE : popup.listView.getSelectedItemId();
				}
				listener.onItemClick(popup.listView, view, position, id);
			}

			// Dismissed only after the text is set and the listener has run.
			popup.dismiss();
			break;
		}
		case 2: {
			SpinnerPopup page = (SpinnerPopup)this.owner;

			AdapterView<?> parent_ = page.spinner;
			parent_.setSelection(position);
			// performItemClick is skipped when the spinner has no click listener; the selection is
			// still set.
			if (parent_.getOnItemClickListener() != null) {
				parent_.performItemClick(view, position, page.adapter.getItemId(position));
			}

			page.dismiss();
			break;
		}
		default: {
			((SearchView)this.owner).m(position);
			break;
		}
		}
	}
}
