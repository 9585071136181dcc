/*
 * Builds the home screen of tappable cells from the seasonal "Home" or "Home_summer" configuration
 * and sends taps on them to pages, dialogs or web views. onCreateView inflates the layout and
 * calls setViews, which drops the alert and banner sections when they do not apply. setViews then
 * copies colours and fonts into static BaseCell and HeaderCell fields and creates the header and
 * cell views. onCreateView also registers a local broadcast receiver for the tile and popup
 * message actions. Each cell class is looked up by reflection from its "cellType" and kept in the
 * cells list, so onDestroyView can unregister every cell along with the receiver. onResume
 * refreshes the popup notice button from NoticeManager.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ConditionsManager;
import app.core.ConfigUtils;
import app.core.DateParser;
import app.core.NoticeManager;
import app.core.ResortApp;
import app.core.ViewClickListener;
import app.dispatch.BaseMainActivity;
import model.ConfigDictionary;
import model.StringValue;
import model.DataValue;
import model.JsonArray;
import com.welriria.SNOWKING.R;
import com.welriria.core.HomeView;
import com.welriria.cells.BaseCell;
import com.welriria.cells.HeaderCell;
import com.welriria.cells.LabelHeaderCell;
import com.welriria.cells.LineCell;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

/**
 * Coordinates the home fragment.
 *
 * </p>
 * Loads the Home configuration and parses it to create cells.
 * Cells are loaded by cell type using java reflection.
 * Cell types are specified by a class name in the configuration and
 * that class is instantiated from the com.welriria.cells package.
 */

public class HomeViewController extends androidx.fragment.app.Fragment {

    /**
     * Read and written only through the static getLastClickTime and setLastClickTime accessors in
     * this class.
     */
    private long lastClickTime;
    /**
     * Root view inflated in onCreateView; other code reaches it through getMainView.
     */
    private View mainView;

    /**
     * Required empty public constructor
     */
    public HomeViewController() {}
    /**
     * Configuration key for the ordered array of section dictionaries; setViews may remove entries
     * from this array before it builds the screen.
     */
    public static final String kHomeSections = "sections";

    /**
     * Boolean section flag; a section at index 1 with this flag set is dropped while
     * ConditionsManager has no alert message.
     */
    public static final String kHomeAlertSection = "alertSection";

    // section configuration keys
    public static final String kHomeSectionHeader = "header"; // elt is a section header dict

    /**
     * Section layout keys; setViews reads lineSpacing itself, and the whole configuration is also
     * passed to HomeView.setViews.
     */
    public static final String kHomeInsets = "insets";
    public static final String kHomeCellHeight = "cellHeight";
    public static final String kHomeCellRelHeight = "relHeight";
    public static final String kHomeCellMaxHeight = "maxHeight";
    public static final String kHomeItemSpacing = "itemSpacing";
    public static final String kHomeItemSeparation = "itemSeparation";
    public static final String kHomeLineSpacing = "lineSpacing";

    public static final String kHomeCells = "cells"; // elt is a cell configuration dict

    // configuration keys
    public static final String kHomeBackground = "backgroundColor";
    /**
     * Header and footer colour keys, handed as raw strings to HeaderCell.setDefaultBackgroundColor
     * and setDefaultTintColor.
     */
    public static final String kHomeHeaderFooterColor = "headerFooterColor";
    public static final String kHomeHeaderFooterTintColor = "headerFooterTintColor";

    /**
     * Colour keys that setViews parses into the static BaseCell colours; each one falls back to an
     * app colour when it is absent.
     */
    public static final String kHomeTintColor = "tintColor";
    public static final String kHomeTileColor = "tileColor";
    public static final String kHomeValueColor = "valueColor";

    /**
     * Font keys that ConfigUtils.getFace turns into static typefaces shared by all cells and
     * headers.
     */
    public static final String kHomeFontTitle = "titleFont";
    public static final String kHomeFontHeader = "headerFont";
    public static final String kHomeFontStandard = "standardFont";

    public static final String LOG_TAG = "IconView";
    BaseMainActivity pa;
    /**
     * Cells built by the latest setViews call, kept so that onDestroyView can unregister each one;
     * header views are not added to this list.
     */
    ArrayList<BaseCell> cells = new ArrayList<>(30);
    private View pButton;
    private TextView pButtonTitle;
    private ImageView pButtonImage;

    /**
     * Registered for the tile and popup message actions in onCreateView and unregistered in
     * onDestroyView.
     */
    private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 9);

    /**
     * These static accessors let code that holds a controller read or change its private state and
     * call its private launch and notice methods.
     */
    public static long getLastClickTime(HomeViewController controller) {
        return controller.lastClickTime;
    }

    public static View getMainView(HomeViewController controller) {
        return controller.mainView;
    }

    public static void setLastClickTime(HomeViewController controller, long lastClickTime) {
        controller.lastClickTime = lastClickTime;
    }

    public static void launchFragmentFromItem(HomeViewController controller, ConfigDictionary cellDict) {
        controller.launchFragment(cellDict);
    }

    public static void refreshPopupNotice(HomeViewController controller) {
        controller.updatePopupNotice();
    }

    public static HomeViewController newInstance(ConfigDictionary dict) {
        HomeViewController controller = new HomeViewController();
        controller.setArguments(new Bundle());
        return controller;
    }

    // opens the page, action or url described by a tapped cell
    private void launchFragment(ConfigDictionary cellDict) {
        // Only one branch runs: baseExplainText takes precedence over action, and url is used only
        // when neither key is present.
        String explainText = cellDict.getString("baseExplainText");
        androidx.fragment.app.Fragment fragment = null;
        if (explainText != null) {
            // find the page with the same explain text
            StringValue key = (StringValue) cellDict.get("baseExplainText");
            // Linear search of the activity's config store for the first page whose
            // baseExplainText equals the cell's; with no match, index stays -1 and nothing opens.
            int count = pa.configStore.items.size();
            int index = -1;
            for (int i = 0; i < count; i++) {
                if (key.equals(((ConfigDictionary) pa.configStore.get(i)).get("baseExplainText"))) {
                    index = i;
                    break;
                }
            }
            if (index >= 0)
                fragment = pa.createPageFragment((ConfigDictionary) pa.configStore.get(index));
        } else if (cellDict.getString("action") != null) {
            // Only the "emergency" action does anything, and it shows a dialog rather than a
            // fragment, so fragment stays null for every action.
            if (cellDict.getString("action").equals("emergency"))
                pa.showEmergencyDialog();
        } else {
            String url = cellDict.getString("url");
            // A null or empty url opens nothing.
            if (url != null && !url.isEmpty())
                fragment = WebViewController.newInstance(cellDict.getString("url"), cellDict.getString("shortName"));
        }
        if (fragment != null) {
            // A camera page is told which camera to show, from the cell's camIndex, before it is
            // displayed.
            if (fragment instanceof CamViewController)
                ((CamViewController) fragment).currentPage = cellDict.getInt("camIndex");
            pa.showFragment(fragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because launchFragment, onResume and setViews all go through the activity, and
        // setViews also copies it into BaseCell.pa.
        pa = (BaseMainActivity) getActivity();
    }

    /**
     * Inflates its view from resource file, hooks up click listener for
     * notice button, and sets up and starts receiver for tile and popup message updates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // load main view and its subviews
        mainView = inflater.inflate(R.layout.fragview_home, container, false);
        // The whole cell layout is built from the configuration before the notice views are looked
        // up.
        setViews(mainView);
        pButton = mainView.findViewById(R.id.noticeButton);
        pButtonTitle = mainView.findViewById(R.id.noticeTitle);
        pButtonImage = mainView.findViewById(R.id.noticeImage);

        // Only the image view of the notice button gets this click listener; the title and the
        // outer button view get none here.
        pButtonImage.setOnClickListener(new NoticeClickListener(0));

        // register message update receiver
        IntentFilter filter = new IntentFilter(".tileMessageUpdated");
        filter.addAction(".popupMessageUpdated");
        // Registered each time the view is created and unregistered in onDestroyView, so
        // registrations stay paired when the view is recreated.
        ResortApp.localBroadcaster.registerReceiver(receiver, filter);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        ResortApp.localBroadcaster.unregisterReceiver(receiver);
        // Each cell is unregistered when the view goes away; the list itself is only cleared by
        // the next setViews call.
        for (BaseCell c : cells)
            c.unregister();
        super.onDestroyView();
    }
    /**
     * Warns when data can't be refreshed and updates the popup notice.
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        BaseMainActivity activity = pa;
        androidx.fragment.app.Fragment top = activity.secondaryFragment;
        // The network warning appears only when the activity has neither a secondary fragment nor
        // a primary fragment.
        if ((top == null ? activity.primaryFragment : top) == null) {
            if (!ResortApp.isNetworkAvailable())
                ResortApp.showNoInternetAlert("Unable to Refresh Data");
        }
        // Runs on every resume, so the button matches the current notice state even if no
        // broadcast arrived.
        updatePopupNotice();
    }

    /**
     * Logs that this content has been viewed.
     */
    @Override
    public void onStart() {
        super.onStart();
        String action = "Home Screen";
        ResortApp.logScreenView("Action", action);
    }

    public void setViews(View view) {
        // The season flag selects both the configuration name and the background drawable.
        boolean seasonalView=ResortApp.resortApi.summer;
        final ConfigDictionary config=(ConfigDictionary)ConfigUtils.findConfig(null,seasonalView ? "Home_summer" : "Home");
        // With no alert message yet, section 1 is removed if it carries the alertSection flag; the
        // removal changes the configuration object itself, not a copy made here.
        if(ConditionsManager.getInstance().alertMessage==null) {
            // No conditions yet...
            // remove the alert space
            final JsonArray sections=(JsonArray)config.get(kHomeSections);
            final ConfigDictionary alertSection=(ConfigDictionary)sections.get(1);
            if(alertSection.getBoolean(kHomeAlertSection))
                sections.remove(1);
        }
        {
            // keep the banner only while the emergency notice is active
            ConfigDictionary emergency = NoticeManager.getInstance().tileDictionary;
            // The banner stays only when now lies strictly between startDate and endDate: with
            // start 09:00, end 17:00 and now 12:00 active is true, while now at exactly 17:00
            // gives false. A null dictionary or any parse exception leaves active false.
            boolean active = false;
            if (emergency != null) {
                try {
                    final Date now = new Date();
                    final Date startDate=DateParser.parse(emergency.getString("startDate"));
                    final Date endDate=DateParser.parse(emergency.getString("endDate"));
                    active = now.after(startDate) && now.before(endDate);
                } catch (Exception ignored) {
                }
            }
            if(!active) {
                final JsonArray sections=(JsonArray)config.get(kHomeSections);
                // Only section 0 is checked, and the whole section is removed only when its first
                // cell's cellType is "BannerCell".
                final ConfigDictionary firstSection=(ConfigDictionary)sections.get(0);
                final JsonArray cells=(JsonArray)firstSection.get(kHomeCells);
                final ConfigDictionary firstCell=(ConfigDictionary)cells.get(0);
                if("BannerCell".equals(firstCell.getString("cellType")))
                    sections.remove(0); // remove the banner section
            }
        }
        ImageView imageView = view.findViewById(R.id.homeBackground);
        String drawableName;
        if(seasonalView)
            drawableName="homebackground_summer";
        else
            drawableName="homebackground";
        Drawable drawable = ResortApp.getDrawableByName(drawableName);
        imageView.setBackground(drawable);
        {
            HomeView homeview = view.findViewById(R.id.homeView);
            ViewTreeObserver vtobs = homeview.getViewTreeObserver();
            // The pre-draw listener is attached before HomeView receives the configuration.
            vtobs.addOnPreDrawListener(new PreDrawListener(homeview, 0));
            homeview.setViews(config);
        }
        {
            String backColor = config.getString(kHomeBackground);
            // Without a backgroundColor key, the app's background colour is used.
            final int color=backColor != null ? ConfigUtils.parseColor(backColor) : ResortApp.resortApi.backgroundColor;
            view.setBackgroundColor(color);
        }
        // Static fields shared by all cells and headers; every one of them is assigned here,
        // before any header or cell is constructed in the loop below.
        BaseCell.pa = pa;
        {
            String color = config.getString(kHomeTintColor);
            // The tint and value colours fall back to resource colours, and the tile colour falls
            // back to the app background colour.
            BaseCell.foregroundColor = color != null ? ConfigUtils.parseColor(color) : ResortApp.resources.getColor(R.color.tintColor);
        }
        {
            String color = config.getString(kHomeTileColor);
            BaseCell.tileColor = color != null ? ConfigUtils.parseColor(color) : ResortApp.resortApi.backgroundColor;
        }
        {
            String color = config.getString(kHomeValueColor);
            BaseCell.valueColor = color != null ? ConfigUtils.parseColor(color) : ResortApp.resources.getColor(R.color.homeTextValue);
        }
        BaseCell.setDefaultBackground();
        BaseCell.titleFace = ConfigUtils.getFace(config.getString(kHomeFontTitle));
        BaseCell.standardFace = ConfigUtils.getFace(config.getString(kHomeFontStandard));
        BaseCell.overlayFace=ResortApp.resortApi.getOverlayFont();
        {
            String face = config.getString(kHomeFontHeader);
            HeaderCell.headerFace = ConfigUtils.getFace(face);
        }
        {
            String tint = config.getString(kHomeHeaderFooterTintColor);
            HeaderCell.setDefaultTintColor(tint);
        }
        {
            String bgColor = config.getString(kHomeHeaderFooterColor);
            HeaderCell.setDefaultBackgroundColor(bgColor);
        }
        HomeView homeView = view.findViewById(R.id.homeView);
        // Old views and cell references are discarded, so a repeated call does not stack a second
        // copy of the layout.
        homeView.removeAllViews();
        cells.clear();
        // sections of the configuration
        ArrayList<?> sectionArray = ((JsonArray) config.get(kHomeSections)).items;
        for (Object section : sectionArray) {
            ConfigDictionary sectionDict = (ConfigDictionary) section;
            // A section without a header dictionary adds only its cells.
            ConfigDictionary sectionHeaderDict = (ConfigDictionary) sectionDict.get(kHomeSectionHeader);
            if (sectionHeaderDict != null) {
                HeaderCell header;
                // lineHeader selects a thin divider line; otherwise a label header with three
                // texts and up to four images is built.
                if(sectionHeaderDict.getBoolean("lineHeader")) {
                    header = new LineCell(pa, R.layout.homedivider_hline, sectionHeaderDict);
                    ((LineCell)header).line = header.findViewById(R.id.line);
                    ((LineCell)header).line.setBackgroundColor(header.tintColor);
                    ((LineCell)header).isLine=true;
                    int lineSpacing = sectionDict.getInt(kHomeLineSpacing);
                    // A missing or non-positive lineSpacing uses the HomeView default, so 0
                    // becomes defaultLineSpacing.
                    if(lineSpacing<=0)
                        lineSpacing=homeView.defaultLineSpacing;
                    ((LineCell)header).setSize(lineSpacing);
                } else {
                    header = new LabelHeaderCell(pa, R.layout.homeheader, sectionHeaderDict);
                    TextView leftLabel = header.findViewById(R.id.leftLabel);
                    TextView centerLabel = header.findViewById(R.id.centerLabel);
                    TextView rightLabel = header.findViewById(R.id.rightLabel);
                    ImageView image1 = header.findViewById(R.id.image1);
                    ImageView image2 = header.findViewById(R.id.image2);
                    ImageView image3 = header.findViewById(R.id.image3);
                    ImageView image4 = header.findViewById(R.id.image4);
                    leftLabel.setText(sectionHeaderDict.getString("leftText"));
                    centerLabel.setText(sectionHeaderDict.getString("centerText"));
                    rightLabel.setText(sectionHeaderDict.getString("rightText"));
                    // A null header face keeps the layout's typeface, and a tint of 0 keeps the
                    // layout's text colour.
                    if (HeaderCell.headerFace != null) {
                        leftLabel.setTypeface(HeaderCell.headerFace);
                        centerLabel.setTypeface(HeaderCell.headerFace);
                        rightLabel.setTypeface(HeaderCell.headerFace);
                    }
                    if (header.tintColor != 0) {
                        leftLabel.setTextColor(header.tintColor);
                        centerLabel.setTextColor(header.tintColor);
                        rightLabel.setTextColor(header.tintColor);
                    }
                    // Each image is set and made visible only when its key names a drawable;
                    // otherwise the view keeps the visibility it has in the layout.
                    if (sectionHeaderDict.getString("image1") != null) {
                        image1.setImageDrawable(ResortApp.getDrawableByName(sectionHeaderDict.getString("image1")));
                        image1.setVisibility(View.VISIBLE);
                    }
                    if (sectionHeaderDict.getString("image2") != null) {
                        image2.setImageDrawable(ResortApp.getDrawableByName(sectionHeaderDict.getString("image2")));
                        image2.setVisibility(View.VISIBLE);
                    }
                    if (sectionHeaderDict.getString("image3") != null) {
                        image3.setImageDrawable(ResortApp.getDrawableByName(sectionHeaderDict.getString("image3")));
                        image3.setVisibility(View.VISIBLE);
                    }
                    if (sectionHeaderDict.getString("image4") != null) {
                        image4.setImageDrawable(ResortApp.getDrawableByName(sectionHeaderDict.getString("image4")));
                        image4.setVisibility(View.VISIBLE);
                    }
                }
                homeView.addView(header);
            }
            // add cells for the section
            // entry is an ArrayList of cell dictionary
            ArrayList<?> cellArray = ((JsonArray) sectionDict.get(kHomeCells)).items;
            for (Object cell : cellArray) {
                ConfigDictionary cellDict = (ConfigDictionary) cell;
                String cellType = cellDict.getString("cellType");
                try {
                    // "cellType" must name a class in com.welriria.cells with a public
                    // (Context, ConfigDictionary) constructor. A null type looks up a class
                    // literally named "null".
                    Class<?> cellClass = Class.forName("com.welriria.cells." + cellType);
                    Class<?>[] classArgs = new Class<?>[2];
                    classArgs[0] = Context.class;
                    classArgs[1] = ConfigDictionary.class;
                    Constructor<?> constructor = cellClass.getConstructor(classArgs);
                    Object[] objArgs = new Object[2];
                    objArgs[0] = pa;
                    objArgs[1] = cellDict;
                    BaseCell cellView = (BaseCell) constructor.newInstance(objArgs);
                    // The click listener and the view tag both carry this cell's configuration
                    // dictionary.
                    cellView.button.setOnClickListener(new ViewClickListener(this,cellDict,1));
                    cellView.setTag(cellDict);
                    homeView.addView(cellView);
                    cells.add(cellView);
                } catch(Exception e) {
                    String fmt = "Can't load %s cell";
                    String msg = String.format(fmt, cellType);
                    Log.e("++++", msg);
                }
            }
        }
        // A single layout pass is requested after all views have been added.
        homeView.requestLayout();
    }

    // updates the popup notice button, if active
    private void updatePopupNotice() {
        // When no popup is active, the whole notice button is hidden.
        if (NoticeManager.getInstance().isPopupActive()) {
            ConfigDictionary popup = NoticeManager.getInstance().popupDictionary;
            pButton.setVisibility(View.VISIBLE);

            DataValue image = (DataValue) popup.get("imageData");
            // An imageData payload is decoded and shown instead of the title; without it, the
            // title text is shown and the image is cleared.
            if (image != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.length);
                pButtonTitle.setVisibility(View.GONE);
                pButtonImage.setVisibility(View.VISIBLE);
                pButtonImage.setImageBitmap(bmp);
            } else {
                pButtonTitle.setVisibility(View.VISIBLE);
                pButtonImage.setImageBitmap(null);
                pButtonTitle.setText(popup.getString("title"));
            }
        } else {
            pButton.setVisibility(View.GONE);
        }
    }
}
