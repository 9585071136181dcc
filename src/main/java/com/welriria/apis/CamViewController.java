/*
 * Shows the webcams as a sectioned list with one section per camera in WebcamRepository. Each
 * section holds an image row, plus a second separator or info row when the cam list config has an
 * itemSeparator key. onCreate reads that config to put camera names in either headers or footers,
 * and stores the receiver and filter in the base class fields. onResume throttles redraws through
 * updateViews and can scroll once to a pending page. A tap opens a CameraController for the tapped
 * camera's section index.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import app.core.AppPreferences;
import app.core.ResortApp;
import app.core.WebcamRepository;

import com.welriria.SNOWKING.R;

import java.util.Date;
import model.ConfigDictionary;

public class CamViewController extends BaseListFragment
{
	public static final String LOG_TAG = "CamView";
	
	public static CamViewController newInstance(model.ConfigDictionary dictionary)
	{
		CamViewController instance = new CamViewController();
		instance.args.putBoolean("rotatable", true);
		return instance;
	}
	
	/**
	 * Decoded once in onCreate and handed out through getPlaceholder.
	 */
	private Bitmap placeholder;
	
	/**
	 * Starts at the epoch, so the first updateViews check treats the whole current clock time as
	 * elapsed and refreshes for any shorter interval.
	 */
	private Date lastRefresh = new Date(0);
	
	/**
	 * Page to scroll to on the next resume; onResume ignores values of 0 or less, and -1 means
	 * none.
	 */
	public int currentPage = -1;

	private final BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 3);
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		lFilter = new IntentFilter(WebcamRepository.camsUpdatedAction);
		lFilter.addAction(WebcamRepository.camUpdatedAction);
		lFilter.addAction(".networkOn");
		lReceiver = receiver;
		
		placeholder = BitmapFactory.decodeResource(host.getResources(), R.drawable.empty_placeholder);
		
		showSeparator = false;
		
		// Names go either in headers or in footers, never both, so each section shows its camera
		// name once.
		if (WebcamRepository.getInstance().camList.getBoolean("titleInHeader"))
		{
			headersEnabled(true);
			footersEnabled(false);
		}
		else
		{
			headersEnabled(false);
			footersEnabled(true);
		}
		
		configureFromDictionary(WebcamRepository.getInstance().camList);
	}
	
	@Override
	public int viewTypeAt(IndexPath indexPath)
	{
		// The row number is the view type: row 0 gets the image binder, and row 1, present only
		// with itemSeparator, gets the separator holder.
		return indexPath.row;
	}
	
	@Override
	public BaseRowHolder holderForType(int viewType)
	{
		switch (viewType)
		{
		case 0:
			return new CellImageBinder(CamViewController.this, 0);
		default:
			return new SeparatorOrInfoCell(CamViewController.this, 0);
		}
	}
	
	@Override
	public int numberOfSections() 
	{
		return WebcamRepository.getInstance().cams.items.size();
	}

	@Override
	public int numberOfRowsInSection(int section) 
	{
		if (WebcamRepository.getInstance().camList.map.containsKey("itemSeparator"))
			return 2;
			
		return 1;
	}
	
	@Override
	public String titleForHeaderInSection(int section)
	{
		return WebcamRepository.getInstance().getCamName(section);
	}
	
	@Override
	public String titleForFooterInSection(int section)
	{
		return WebcamRepository.getInstance().getCamName(section);
	}
	
	@Override
	public void tappedAt(IndexPath indexPath)
	{
		model.ConfigDictionary cam = (model.ConfigDictionary)WebcamRepository.getInstance().cams.get(indexPath.section);
		
		ImageViewerFragment camera = new CameraController();
		camera.arguments.putString("pageTitle", cam.getString("name"));
		camera.arguments.putInt("camIndex", indexPath.section);
		camera.arguments.putInt("orientation", 6);
		host.showFragment(camera);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		updateViews();
		
		// Cleared after scrolling so a later resume does not jump back to the same camera.
		if (currentPage > 0 && currentPage < WebcamRepository.getInstance().cams.items.size())
		{
			scrollToSectionRow(new IndexPath(currentPage, 0));
			currentPage = -1;
		}
	}
	
	public void updateViews()
	{
		long refreshInterval = AppPreferences.getRefreshInterval("pref_refreshCams");
		
		// Example: with a 300000 ms interval and the last refresh 200000 ms ago nothing happens;
		// once more than 300000 ms have passed, dataUpdated runs and lastRefresh restarts the
		// clock.
		if ((System.currentTimeMillis() - lastRefresh.getTime()) > refreshInterval)
		{
			this.dataUpdated();
			
			lastRefresh = new Date();
		}
	}

	public static Bitmap getPlaceholder(CamViewController controller)
	{
		return controller.placeholder;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		ResortApp.logScreenView("Image", "Cams");
	}
}
