package app.dispatch;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.welriria.activity.TabViewController;

import model.ConfigDictionary;

/**
 * Routes an item click by kind; owner must be the type that kind's branch casts it to, or the cast
 * throws. Any other kind does nothing.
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
		// position indexes controller.configStore, so the list must show that same array in the
		// same order.
		case 0: {
			BaseMainActivity controller = (TabViewController)this.owner;
			ConfigDictionary page = (ConfigDictionary)controller.configStore.get(position);

			if ("AidViewController".equals(page.getString("controllerName"))) {
				controller.showEmergencyDialog();
			} else {
				Fragment frag = controller.createPageFragment(page);
				if (frag != null) {
					controller.showFragment(frag);
				}
			}
			break;
		}
		}
	}
}
