/*
 * Launcher screen. If the intro is not finished, it starts IntroActivity and finishes before any
 * layout is set. Otherwise it sets the toolbar, fills a ViewPager with five fragment tabs linked
 * to a TabLayout, and shows any notification text passed in the intent in a dialog. The settings
 * item opens SettingsActivity.
 */
package com.miveria;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.miveria.fcm.NotificationIntentService;
import com.miveria.fragments.ContactListFragment;
import com.miveria.fragments.DialpadFragment;
import com.miveria.fragments.FavoritesFragment;
import com.miveria.fragments.HistoryFragment;
import com.miveria.fragments.MessagesFragment;
import com.miveria.utilities.StringHelper;

/**
 * The launcher. Until the intro is finished it hands over to IntroActivity; afterwards it shows
 * the five tabs, whose option menus appear in the toolbar next to the settings item.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is set by the intro's last page, so from then on this check passes.
        if (!SecureCallSettings.getInstance().getIsIntroFinished()) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            // Finishing here keeps the main screen out of the back stack behind the intro.
            finish();
            return;
        }

        // The layout is only set on the normal path, so the early return above never builds the
        // tabs.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_main_view_pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_main_tabs);
        // Tab count and titles come from the adapter's getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // A custom notification's text arrives here from NotificationIntentService.
        String pushContent = getIntent().getStringExtra(NotificationIntentService.PUSH_CONTENT);
        // A missing or empty extra shows no dialog.
        if (!StringHelper.isNullOrEmpty(pushContent)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(pushContent)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        // Items other than settings go to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tabs in order: favorites, recent calls, contacts, dialpad and messages.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The length of this array sets the tab count, and its order must match the cases in
         * getItem.
         */
        private final int[] _titles = {
                R.string.tab_favorites,
                R.string.tab_recent,
                R.string.tab_contacts,
                R.string.tab_dialpad,
                R.string.tab_messages};

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return _titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment
            // for that position yet, so each tab is usually built once.
            switch (position) {
                case 0:
                    return new FavoritesFragment();
                case 1:
                    return new HistoryFragment();
                case 2:
                    return new ContactListFragment();
                case 3:
                    return new DialpadFragment();
                // Position 4, the last tab, falls to default and gets the messages fragment.
                default:
                    return new MessagesFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes _titles directly, so a position at or past its length would throw
            // ArrayIndexOutOfBoundsException.
            return getResources().getString(_titles[position]);
        }
    }
}
