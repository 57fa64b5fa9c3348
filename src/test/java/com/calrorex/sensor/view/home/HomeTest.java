/*
 * Drives the home tab and its edit screen under Robolectric. A fake app is registered in the
 * shadow package manager so that it appears as a launchable choice. Each test opens screens
 * through open, which records their controllers so tearDown can destroy them and empty the
 * home-item list reached through the HomeItemsDAO singleton. That list is shared, so a later test
 * would otherwise see items saved here. The cards and card helpers idle the main looper first and
 * then find rows by their title text, which is how the tests pick the app card out from the
 * built-in ones.
 */
package com.calrorex.sensor.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.HomeItemsDAO;
import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.model.HomeItem;
import com.calrorex.sensor.model.User;
import com.calrorex.sensor.view.MainTabActivity;
import com.calrorex.sensor.view.camera.CameraFragment;
import com.calrorex.sensor.view.home.edit.EditHomeItemsActivity;
import com.calrorex.sensor.view.parking.ParkingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 12: the home tab's cards and the edit screen that chooses the apps shown there.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The shadowed application whose package manager and started-activity queue the tests read and
     * change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Screens opened by a test, closed after it so the tab screen's static flags are left down.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs after every test, even a failing one, so screens left open and saved home items never
     * reach the next test.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Each recorded screen is taken through pause, stop and destroy, so its teardown
            // callbacks run as they would on a device.
            controller.pause().stop().destroy();
        }
        // The list belongs to the singleton rather than to this test instance, so it has to be
        // cleared by hand.
        HomeItemsDAO.getInstance().getHomeItems().clear();
    }

    /**
     * setup() takes the screen through create, start and resume. The controller is appended to
     * opened in opening order, and the first test relies on index 0 being the tab screen and index
     * 1 being the edit screen.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @Test
    public void editScreenChoosesAppsAndHomeCardsOpenTheirTabOrApp() {
        // A current user is stored before the tabs open. With that user the home list starts with
        // two built-in cards, parking and camera, which is why the count later rises to three once
        // the app is added.
        User user = new User();
        user.setEmail("tester1@alpha.example");
        UserDAO.getInstance().setCurrentUser(app, user);
        // Without this the edit screen would have no Maps row to tick, because the app is found
        // only through its launcher filter.
        installApp("org.example.maps", "Maps");

        MainTabActivity tabs = open(MainTabActivity.class, null);
        ActivityController<?> tabScreen = opened.get(0);
        assertEquals(2, cards(tabs).getAdapter().getItemCount());
        // In Robolectric a menu click only queues the intent; the edit screen is not created, so
        // the test builds it from that intent.
        shadowOf(tabs).clickMenuItem(R.id.action_edit_home);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditHomeItemsActivity.class.getName(), edit.getComponent().getClassName());
        // The tab screen is sent to the background as it would be behind the edit screen, so the
        // later restart and resume run its return path.
        tabScreen.pause().stop();

        // Ticking the app's box saves it; a restart loads it back from storage.
        EditHomeItemsActivity editScreen = open(EditHomeItemsActivity.class, edit);
        // The row is found by its visible title among the laid-out children, not by adapter
        // position.
        View row = card(cards(editScreen), "Maps");
        ((CheckBox) row.findViewById(R.id.check_box)).performClick();
        // Reloading from storage proves that the tick was saved and not just held in memory by the
        // DAO.
        HomeItemsDAO.getInstance().loadAll(app);
        assertEquals("org.example.maps", HomeItemsDAO.getInstance().getHomeItems().get(0).getPackageName());

        // Back from the edit screen to home: the parking and camera cards (image titles), then the app.
        opened.remove(1).pause().stop().destroy();
        // The list shows three cards only if returning to the tab screen reloads the saved items.
        tabScreen.restart().resume();
        RecyclerView list = cards(tabs);
        assertEquals(3, list.getAdapter().getItemCount());
        // Child 0 is the first laid-out row, which is the parking card, because the built-in cards
        // come before the app.
        View parkingCard = list.getChildAt(0);
        // A built-in card leaves its text title empty and shows an image title instead; the next
        // assertion checks that image.
        assertEquals("", ((TextView) parkingCard.findViewById(R.id.text_view_title)).getText().toString());
        assertNotNull(((ImageView) parkingCard.findViewById(R.id.image_view_title)).getDrawable());
        // getNextStartedActivity both reads and removes the queued launch, so the queue is empty
        // again for the later checks.
        card(list, "Maps").performClick();
        assertEquals("org.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        parkingCard.performClick();
        // The tab switch is a fragment transaction posted to the main looper, so the looper has to
        // be idled before the fragment can be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ParkingFragment);
        // Returning to the home tab rebuilds its list, so child 1 is the camera card again when it
        // is tapped.
        tabs.selectTab(R.id.navigation_home);
        shadowOf(Looper.getMainLooper()).idle();
        cards(tabs).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CameraFragment);

        // The edit screen shows the saved choice; clearing the box removes it from storage.
        editScreen = open(EditHomeItemsActivity.class, null);
        // This edit screen is opened without an intent, so the ticked box can only come from
        // storage.
        CheckBox box = card(cards(editScreen), "Maps").findViewById(R.id.check_box);
        assertTrue(box.isChecked());
        // Clearing the box is expected to delete the item at once; the reload then finds nothing.
        box.performClick();
        HomeItemsDAO.getInstance().loadAll(app);
        assertTrue(HomeItemsDAO.getInstance().getHomeItems().isEmpty());
    }

    /**
     * An app chosen and since removed still shows as a text card without an icon, and a tap on
     * it starts nothing.
     */
    @Test
    public void removedAppCardShowsItsNameAndLaunchesNothing() {
        // No package is installed for this item and no user is set, so the card can load no icon
        // and the list has no camera card.
        HomeItemsDAO.getInstance().addNewHomeItem(new HomeItem().setName("Gone").setPackageName("org.example.gone"));

        MainTabActivity tabs = open(MainTabActivity.class, null);
        // An account without the camera feature has no camera card: parking, then the app.
        assertEquals(2, cards(tabs).getAdapter().getItemCount());
        View row = card(cards(tabs), "Gone");
        assertNull(((ImageView) row.findViewById(R.id.image_view_icon)).getDrawable());
        row.performClick();
        // A null here means the tap queued no launch intent at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A card rebound from a built-in item to an app drops the title image, in both lists. */
    @Test
    public void reboundCardShowsOnlyTheAppName() {
        // The app item is appended after the default items, so position 2 is the app, and the
        // built-in item at position 0 has an image title.
        List<HomeItem> items = HomeItemsFactory.getDefaultItems(app);
        items.add(new HomeItem().setName("Maps").setPackageName("org.example.maps"));
        // The home adapter and the edit screen's adapter share a simple name, so the second is
        // written with its full package.
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{new HomeRecyclerViewAdapter(app, items),
                new com.calrorex.sensor.view.home.edit.HomeRecyclerViewAdapter(app, items)}) {
            // One holder is bound twice, as a RecyclerView does when it reuses a view. The check
            // is that the image set by the first bind is cleared by the second.
            RecyclerView.ViewHolder card = adapter.createViewHolder(new FrameLayout(app), 0);
            adapter.bindViewHolder(card, 0);
            adapter.bindViewHolder(card, 2);
            assertNull(((ImageView) card.itemView.findViewById(R.id.image_view_title)).getDrawable());
        }
    }

    /**
     * Registers a package whose label becomes the card title, plus a launcher activity so the app
     * counts as launchable.
     */
    private void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The component is declared first and only then given a MAIN and LAUNCHER filter, so
        // queries for launcher activities match it.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Idling first lets pending adapter updates and layout run before the children are read.
     */
    private static RecyclerView cards(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view_home);
    }

    /**
     * Only the rows laid out at this moment are searched. A missing title fails the test with that
     * title in the message.
     */
    private static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text_view_title)).getText().toString())) {
                return row;
            }
        }
        // The thrown AssertionError fails the test with the missing title named.
        throw new AssertionError("No card " + title);
    }
}
