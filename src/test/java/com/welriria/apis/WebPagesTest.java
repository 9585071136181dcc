/*
 * Robolectric tests of the Links page and the acknowledgements screen, each run on a freshly
 * launched activity with Links already open. A test taps a row or selects a menu item, then checks
 * the WebView's last loaded URL, the intent the activity started, a rebound row's icon or the
 * visible texts. tearDown stops the stub server after each test.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import server.StubServer;

/** Web pages (issue 13): the Links list's rows, a web page, an asset PDF, the acknowledgements. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private TabViewController activity;
    private WebListViewController links;

    @Before
    public void setUp() throws Exception {
        activity = PageHost.launch();
        links = PageHost.open(activity, "Links");
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aLinkRowOpensItsPageWhichLoadsTheUrl() {
        // Section 0, row 0 is the web link; settle lets the page push and load before it is read.
        PageHost.row(links, 0, 0).performClick();
        PageHost.settle();

        WebViewController page = (WebViewController) PageHost.top(activity);
        // The shadow WebView records the last URL passed to loadUrl.
        assertEquals("https://www.resort.example", shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void anAssetPdfGoesToAViewerThroughTheFileProvider() {
        PageHost.row(links, 0, 2).performClick();
        PageHost.settle();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The space in the asset's file name appears as %20 in the content URI.
        assertEquals("content://com.welriria.SNOWKING.fileprovider/cache/Ski%20School%20Brochure.pdf", view.getDataString());
        // The flag is tested by bit, so other flags may also be set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void anSmsLinkStartsTheMessage() {
        // No settle is needed: the SMS intent is expected to have started as part of the click
        // itself.
        PageHost.row(links, 0, 4).performClick();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0101", sms.getDataString());
    }

    @Test
    public void aButtonRowReboundToALinkWithoutAnIconShowsNone() {
        // Row 0 is given an image carat, and the same holder is then bound to row 0 and reused for
        // row 1; index 0 of the compound drawables is the left one.
        links.dictionaryForSectionRow(new IndexPath(0, 0)).putString("carat", "image");
        SectionRowHolder row = new SectionRowHolder(links);
        row.bind(new IndexPath(0, 0));
        row.bind(new IndexPath(0, 1));
        assertNull(((Button) row.content).getCompoundDrawables()[0]);
    }

    @Test
    public void acknowledgementsListTheirTitles() {
        // The menu handler is called directly with a fake item, without opening the options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about_acknowledge));
        PageHost.settle();

        List<String> texts = PageHost.texts(PageHost.top(activity).getView());
        // The whole list goes in the failure message; containsAll ignores order and extra entries.
        assertTrue(texts.toString(), texts.containsAll(List.of("AndroidX", "Material Components for Android", "OkHttp", "Gson")));
        assertFalse(texts.contains("ical4k"));
    }
}
