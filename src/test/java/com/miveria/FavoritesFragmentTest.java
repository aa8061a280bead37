/*
 * Opens the favourites tab with two stored contacts, then changes their favourite flags through
 * the repository while the screen stays open. It checks that the list and its empty layout follow
 * each change, and that a tap opens the contact's details.
 */
package com.miveria;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miveria.models.storage.Contact;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the favourites tab lists favourite contacts only and follows data changes. */
public class FavoritesFragmentTest extends ScreensTestCase {

    @Test
    public void listsFavouritesOnlyAndFollowsChanges() throws Exception {
        Contact anna = new Contact("Anna", "1234ABCD", "");
        Contact bob = new Contact("Bob", "2222BBBB", "");
        db().getContacts().add(bob);
        db().getContacts().add(anna);
        MainActivity main = mainOnTab(0);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_favorites_recycler_view);
        View empty = main.findViewById(R.id.fragment_favorites_empty_layout);
        // Neither contact is a favourite yet, so the list is empty and the empty layout is shown.
        assertEquals(0, texts(list, R.id.content_contact_item_name).size());
        assertEquals(View.VISIBLE, empty.getVisibility());

        db().getContacts().addFavorite(bob.getId());
        db().getContacts().addFavorite(anna.getId());
        // Bob was marked first, yet Anna is listed first, so the list is ordered by name.
        assertEquals(Arrays.asList("Anna", "Bob"), texts(list, R.id.content_contact_item_name));
        assertEquals(View.GONE, empty.getVisibility());

        db().getContacts().removeFavorite(anna.getId());
        // Removing a favourite updates the open list without reopening the tab.
        assertEquals(Collections.singletonList("Bob"), texts(list, R.id.content_contact_item_name));

        list.getChildAt(0).findViewById(R.id.content_contact_item_container).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertOpens(ContactDetailsActivity.class, details);
        assertEquals(bob.getId().toString(), details.getStringExtra("contactId"));
    }
}
