package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import parcel.ConfigDictionary;
import server.StubServer;

/** Web pages, the web links page and the acknowledgements. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private TabViewController activity;

    @Before
    public void setUp() throws Exception {
        activity = PageHost.launch();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aWebPageLoadsItsUrl() {
        WebViewController page = PageHost.show(activity, WebViewController.newInstance("www.resort.example/lifts", "Lifts"));

        WebView web = page.getView().findViewById(R.id.webview);
        assertEquals("http://www.resort.example/lifts", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anAssetPdfGoesToAViewerThroughTheFileProvider() {
        PageHost.show(activity, WebViewController.newInstance("file://SkiSchool.pdf", "Ski School"));

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.welriria.SNOWKING.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aLinkRowOpensItsPageAndAnSmsLinkStartsTheMessage() {
        ConfigDictionary links = new ConfigDictionary();
        links.putString("WebLinks", "propertyList");
        WebListViewController page = PageHost.show(activity, WebListViewController.newInstance(links));

        PageHost.row(page, PageHost.position(page, 0, 0)).performClick();
        PageHost.settle();
        WebViewController web = (WebViewController) PageHost.top(activity);
        assertEquals("https://www.resort.example", web.getArguments().getString(WebViewController.kURL));

        activity.getSupportFragmentManager().popBackStackImmediate();
        PageHost.settle();
        PageHost.row(page, PageHost.position(page, 0, 4)).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:555-0101", sms.getDataString());
    }

    @Test
    public void acknowledgementsListTheirTitles() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about_acknowledge));
        PageHost.settle();

        AcknowledgementsViewController page = (AcknowledgementsViewController) PageHost.top(activity);
        List<String> texts = PageHost.texts(PageHost.list(page));
        assertTrue(texts.toString(), texts.containsAll(List.of("AndroidX", "Material Components for Android", "OkHttp", "Gson")));
        assertFalse(texts.contains("ical4k"));
    }
}
