/*
 * Robolectric tests of the set-as buttons on the preview screen: ringtone, alarm and notification,
 * the system page for writing settings, and a contact's ringtone including the contacts permission
 * request. A single test content provider is registered under both the media store and contacts
 * authorities. It keeps each inserted media row, serves their file bytes from the cache directory,
 * and records the one contact update it receives, so the tests can check what the screen wrote.
 */
package com.ralnevex.nosoundsringtones.activities;

import static com.ralnevex.nosoundsringtones.activities.RingtonePreviewActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.ralnevex.nosoundsringtones.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SetAsTest {
    /** The device's media store and contacts, as these tests give them. */
    public static class DeviceProvider extends ContentProvider {
        /**
         * Inserted rows in order. Row n has the id n, starting from 1.
         */
        final List<ContentValues> media = new ArrayList<>();
        final MatrixCursor contacts = new MatrixCursor(new String[]{
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
        ContentValues contactUpdate;
        String contactSelection;

        @Override public boolean onCreate() { return true; }
        /**
         * The id returned is the list size after the add, so the first insert comes back as
         * FIRST_MEDIA.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            media.add(values);
            return ContentUris.withAppendedId(uri, media.size());
        }
        /**
         * Contact uris have no type. A media id is mapped to its list index by subtracting 1, and
         * the MIME type the screen inserted is returned.
         */
        @Override public String getType(Uri uri) {
            return ContactsContract.AUTHORITY.equals(uri.getAuthority()) ? null
                    : media.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Bytes the screen writes through this uri land in the cache file media<id>, which
         * assertSetAs reads back.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        File file(long id) { return new File(getContext().getCacheDir(), "media" + id); }
        /**
         * Every query gets the same contacts cursor, whatever the uri, projection or selection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return contacts;
        }
        /**
         * Keeps only the latest update and reports one changed row.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            contactUpdate = values;
            contactSelection = selection;
            return 1;
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * The uri that the first insert returns.
     */
    static final Uri FIRST_MEDIA = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
    DeviceProvider device;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the provider under the media store authority, then registers the same instance
        // for contacts, so both kinds of call reach this one object.
        device = Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, device);
    }

    /**
     * Sets the app op that decides whether this app may write system settings, either allowed or
     * errored.
     */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Position 1 of the default list is bell. After the button is clicked, the default for the
     * type must be the first inserted row and the toast must match. There must also be a bell.ogg
     * copy in the external cache, and the bytes written through the provider must equal the
     * asset's bytes.
     */
    void assertSetAs(int button, int type, String toast) throws Exception {
        RingtonePreviewActivity activity = start(1, false);
        activity.findViewById(button).performClick();
        assertEquals(FIRST_MEDIA, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(new File(app.getExternalCacheDir(), "bell.ogg").exists());
        try (InputStream asset = app.getAssets().open("default/bell.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(device.file(1).toPath()));
        }
    }

    @Test
    public void setsTheItemAsRingtone() throws Exception {
        assertSetAs(R.id.ringtoneButtonLayout, RingtoneManager.TYPE_RINGTONE, "Ringtone is set");
        // The inserted row is flagged as a ringtone.
        assertTrue(device.media.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void setsTheItemAsAlarm() throws Exception {
        assertSetAs(R.id.alarmButtonLayout, RingtoneManager.TYPE_ALARM, "Alarm ringtone is set");
        // The system alarm setting holds the same uri, stored as a string.
        assertEquals(FIRST_MEDIA.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void setsTheItemAsNotification() throws Exception {
        assertSetAs(R.id.notificationButtonLayout, RingtoneManager.TYPE_NOTIFICATION, "Notification ringtone is set");
    }

    @Test
    public void withoutWriteSettingsTheSystemPageOpensAndTheTypeIsAppliedOnlyWhenGranted() {
        allowWriteSettings(false);
        RingtonePreviewActivity activity = start(1, false);
        ShadowActivity shadow = shadowOf(activity);
        // With the app op errored, the alarm button opens the system page for this package instead
        // of setting the tone.
        activity.findViewById(R.id.alarmButtonLayout).performClick();
        Intent page = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals("package:com.ralnevex.nosoundsringtones", page.getDataString());
        // The result comes back while permission is still refused, so nothing is inserted and no
        // toast appears.
        shadow.receiveResult(page, Activity.RESULT_CANCELED, null);
        assertTrue(device.media.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.alarmButtonLayout).performClick();
        page = shadow.getNextStartedActivityForResult().intent;
        // Permission is granted before the result is delivered, and the result code is
        // RESULT_CANCELED. The alarm is still applied, which shows that the screen checks the
        // permission and ignores the result code.
        allowWriteSettings(true);
        shadow.receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals(FIRST_MEDIA, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Alarm ringtone is set", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Grants both contacts permissions so the button goes straight to the contact picker. The
     * given result is then delivered to the screen.
     */
    RingtonePreviewActivity pickContact(int resultCode, Intent data) {
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        RingtonePreviewActivity activity = start(1, false);
        activity.findViewById(R.id.contactButtonLayout).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        shadowOf(activity).receiveResult(picker, resultCode, data);
        return activity;
    }

    @Test
    public void setsThePickedContactsRingtone() {
        // The contact has id 7, matching the picked uri, so the update's selection is _id=7 and it
        // changes only CUSTOM_RINGTONE.
        device.contacts.addRow(new Object[]{7, "Ada"});
        pickContact(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals("_id=7", device.contactSelection);
        assertEquals(Set.of(ContactsContract.Contacts.CUSTOM_RINGTONE), device.contactUpdate.keySet());
        assertEquals(FIRST_MEDIA.toString(), device.contactUpdate.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals("Ringtone set to: Ada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyPickShowsTheErrorAndACancelledOneNothing() {
        Intent data = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7));
        // A cancelled pick does nothing and shows no toast.
        pickContact(Activity.RESULT_CANCELED, data);
        assertNull(ShadowToast.getTextOfLatestToast());
        // An OK pick with no contact rows updates nothing. Reading the empty cursor fails, and the
        // toast shows that failure's message.
        pickContact(Activity.RESULT_OK, data);
        assertNull(device.contactUpdate);
        assertEquals("After last row.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactPermissionsAreRequestedAndARefusalIsToasted() {
        // The contacts permissions are not granted here, so the button asks for them.
        RingtonePreviewActivity activity = start(1, false);
        activity.findViewById(R.id.contactButtonLayout).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                request.requestedPermissions);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A result with a different request code shows no toast. The same refusal under the
        // matching code shows permission_needed.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, refused);
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertEquals(app.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast());
    }
}
