package com.miveria;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miveria.models.SecureCallContext;
import com.miveria.utilities.SCDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** What the screen tests share: the main screen on a tab, list rows, dialogs and their buttons. */
public abstract class ScreensTestCase extends AppTestCase {

    static SCDbHelper db() {
        return SCDbHelper.getInstance();
    }

    static void finishIntro() {
        SecureCallSettings.getInstance().setIsIntroFinished(true);
        SecureCallSettings.getInstance().commit();
    }

    static void waitForLogin() throws Exception {
        // waitFor, from AppTestCase, blocks until the condition holds.
        waitFor(() -> SecureCallContext.getInstance().isLoggedIn());
    }

    /** The main screen after the intro, showing the tab; resuming it connects. */
    static MainActivity mainOnTab(int tab) throws Exception {
        finishIntro();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_view_pager)).setCurrentItem(tab, false);
        // The condition already holds, so this only lets waitFor idle the main looper. That runs
        // the page change and the connect started by the resume.
        waitFor(() -> true);
        return main;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of one view in every row, in list order, once the list is laid out. */
    static List<String> texts(RecyclerView list, int textId) throws Exception {
        // Rows exist only after a layout pass. Reading earlier would give no rows or stale ones.
        waitFor(() -> !list.isLayoutRequested());
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i).findViewById(textId)));
        }
        return texts;
    }

    /** Long-presses the row's view and returns the dialog it opens. */
    static Dialog longPress(RecyclerView list, int position, int viewId) throws Exception {
        waitFor(() -> !list.isLayoutRequested());
        // position is a child index among the laid-out rows, not an adapter position. The two
        // agree only while the list is at its top.
        list.getChildAt(position).findViewById(viewId).performLongClick();
        return latestDialog();
    }

    static Dialog latestDialog() throws Exception {
        // The latest dialog may be an earlier, dismissed one, so it must also be showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog showing the message. */
    static Dialog dialogSaying(String message) throws Exception {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Dialogs without a message view, such as list or custom ones, never match, and the
            // wait goes on.
            TextView view = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            return view != null && dialog.isShowing() && message.equals(view.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the dialog (a row) and lets the click's work run. */
    static void click(Dialog dialog, int viewId) throws Exception {
        dialog.findViewById(viewId).performClick();
        waitFor(() -> true);
    }

    static void press(Dialog dialog, int which) throws Exception {
        // Handles both platform and support AlertDialogs; any other Dialog throws
        // ClassCastException. which is a DialogInterface.BUTTON_* constant.
        Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Lets the click's posted work run before the caller checks its effects.
        waitFor(() -> true);
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        // Compares class names only; a null component throws instead of failing the assertion.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** The text a send intent (inside its chooser) shares. */
    static String sharedText(Intent chooser) {
        // A chooser carries the real send intent under EXTRA_INTENT, and the text lies in that
        // inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
