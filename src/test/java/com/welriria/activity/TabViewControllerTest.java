/*
 * Robolectric tests of the launcher activity's bottom-navigation shell. Before each test the
 * server starts, a TabViewController is built and set up, and the main looper is drained so the
 * first page is attached. The tests read the shown page from the fragment container only after
 * another drain, so they see committed fragment transactions. They check the four tab titles, that
 * tapping a tab swaps the page, and that a page opened from the More list sits on the back stack
 * with the bar hidden until back is pressed.
 */
package com.welriria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.SNOWKING.R;
import com.welriria.apis.ConditionsViewController;
import com.welriria.apis.HomeViewController;
import com.welriria.apis.LiftsViewController;
import com.welriria.apis.MapScrollViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The launcher activity: the tab shell built from the shipped MasterViews, its tabs, More list and back. */
@RunWith(RobolectricTestRunner.class)
public class TabViewControllerTest {
    private TabViewController activity;
    private BottomNavigationView tabs;

    @Before
    public void startApp() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        tabs = activity.findViewById(R.id.bottom_navigation);
        // Idling the main looper runs posted work, such as pending fragment commits, before any
        // test looks at the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Taps the bottom bar's item at the index (3 is More). */
    private void tab(int index) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
    }

    /**
     * Drains the looper first so a tap's fragment transaction is committed. It returns null when
     * the container holds no fragment.
     */
    private Fragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void startsToTheTabShellOfTheShippedMasterViews() {
        Menu menu = tabs.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Home", "Conditions", "Trail Map", "More"), titles);
        assertTrue(page() instanceof HomeViewController);
    }

    @Test
    public void tappingATabShowsItsPage() {
        tab(1);
        assertTrue(page() instanceof ConditionsViewController);
        assertEquals("Conditions", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        tab(2);
        assertTrue(page() instanceof MapScrollViewController);
        tab(0);
        assertTrue(page() instanceof HomeViewController);
    }

    @Test
    public void aPagePushedFromTheMoreListGoesBackToTheTabs() {
        tab(3);
        ListView moreList = activity.findViewById(R.id.tab_list);
        assertEquals(View.VISIBLE, moreList.getVisibility());
        // With More chosen, the list shows in place of a page, so the container is empty.
        assertEquals(null, page());
        // the shipped viewItems' fourth row, Lifts & Trails
        moreList.performItemClick(moreList.getChildAt(3), 3, 3);
        assertTrue(page() instanceof LiftsViewController);
        // The pushed page adds exactly one back stack entry, and the bottom bar is hidden while it
        // shows.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.GONE, tabs.getVisibility());
        // Back pops that entry, which leaves the More list with an empty container and the bar
        // visible again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(null, page());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }
}
