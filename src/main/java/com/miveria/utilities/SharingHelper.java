package com.miveria.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.miveria.SecureCallSettings;
import com.miveria.models.storage.Contact;

/**
 * Shares a number as a securecall link, which AddContactActivity opens with its name and number
 * query parameters.
 */
public class SharingHelper {
    private static final String SECURE_CALL_URI_SCHEME = "securecall";
    private static final String SECURE_CALL_URI_AUTHORITY = "contact";

    public static void shareMyContact(Activity activity) {
        // The name is null, so the link carries only the number parameter.
        share(activity, null, SecureCallSettings.getInstance().getLocalSecureCallNumber());
    }

    public static void shareContact(Activity activity, Contact contact) {
        share(activity, contact.getName(), contact.getNumber());
    }

    private static void share(Activity activity, String name, String number) {
        Uri.Builder link = new Uri.Builder()
                .scheme(SECURE_CALL_URI_SCHEME)
                .authority(SECURE_CALL_URI_AUTHORITY);

        // A null or empty name is left out, so no empty name parameter is sent.
        if (!StringHelper.isNullOrEmpty(name)) {
            link.appendQueryParameter("name", name);
        }
        // Always unformatted, so a number shown as "1234 abcd" is sent as number=1234ABCD.
        link.appendQueryParameter("number", Utils.unformatFormattedSecureCallNumber(number));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link.build().toString());
        // The chooser lets the user pick the receiving app, with no custom title.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
