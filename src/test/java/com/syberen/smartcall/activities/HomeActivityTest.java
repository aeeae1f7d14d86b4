/*
 * Robolectric tests of the home screen for a signed-in account. They cover the tab named by
 * EXTRA_PAGE, every menu item's target screen and the theme picker. They also cover the group,
 * shop and online panes that open over the tabs and close with back. open is the shared step for
 * those panes: it clicks the menu item, checks that the tabs are hidden and returns the fragment
 * now shown in the container.
 */
package com.syberen.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syberen.smartcall.R;
import com.syberen.smartcall.SignedInAppTest;
import com.syberen.smartcall.fragments.GroupFragment;
import com.syberen.smartcall.fragments.OnlineFragment;
import com.syberen.smartcall.fragments.ShopFragment;
import com.syberen.smartcall.services.SmartXService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.SmartXServer;

public class HomeActivityTest extends SignedInAppTest {

    @Test
    public void opensOnTheTabTheExtraNames() {
        // Page 2 is chosen at start; a later intent with page 1 moves the pager, and an intent
        // with no page extra leaves it where it is.
        Intent intent = new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_PAGE, 2);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        ViewPager pager = home.get().findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        home.newIntent(new Intent(app, HomeActivity.class).putExtra(HomeActivity.EXTRA_PAGE, 1));
        assertEquals(1, pager.getCurrentItem());
        home.newIntent(new Intent(app, HomeActivity.class));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theMenuOpensItsScreens() throws Exception {
        // The settings screens of the calls talk to the running SIP service.
        ServiceController<SmartXService> sip = Robolectric.buildService(SmartXService.class).create();
        // Binding to SmartXService now returns the binder of the service created above, so the
        // settings screens connect to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmartXService.class),
                sip.get().onBind(new Intent(app, SmartXService.class)));
        HomeActivity home = home(0);
        // Kept in insertion order so the menu items are clicked and checked one after another.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.home_menu_new_message, NewMessageActivity.class);
        screens.put(R.id.home_menu_my_account, MyAccountActivity.class);
        screens.put(R.id.home_menu_my_profile, MyProfileActivity.class);
        screens.put(R.id.home_menu_settings, AppSettingActivity.class);
        screens.put(R.id.home_menu_main_settings, MainAppSettingActivity.class);
        screens.put(R.id.home_menu_call_settings, CallSettingActivity.class);
        screens.put(R.id.home_menu_chat_settings, ChatSettingActivity.class);
        screens.put(R.id.home_menu_notif_settings, NotifAppSettingActivity.class);
        screens.put(R.id.home_menu_sip_settings, SIPSettingActivity.class);
        screens.put(R.id.home_menu_contact_us, ContactUsActivity.class);
        screens.put(R.id.home_menu_about, AboutActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            shadowOf(home).clickMenuItem(screen.getKey());
            // Each click must start exactly the screen paired with its item, and that screen must
            // open without finishing itself.
            Intent next = nextStarted();
            assertEquals(screen.getValue().getName(), next.getComponent().getClassName());
            assertFalse(launch(next).isFinishing());
        }
        // The service is only needed by the settings screens checked above.
        sip.destroy();
        // Shop and FAQ both open PurchaseInfoActivity and differ only in the URL they pass.
        shadowOf(home).clickMenuItem(R.id.home_menu_shop);
        assertEquals(SmartXServer.url() + "web/shop", started(PurchaseInfoActivity.class).getStringExtra("param_url_to_shown"));
        shadowOf(home).clickMenuItem(R.id.home_menu_faq);
        assertEquals(SmartXServer.url() + "web/faq", started(PurchaseInfoActivity.class).getStringExtra("param_url_to_shown"));

        shadowOf(home).clickMenuItem(R.id.home_menu_theme);
        // Choosing a colour in the theme picker repaints the toolbar at once.
        pick("Red");
        assertEquals(app.getResources().getColor(R.color.red),
                ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    private Fragment open(HomeActivity home, int item) {
        shadowOf(home).clickMenuItem(item);
        // The pane is placed asynchronously, so the checks come after a pause.
        waitFor(() -> false, 300);
        assertEquals(View.GONE, home.findViewById(R.id.home_tabs_content).getVisibility());
        return home.getSupportFragmentManager().findFragmentById(R.id.home_screen_container);
    }

    @Test
    public void groupsOnlineAndShopOpenOverTheTabsAndBackCloses() {
        HomeActivity home = home(0);
        // Both group items must open a GroupFragment or a ShopFragment over the tabs.
        for (int item : new int[] {R.id.home_menu_groups, R.id.home_menu_shop_groups}) {
            Fragment groups = open(home, item);
            assertTrue(groups instanceof GroupFragment || groups instanceof ShopFragment);
            ViewGroup buttons = groups.getView().findViewById(R.id.group_container);
            buttons.getChildAt(buttons.getChildCount() - 1).performClick();
            // The first button of the pane's container starts the new-group screen.
            buttons.getChildAt(0).performClick();
            started(AddNewGroupActivity.class);
            // Back removes the pane and shows the tabs again.
            home.onBackPressed();
            waitFor(() -> false, 100);
            assertEquals(View.VISIBLE, home.findViewById(R.id.home_tabs_content).getVisibility());
        }

        Fragment online = open(home, R.id.home_menu_online);
        assertTrue(online instanceof OnlineFragment);
        ListView list = online.getView().findViewById(R.id.online_list_view);
        // The online list fills asynchronously; position 1 is clicked only after more than two
        // rows exist.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        list.performItemClick(null, 1, 0);
        started(MessageChatActivity.class);
        ViewGroup buttons = online.getView().findViewById(R.id.online_container);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        buttons.getChildAt(0).performClick();
        // The online pane's first button opens search with open mode 1.
        assertEquals(1, started(SearchActivity.class).getIntExtra("param_open_as", -1));
    }
}
