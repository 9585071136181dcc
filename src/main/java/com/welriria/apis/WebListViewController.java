/*
 * A list of web links read from a property list. newInstance stores the propertyList string in
 * args; onCreate parses it and takes the cell type, the template icon flag and the webList array
 * from it, and a single section shows every array entry. The cell type picks the row holder and
 * hides separators for image and button cells. onCreateView registers a PreDrawListener of kind 1,
 * and computeHeightScale stretches rows to fill the screen when they are shorter than it. A tap on
 * a row or its button goes first to the host's link handling and falls back to a
 * WebViewController.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.ConfigUtils;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.JsonArray;

public class WebListViewController extends BaseListFragment {
	public static final String LOG_TAG = "WebListView";
	private ConfigDictionary listDictionary;
	private String cellType;
	private JsonArray webList;
	private boolean templateIcons;
	private int cellHeight;
	private float heightScale;
	View mView;

	public static WebListViewController newInstance(ConfigDictionary map) {
		WebListViewController fragment = new WebListViewController();
		fragment.args.putString("propertyList", map.getString("propertyList"));
		return fragment;
	}
	
	/**
	 * Padding at the top is left out, so only the content area counts. Example: an area 1200 px
	 * tall, rows totalling 800 px and 4 items give heightScale 1.5 and cellHeight 300. All rows
	 * are then rebound so holders pick up the new size, and overscroll is turned off. Returns
	 * false after rescaling, and true without touching the fields when rows already fill or
	 * overflow the area.
	 */
	public boolean computeHeightScale() {
		int areaHeight = this.recyclerView.getHeight() - this.recyclerView.getPaddingTop();
		int scrollRange = this.recyclerView.computeVerticalScrollRange();
		// when the rows don't fill the available height, stretch them to fit
		if (areaHeight > scrollRange) {
			this.heightScale = (float) areaHeight / scrollRange;
			this.cellHeight = areaHeight / this.webList.items.size();
			this.rootAdapter.notifyDataSetChanged();
			this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			return false;
		} else
			return true;
	}

	/**
	 * Only row is used because the list has a single section; the entry is cast to
	 * ConfigDictionary.
	 */
	public ConfigDictionary dictionaryForSectionRow(IndexPath displayPath) {
		return (ConfigDictionary)this.webList.get(displayPath.row);
	}
	
	/**
	 * Any cell type other than ImageCell or ButtonCell, including an unknown one, gets a
	 * DetailRowHolder.
	 */
	@Override public BaseRowHolder holderForType(int viewType) {
		if (this.cellType.equals("ImageCell"))
			return new CellImageBinder(this, 4);
		else if (this.cellType.equals("ButtonCell"))
			return new SectionRowHolder(this);
		else
			return new DetailRowHolder(this, 5);
	}
	
	@Override public int numberOfSections() { return 1; }

	@Override public int numberOfRowsInSection(int section) {
		return this.webList.items.size();
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scale starts at 1, so rows keep their natural height until computeHeightScale finds
		// room to stretch them.
		this.heightScale = 1f;
        this.listDictionary = (ConfigDictionary)ConfigUtils.parsePropertyList(null, this.args.getString("propertyList"));
        this.cellType = this.listDictionary.getString("cellType");
		this.templateIcons = this.listDictionary.getBoolean("templateIcons");
		this.webList = (JsonArray)this.listDictionary.get("webList");
        // image and button cells are shown without separators
        if (this.cellType.equals("ImageCell") || this.cellType.equals("ButtonCell"))
			this.showSeparator = false;
		this.configureFromDictionary(this.listDictionary);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// scale the row heights once the list has been laid out
		view.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this, 1));
		this.mView = view;
		return view;
	}
	
	@Override public void onStart() {
		super.onStart();
		ResortApp.logScreenView("Activity", this.args.getString("pageTitle"));
	}

	@Override public void tappedAt(IndexPath displayPath) {
		ConfigDictionary row = this.dictionaryForSectionRow(displayPath);
		// handleLink gets the first chance at the row. Only when it returns false is the row's url
		// opened in a WebViewController titled with the row's name.
		if (!this.host.handleLink(row)) {
			WebViewController webView = WebViewController.newInstance(row.getString("url"), row.getString("name"));
			this.host.showFragment(webView);
		}
	}
	
	/**
	 * Button taps follow the same path as row taps; the tag is not consulted.
	 */
	@Override public void tappedButtonAt(IndexPath displayPath, String tag) {
		ConfigDictionary row = this.dictionaryForSectionRow(displayPath);
		if (!this.host.handleLink(row)) {
			WebViewController webView = WebViewController.newInstance(row.getString("url"), row.getString("name"));
			this.host.showFragment(webView);
		}
	}
	
	/**
	 * Static accessors expose the private sizing fields and the icon flag to code outside this
	 * class.
	 */
	public static int getCellHeight(WebListViewController controller) {
		return controller.cellHeight;
	}
		
	public static float getHeightScale(WebListViewController controller) { 
		return controller.heightScale; 
	}

	public static boolean isTemplateIcons(WebListViewController controller) {
		return controller.templateIcons;
	}

}
