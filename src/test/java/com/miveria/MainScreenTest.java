/*
 * Checks the main screen's tab strip. Each of the five tabs, in a fixed order, is titled from its
 * string resource and, once selected and settled, shows its own fragment class. The toolbar's
 * settings action must then start the settings screen.
 */
package com.miveria;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.miveria.fragments.ContactListFragment;
import com.miveria.fragments.DialpadFragment;
import com.miveria.fragments.FavoritesFragment;
import com.miveria.fragments.HistoryFragment;
import com.miveria.fragments.MessagesFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    @Test
    public void tabsShowTheFiveScreensAndTheMenuOpensSettings() {
        MainActivity main = Screens.openMain(0);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.activity_main_tabs);
        int[] titles = { R.string.tab_favorites, R.string.tab_recent, R.string.tab_contacts, R.string.tab_dialpad, R.string.tab_messages };
        Class<?>[] screens = { FavoritesFragment.class, HistoryFragment.class, ContactListFragment.class, DialpadFragment.class, MessagesFragment.class };

        assertEquals(5, tabs.getTabCount());
        // Each tab is selected in turn, and settle runs before the shown fragment is read so the
        // selection has taken effect.
        for (int i = 0; i < 5; i++) {
            assertEquals(main.getString(titles[i]), tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            Screens.settle();
            assertSame(screens[i], Screens.shown(main).getClass());
        }

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // The menu action is run directly, so the check reads the next started activity's
        // component rather than a view.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
