/*
 * Binds one image cell for several list fragments. kind is fixed at construction and picks which
 * controller type the stored controller is cast to and where the image comes from. bind reads the
 * row's data through that controller and sets a bitmap or drawable on cellView. Some kinds also
 * fill the name label or set whether the item can be tapped. A controller that doesn't match kind
 * makes the cast in bind throw ClassCastException.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConfigUtils;
import app.core.ContactHelper;
import app.core.EventsManager;
import app.core.ResortApp;
import app.core.WebcamRepository;
import model.ConfigDictionary;

/**
 * Binds image cells for several list controllers. {@code kind} selects the controller:
 * <ul>
 *   <li>0 — {@link CamViewController}</li>
 *   <li>1 — {@link ContactDetailAdapter}</li>
 *   <li>2 — {@link ContactViewController}</li>
 *   <li>3 — {@link EventAdapter}</li>
 *   <li>otherwise — {@link WebListViewController}</li>
 * </ul>
 */
public final class CellImageBinder extends BaseInfoViewHolder {

    public final int kind;
    public final BaseListFragment controller;

    public CellImageBinder(BaseListFragment controller, int kind) {
        super(controller, 0);
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void bind(IndexPath path) {
        ImageView avatar;
        TextView name;
        ConfigDictionary contact;
        String fileName;

        Bitmap bitmap;

        switch (kind) {

            // ---- Webcam image, with a placeholder while none is loaded …
            case 0:
                CamViewController camController = (CamViewController) controller;
                // Webcam images are keyed by section, not row. When no bitmap is loaded, the
                // placeholder is shown and the cell is disabled, and it becomes enabled once a
                // later bind finds a bitmap.
                bitmap = WebcamRepository.getInstance().getImage(path.section);
                ((ImageView) cellView).setImageBitmap(bitmap != null ? bitmap : CamViewController.getPlaceholder(camController));
                setItemEnabled(bitmap != null);
                break;

            // ---- Image from a URL or a bundled drawable …
            case 1:
                ContactDetailAdapter detailAdapter = (ContactDetailAdapter) controller;
                avatar = (ImageView) cellView;
                // The contact is also picked by section, and the remote imageUrl takes precedence
                // over the bundled image name.
                contact  = (ConfigDictionary) detailAdapter.contacts.getDictionary(path.section);
                fileName = contact.getString("imageUrl");
                if (fileName != null) {
                    avatar.setImageBitmap(ContactHelper.getInstance().loadImage(fileName, 1, new IndexPath(path)));
                } else {
                    avatar.setImageDrawable(ResortApp.getDrawableByName(contact.getString("image")));
                }
                // Detail image cells are never tappable.
                setItemEnabled(false);
                break;

            // ---- Contact image with name label …
            case 2:
                avatar = (ImageView) cellView;
                name = (TextView) labelView;
                ContactViewController contactController = (ContactViewController) controller;
                contact = ContactViewController.getDictionaryForSectionRow(contactController, path);
                // The name label is shown only for contacts that have an imageUrl. Other contacts
                // hide the label and use a bundled drawable. The API typeface is applied only when
                // one exists.
                if (contact.get("imageUrl") != null) {
                    name.setVisibility(View.VISIBLE);
                    if (ResortApp.resortApi.getTypeface() != null) {
                        name.setTypeface(ResortApp.resortApi.getTypeface());
                    }
                    name.setText(ConfigUtils.formatName(contact.getString("name")));
                    fileName = contact.getString("imageUrl");
                    avatar.setImageBitmap(ContactHelper.getInstance().loadImage(fileName, 0, new IndexPath(path)));
                } else {
                    name.setVisibility(View.GONE);
                    avatar.setImageDrawable(ResortApp.getDrawableByName(contact.getString("image")));
                }
                break;

            // ---- Event image …
            case 3:
                fileName = ((EventAdapter) controller).event.getString("eventImageURL");
                // With no event image URL the ImageView is left untouched and keeps whatever it
                // showed before.
                if (fileName != null) {
                    avatar = (ImageView) cellView;
                    bitmap = EventsManager.getInstance().loadEventImage(fileName, 1, new IndexPath(path));
                    avatar.setImageBitmap(bitmap);
                }
                setItemEnabled(false);
                break;

            // ---- Image with title (WebListViewController) …
            default:
                name = (TextView) labelView;
                WebListViewController webListController = (WebListViewController) controller;
                // Any kind other than 0 to 3 lands here and requires a WebListViewController.
                contact = webListController.dictionaryForSectionRow(path);
                if (ResortApp.resortApi.getTypeface() != null) {
                    name.setTypeface(ResortApp.resortApi.getTypeface());
                }
                name.setText(contact.getString("name"));
                ((ImageView) cellView).setImageDrawable(ResortApp.getDrawableByName(contact.getString("image")));
                break;
        }
    }
}
