/*
 * One holder class serves two list layouts: a rich contact row with up to six labeled method
 * buttons, and a trail row with level, status, grooming, snowmaking and night icons. Each
 * constructor inflates its own layout and fixes kind, which bind uses to cast the shared fields
 * back to the views that constructor stored. The contact path reads the contact from
 * ContactViewController and ContactHelper. The trail path reads a trail dictionary from
 * TrailViewController and its shared icon bitmaps.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welriria.SNOWKING.R;

import java.util.Date;

import app.core.ConfigUtils;
import app.core.ContactHelper;
import app.core.ResortApp;
import app.core.TrailStatus;
import model.ConfigDictionary;
import model.NumberValue;

/**
 * Row holder shared by contact and trail lists. kind is 0 from the contact constructor
 * and 1 from the trail constructor. It decides how viewFields, groomedIcon, thirdStack and
 * nightIcon are cast in bind.
 */
public final class TrailRowHolder extends BaseRowHolder {
    public final int kind;
    public final BaseListFragment controller;
    // Button[6] for contact rows, the status ImageView for trail rows
    public final Object viewFields;
    public final ImageView levelIcon;
    public final TextView mainText;
    public final TextView detailText;
    public final View groomedIcon;
    public final View thirdStack;
    public final View nightIcon;
    // the row's view, as the constructors look up its children
    private final View cellView = itemView;

    public TrailRowHolder(ContactViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.listrow_contact_rich, controller.recyclerView, false));
        this.kind = 0;
        this.controller = controller;
        // Six slots; bind fills them in KEYS order and may turn the slot after an odd count into a
        // Details button.
        this.viewFields = new Button[6];
        this.levelIcon = (ImageView) this.cellView.findViewById(R.id.image);
        this.mainText = (TextView) this.cellView.findViewById(R.id.title);
        this.detailText = (TextView) this.cellView.findViewById(R.id.hours);
        ConstraintLayout firstStack = (ConstraintLayout) this.cellView.findViewById(R.id.firststack);
        // For contact rows, groomedIcon and thirdStack hold the second and third button stacks,
        // and nightIcon holds the accessory button.
        this.groomedIcon = (ConstraintLayout) this.cellView.findViewById(R.id.secondstack);
        this.thirdStack = (ConstraintLayout) this.cellView.findViewById(R.id.thirdstack);
        this.nightIcon = (Button) this.cellView.findViewById(R.id.cellImageAccessory);
        this.nightIcon.setOnClickListener(this);
        ((Button[]) this.viewFields)[0] = (Button) this.cellView.findViewById(R.id.b0);
        ((Button[]) this.viewFields)[1] = (Button) this.cellView.findViewById(R.id.b1);
        ((Button[]) this.viewFields)[2] = (Button) this.cellView.findViewById(R.id.b2);
        ((Button[]) this.viewFields)[3] = (Button) this.cellView.findViewById(R.id.b3);
        ((Button[]) this.viewFields)[4] = (Button) this.cellView.findViewById(R.id.b4);
        ((Button[]) this.viewFields)[5] = (Button) this.cellView.findViewById(R.id.b5);
        // The holder listens to all six buttons; bind gives each visible one a tag with its
        // contact key.
        for (int i = 0; i < 6; i++) {
            ((Button[]) this.viewFields)[i].setOnClickListener(this);
        }
        setItemEnabled(false);
        if (controller.prefersOpaqueCells) {
            this.cellView.setBackgroundResource(R.drawable.background_listitem_opaque);
        }
    }

    public TrailRowHolder(TrailViewController controller) {
        // The trail layout id comes from the controller, and that layout must contain every id
        // looked up below.
        super(controller, controller.vInflater.inflate(TrailViewController.rowLayoutId(controller), controller.recyclerView, false));
        this.kind = 1;
        this.controller = controller;
        this.mainText = (TextView) this.cellView.findViewById(R.id.mainText);
        this.detailText = (TextView) this.cellView.findViewById(R.id.textDetail);
        this.levelIcon = (ImageView) this.cellView.findViewById(R.id.levelIcon);
        this.viewFields = (ImageView) this.cellView.findViewById(R.id.statusIcon);
        // The status icon is hidden once, at construction, when TrailStatus says so; bind still
        // sets its bitmap.
        if (TrailStatus.getInstance().hideStatusIcon) {
            ((ImageView) this.viewFields).setVisibility(View.GONE);
        }
        this.groomedIcon = (ImageView) this.cellView.findViewById(R.id.groomedIcon);
        this.thirdStack = (ImageView) this.cellView.findViewById(R.id.snowIcon);
        this.nightIcon = (ImageView) this.cellView.findViewById(R.id.nightIcon);
    }

    @Override
    public final void bind(IndexPath sectionRow) {
        switch (this.kind) {
            case 0: {
                Button[] buttons = (Button[]) this.viewFields;
                ConfigDictionary contact = ContactViewController.getDictionaryForSectionRow((ContactViewController) this.controller, sectionRow);
                String str = contact.getString("name");
                str = ConfigUtils.formatName(str);
                this.mainText.setText(str);
                str = ContactHelper.getInstance().formatHours(contact, new Date());
                // The hours line is hidden when formatHours returns null.
                if (str != null) {
                    this.detailText.setText(str);
                    this.detailText.setVisibility(View.VISIBLE);
                } else {
                    this.detailText.setVisibility(View.GONE);
                }
                this.detailText.setText(ContactHelper.getInstance().formatHours(contact, new Date()));
                // The contact picture goes into levelIcon, which holds the row image in this
                // layout.
                Bitmap image = ContactHelper.getInstance().loadImage(contact.getString("imageUrl"), 0, new IndexPath(sectionRow));
                this.levelIcon.setImageBitmap(image);
                int buttonCount = 0;
                int keyIndex = 0;
                // keyIndex moves with every key, so LABELS and ICON_IDS are read at the key's
                // position in KEYS, whether it matched or not.
                for (String key : ContactHelper.KEYS) {
                    if (buttonCount >= 6) {
                        break;
                    }
                    if (contact.map.containsKey(key)) {
                        // A number key shows the number itself as its label; other keys show the
                        // fixed label at the same index.
                        String label = key.equals("number") ? contact.getString(key) : ContactHelper.LABELS[keyIndex];
                        int iconId = ContactHelper.ICON_IDS[keyIndex];
                        Drawable drawable = ResortApp.instance.getDrawable(iconId);
                        float width = drawable.getIntrinsicWidth();
                        float height = drawable.getIntrinsicHeight();
                        // fit the icon into a 28x28 box, keeping its aspect ratio
                        float widthScale = 28.0f / width;
                        float heightScale = 28.0f / height;
                        float scaledWidth;
                        float scaledHeight;
                        // The smaller scale wins: a 56x28 icon has widthScale 0.5 and heightScale
                        // 1, so it becomes 28x14, and at density 2 its bounds are 56x28 pixels.
                        if (heightScale < widthScale) {
                            scaledWidth = width * heightScale;
                            scaledHeight = height * heightScale;
                        } else {
                            scaledWidth = width * widthScale;
                            scaledHeight = height * widthScale;
                        }
                        float density = ResortApp.density;
                        // setCompoundDrawables draws each drawable at the bounds already set on
                        // it, so they are set first.
                        drawable.setBounds(0, 0, (int) (scaledWidth * density), (int) (scaledHeight * density));
                        buttons[buttonCount].setCompoundDrawables(drawable, null, null, null);
                        // Gravity 19 is CENTER_VERTICAL with LEFT; 21 below is CENTER_VERTICAL
                        // with RIGHT.
                        buttons[buttonCount].setGravity(19);
                        buttons[buttonCount].setText(label);
                        buttons[buttonCount].setTag(key);
                        buttons[buttonCount].setVisibility(View.VISIBLE);
                        buttonCount++;
                    }
                    keyIndex++;
                }
                // An odd count leaves one button of a pair free, so that slot becomes a Details
                // link tagged "100" with a carat on its right.
                if (buttonCount < 6 && (buttonCount & 1) > 0) {
                    Drawable drawable = ResortApp.getDrawableByName("carat");
                    int size = (int) (ResortApp.density * 12.0f);
                    drawable.setBounds(0, 0, size, size);
                    buttons[buttonCount].setText("Details");
                    buttons[buttonCount].setTag("100");
                    buttons[buttonCount].setCompoundDrawables(null, null, drawable, null);
                    buttons[buttonCount].setGravity(21);
                }
                // A contact with no buttons hides the first stack too, so a recycled row shows
                // none of the previous contact's buttons.
                this.cellView.findViewById(R.id.firststack).setVisibility(buttonCount > 0 ? View.VISIBLE : View.GONE);
                // Stacks open two buttons at a time: 3 buttons show the first and second stacks,
                // with slot 3 as Details and the accessory hidden, while 4 buttons show the same
                // stacks plus the accessory.
                this.thirdStack.setVisibility(buttonCount > 4 ? View.VISIBLE : View.GONE);
                this.groomedIcon.setVisibility(buttonCount > 2 ? View.VISIBLE : View.GONE);
                // The accessory shows only for an even count, since an odd count already has the
                // Details slot.
                this.nightIcon.setVisibility((buttonCount & 1) > 0 ? View.GONE : View.VISIBLE);
                return;
            }
            default: {
                ImageView nightView = (ImageView) this.nightIcon;
                ImageView snowView = (ImageView) this.thirdStack;
                ImageView groomedView = (ImageView) this.groomedIcon;
                TrailViewController trailViewController = (TrailViewController) this.controller;
                ConfigDictionary trail = trailViewController.dictionaryForSectionRow(sectionRow);
                String detail = null;
                // The level icon prefers a named image, then the shared level bitmap indexed by
                // level, else none, and is hidden when no drawable results.
                if (trail.map.containsKey("image")) {
                    this.levelIcon.setImageDrawable(ResortApp.getDrawableByName(trail.getString("image")));
                } else if (trail.map.containsKey("level")) {
                    // level must be a valid index into levelImage.
                    this.levelIcon.setImageBitmap(TrailViewController.levelImage[trail.getInt("level")]);
                } else {
                    this.levelIcon.setImageDrawable(null);
                }
                this.levelIcon.setVisibility(this.levelIcon.getDrawable() != null ? View.VISIBLE : View.GONE);
                NumberValue runStatus = (NumberValue) trail.get("runStatus");
                int status;
                // A missing runStatus becomes -1, so statusImage is indexed at status + 1: a
                // missing value picks entry 0, and runStatus 2 picks entry 3.
                if (runStatus != null) {
                    status = (int) runStatus.value;
                } else {
                    status = -1;
                }
                ((ImageView) this.viewFields).setImageBitmap(TrailViewController.statusImage[status + 1]);
                NumberValue groomed = (NumberValue) trail.get("groomed");
                // Hidden first so a recycled row never keeps an earlier trail's grooming icon.
                groomedView.setVisibility(View.GONE);
                // Shown only when runStatus is missing or at least 1 and groomed is positive.
                // Level 2 uses partlyGroomedImage; other positive levels use groomedImage.
                if ((runStatus == null || status >= 1) && groomed != null) {
                    int groomedLevel = (int) groomed.value;
                    if (groomedLevel > 0) {
                        groomedView.setImageBitmap(groomedLevel == 2 ? TrailViewController.partlyGroomedImage
                                : TrailViewController.groomedImage);
                        groomedView.setVisibility(View.VISIBLE);
                    }
                }
                // Snowmaking and night icons follow their boolean flags and are set on every bind,
                // so recycled rows reset.
                if (trail.getBoolean("snowmaking")) {
                    snowView.setVisibility(View.VISIBLE);
                    snowView.setImageBitmap(TrailViewController.snowImage);
                } else {
                    snowView.setVisibility(View.GONE);
                }
                if (trail.getBoolean("nightSkiing")) {
                    nightView.setVisibility(View.VISIBLE);
                    nightView.setImageBitmap(TrailViewController.nightImage);
                } else {
                    nightView.setVisibility(View.GONE);
                }
                String str = trail.getString("name");
                this.mainText.setText(str);
                // The detail line prefers a summer distance from hc_miles in the controller's
                // units, then comment; with neither, it is hidden.
                if (ResortApp.resortApi.summer && trail.get("hc_miles") != null) {
                    detail = ConfigUtils.formatDistance(trail.getString("hc_miles"), TrailViewController.distanceUnits(trailViewController));
                } else if (trail.get("comment") != null) {
                    detail = trail.getString("comment");
                }
                if (detail != null) {
                    this.detailText.setText(detail);
                    this.detailText.setVisibility(View.VISIBLE);
                } else {
                    this.detailText.setVisibility(View.GONE);
                }
                // The row is enabled only for trails whose dictionary sets hasPath.
                setItemEnabled(trail.getBoolean("hasPath"));
                return;
            }
        }
    }
}
