/*
 * Plays audio bundled as app assets from a shared playlist and lets the user install the current
 * item as the default ringtone, alarm or notification sound, or as one contact's ringtone.
 * onCreate picks one of four lists held by MyApplications from the "isFromFavorite" extra and the
 * isAltMode flag, then starts a MediaPlayer on the item at the "position" extra. The next and
 * previous buttons rebuild the player through changeTrack, and a Handler runnable updates the seek
 * bar and elapsed time once a second. A tone button calls requestRingtoneType, which stores the
 * type in pendingRingtoneType, checks storage and system-settings write access, and then lets
 * applyRingtoneType copy the asset through the cache directory into MediaStore. When the system
 * settings screen or the contact picker is shown first, its result callback resumes the same flow
 * from the stored type and currentItem.
 */
package com.ralnevex.nosoundsringtones.activities;

import model.AudioItem;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ralnevex.nosoundsringtones.MyApplications;
import com.ralnevex.nosoundsringtones.R;

import common.AppPaths;
import common.BaseActivity;
import ads.AdDialog;
import ads.BannerAdView;
import permission.PermissionHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnCompletionListener because every player this screen creates registers the activity
 * itself, so the end of any track is handled in onCompletion.
 */
public class RingtonePreviewActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {
    /**
     * Index into playlist, first read from the "position" extra and afterwards moved only by
     * changeTrack, which wraps it around at both ends.
     */
    int currentIndex;
    /**
     * The item that is playing, and the one each set-as action copies; it is reassigned together
     * with currentIndex so the two stay in step.
     */
    private AudioItem currentItem;
    TextView elapsedText;
    TextView durationText;
    TextView titleText;
    ImageView previousButton;
    ImageView nextButton;
    ImageView playPauseButton;
    ImageView secondaryImage;
    ImageView tertiaryImage;
    SearchView searchView;
    SeekBar seekBar;
    Handler handler;
    MediaPlayer mediaPlayer;
    /**
     * Length of the current track in milliseconds, refreshed by updateDurationText whenever a new
     * player is prepared.
     */
    Integer durationMs = 0;
    LinearLayout optionsLayout;
    LinearLayout ringtoneButtonLayout;
    LinearLayout alarmButtonLayout;
    LinearLayout notificationButtonLayout;
    LinearLayout contactButtonLayout;
    Runnable progressRunnable;
    /**
     * Raw list whose elements are cast to AudioItem; onCreate replaces it with a list taken from
     * MyApplications, so the field refers to that shared list rather than a copy of it.
     */
    private ArrayList playlist = new ArrayList();
    /**
     * Assigned in onCreate; both the temporary asset copy and the final ringtone file are written
     * under this path, so it must be set before prepareRingtoneFile runs.
     */
    private String cacheDirectory;

    AdDialog adDialog;
    /**
     * Holds the storage permission that requestRingtoneType asks for on API levels up to R.
     */
    public String [] pendingPermissions;
    private PermissionHelper permissionHelper;
    /**
     * Tone type code waiting for permission: 0 ringtone, 1 alarm, 2 contact, 3 notification.
     * onWriteSettingsResult and requestWriteSettings read it to resume the request that was
     * interrupted.
     */
    int pendingRingtoneType = 0;
    /**
     * Set to true by the contact button just before it requests type 2.
     */
    boolean contactPickPending = false;

    /**
     * Both launchers are registered in onCreate, because the activity result API requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<Intent> writeSettingsLauncher;
    private ActivityResultLauncher<Intent> contactPickerLauncher;
    /**
     * Takes the extension from the path and maps it with MimeTypeMap, so "/cache/tone.mp3" gives
     * "mp3" and then "audio/mpeg". It returns null when the extension has no known type, and that
     * null goes straight into the MIME_TYPE column.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
    // Copies the asset into a temporary file in the cache directory.
    private Uri copyAssetToUri(String assetPath) {
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(assetPath);
            // The name is always "temp_file", so each call overwrites the previous copy;
            // prepareRingtoneFile reads the copy right after this returns.
            File destination = new File(cacheDirectory + "/",  "temp_file");
            OutputStream outputStream = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            outputStream.close();
            // The file Uri is opened again through the ContentResolver in prepareRingtoneFile.
            return Uri.fromFile(destination);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(RingtonePreviewActivity.this, e.getMessage()+"", Toast.LENGTH_SHORT).show();
            return null;
        }
    }
    /**
     * Runs on return from the system write-settings screen. The result code is ignored, and
     * canWrite is checked again, because that screen reports no grant; the stored type is applied
     * only when the permission now holds.
     */
    private void onWriteSettingsResult(ActivityResult result) {
        if (result != null) {
            if (Settings.System.canWrite(this)) {
                applyRingtoneType(pendingRingtoneType);
            }
        }
    }
    /**
     * Acts only on RESULT_OK. It queries the picked contact's Uri for _ID and DISPLAY_NAME, builds
     * the ringtone file from currentItem, and hands both to setAsContactRingtone. Any exception
     * becomes a toast, and the cursor is closed in finally, only after setAsContactRingtone has
     * read from it.
     */
    private void onContactPicked(ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(
                        result.getData().getData(), new String[]{
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME
                        }, null, null, null);
                if (cursor != null) {
                     // The cursor has to sit on its first row before setAsContactRingtone reads
                     // _ID and DISPLAY_NAME from it.
                     cursor.moveToFirst();
                    setAsContactRingtone(
                            prepareRingtoneFile(currentItem),
                            cursor
                    );
                }
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage() + "", Toast.LENGTH_SHORT).show();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * onRetry builds a new dialog by calling this method again, which replaces the adDialog field;
     * the other three callbacks do nothing. releaseAdIfNeeded later dismisses whichever dialog the
     * field holds.
     */
    private void showPromptDialog() {
        adDialog = new AdDialog(this, this, new AdDialog.AdDialogListener() {
            @Override
            public void onRetry() {
                showPromptDialog();
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onClose() {
            }
        });
        adDialog.show(getString(R.string.remove_ads));
    }

    // set/add alarm for phone.
    private void setAsAlarm(File sourceFile, ContentResolver resolver)  {
        // The values mark the entry as an alarm; TITLE is the file name and ARTIST is the app
        // name.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, sourceFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(sourceFile.getAbsolutePath()));
        values.put(MediaStore.MediaColumns.SIZE, sourceFile.length());
        values.put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later, a MediaStore row is inserted first and the audio bytes are then
            // written into it through the returned Uri, because no DATA path is given.
            Uri insert = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream stream = getContentResolver().openOutputStream(insert)) {
                // The file is read in one pass into an array of its full length, and then written
                // to the new entry in a single write.
                int size = (int) sourceFile.length();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(sourceFile));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    stream.write(bytes);
                    stream.close();
                    stream.flush();
                } catch (IOException e) {
                }
                // These lines sit inside the outer try, so they run only when the output stream
                // opened without an exception; they set the entry both through RingtoneManager and
                // as Settings.System.ALARM_ALERT.
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, insert);
                Settings.System.putString(resolver, Settings.System.ALARM_ALERT, insert.toString());
                Toast.makeText(this, "Alarm ringtone is set", Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
            }
        } else {
            // Below API 29 the row points at the cached file through the DATA column, and no bytes
            // are copied.
            values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
            // Deletes any existing row with the same _data path before the insert, so the entry is
            // added fresh.
            getContentResolver().delete(uri, "_data=?", new String[]{sourceFile.getAbsolutePath()});
            // The Uri returned by the insert is made the default alarm directly.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, getContentResolver().insert(uri, values));

            getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath()), values);
            Toast.makeText(this, "Alarm ringtone is set", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sets the given file as the ringtone of the picked contact.
     */
    private void setAsContactRingtone(File sourceFile, final Cursor cursor) {
        // Unlike the other three set-as methods, these values carry no SIZE or ARTIST column.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, sourceFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(sourceFile.getAbsolutePath()));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri insert = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The bytes are copied as in setAsAlarm, but the contact update below sits outside
            // this try and runs even when the copy throws.
            try (OutputStream stream = getContentResolver().openOutputStream(insert)) {
                int size = (int) sourceFile.length();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(sourceFile));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    stream.write(bytes);
                    stream.close();
                    stream.flush();
                } catch (IOException e) {
                }
            } catch (Exception e2) {
            }
            // The contact gets its own values, as the contacts provider takes no media columns. The
            // contact row is matched by the _ID read from the picked cursor.
            ContentValues contactValues = new ContentValues();
            contactValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, String.valueOf(insert));
            // The selection matches the contact by the _ID read from the picked cursor, so only
            // that contact's CUSTOM_RINGTONE changes.
            getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,
                    contactValues,
                    ContactsContract.Contacts._ID + "=" + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)),
                    null);
            // DISPLAY_NAME is read from the same cursor, which is why onContactPicked keeps it
            // open until this method returns.
            Toast.makeText(this, "Ringtone set to: " + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)), Toast.LENGTH_LONG).show();
        } else {
            values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
            Uri newUri = getContentResolver().insert(uri, values);
            // Below API 29, the contact is updated and the toast shown only when the media insert
            // returned a Uri.
            if (newUri != null) {
                // update the contact
                ContentValues contactValues = new ContentValues();
                contactValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,
                        contactValues,
                        ContactsContract.Contacts._ID + "=" + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)),
                        null);
                Toast.makeText(this, "Ringtone set to : " + cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Sets the given file as default notification ringtone.
     */
    private void setAsNotification(File sourceFile) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, sourceFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(sourceFile.getAbsolutePath()));
        values.put(MediaStore.MediaColumns.SIZE, sourceFile.length());
        values.put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name));
        // The values match setAsRingtone except for the IS_NOTIFICATION flag.
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri insert = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream stream = getContentResolver().openOutputStream(insert)) {
                int size = (int) sourceFile.length();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(sourceFile));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    stream.write(bytes);
                    stream.close();
                    stream.flush();
                } catch (IOException e) {
                }
            } catch (Exception e2) {
            }
            // This runs after the try block, so it is reached whether or not the bytes were
            // written; the default notification sound is set to the inserted Uri.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, insert);
            Toast.makeText(this, "Notification ringtone is set", Toast.LENGTH_SHORT).show();
        } else {
            values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
            // Removes an earlier row for the same path before inserting, as in setAsAlarm.
            getContentResolver().delete(uri, "_data=?", new String[]{sourceFile.getAbsolutePath()});
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, getContentResolver().insert(uri, values));
            getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath()), values);
            Toast.makeText(this, "Notification ringtone is set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the given file as default ringtone.
     */
    private void setAsRingtone(File sourceFile) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, sourceFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(sourceFile.getAbsolutePath()));
        values.put(MediaStore.MediaColumns.SIZE, sourceFile.length());
        values.put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name));
        // Same columns as setAsNotification, with IS_RINGTONE as the only flag set.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri insert = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream stream = getContentResolver().openOutputStream(insert)) {
                int size = (int) sourceFile.length();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(sourceFile));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    stream.write(bytes);
                    stream.close();
                    stream.flush();
                } catch (IOException e) {
                }
            } catch (Exception e2) {
            }
            // Like the notification case, this sits outside the try and sets the default ringtone
            // to the new Uri even if the copy threw.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, insert);
            Toast.makeText(this, "Ringtone is set", Toast.LENGTH_SHORT).show();
        } else {
            values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
            // Clears any earlier row for the cached path before the insert whose Uri becomes the
            // default ringtone.
            getContentResolver().delete(uri, "_data=?", new String[]{sourceFile.getAbsolutePath()});
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, getContentResolver().insert(uri, values));
            getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath()), values);
            Toast.makeText(this, "Ringtone is set", Toast.LENGTH_SHORT).show();
        }
    }

    // Method to handle selection of ringtone type and permissions
    private void applyRingtoneType(int ringtoneType) {
        // Dispatches on the stored code. Codes 0, 1 and 3 each build the file from currentItem and
        // write it at once. Code 2 first needs both contact permissions: when either is missing,
        // this call only requests them and returns, and the picker opens only when both are
        // already held.
        if (ringtoneType == 0) {
            // Set as ringtone
            setAsRingtone(prepareRingtoneFile(currentItem));
        } else if (ringtoneType == 1) {
            // Set as alarm
            setAsAlarm(prepareRingtoneFile(currentItem), getContentResolver());
        } else if (ringtoneType == 2) {
            String[] contactPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

            if (!permissionHelper.hasPermissions(contactPermissions)) {
                permissionHelper.requestPermissions(contactPermissions);
            } else {
                pickContact();
            }
        } else if (ringtoneType == 3) {
            // Set as notification
            setAsNotification(prepareRingtoneFile(currentItem));
        }
    }
    /**
     * The type is stored before any check, so the callbacks can resume it later. On API levels up
     * to R, WRITE_EXTERNAL_STORAGE is checked first; without it the call only requests it and
     * returns. Example: on API 30 without that permission nothing is applied on this tap, while on
     * API 31 and above the storage check is skipped and only canWrite matters.
     */
    private void requestRingtoneType(int ringtoneType) {
        pendingRingtoneType = ringtoneType;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                pendingPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!permissionHelper.hasPermissions(pendingPermissions)) {
                permissionHelper.requestPermissions(pendingPermissions);
            } else {
                 if (Settings.System.canWrite(this)) {
                    applyRingtoneType(ringtoneType);
                } else {
                     requestWriteSettings();
                }
            }
        } else {
             if (Settings.System.canWrite(this)) {
                applyRingtoneType(ringtoneType);
            } else {
                 requestWriteSettings();
            }
        }
    }

    /**
     * Dismisses the dialog only when ads are enabled and a dialog exists and is on screen.
     */
    private void releaseAdIfNeeded() {
        if (MyApplications.getInstance().isAdEnabled() && adDialog != null && adDialog.isShowing()) {
            adDialog.dismiss(); // Dialog close kar diya
        }
    }

    /**
     * The player must already be prepared, because getDuration is read from it. Minutes come
     * first, and seconds are the remainder after whole minutes: 83500 ms gives 1 minute and 83 -
     * 60 = 23 seconds, shown as "01:23 " with a trailing space.
     */
    public void updateDurationText(){
        durationMs = mediaPlayer.getDuration();
        // Timer text update
        String playTime = String.format("%02d:%02d ",
                TimeUnit.MILLISECONDS.toMinutes(durationMs),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs)));
        durationText.setText(playTime);

    }

    // Copies the item's audio into the cache directory and asks the media scanner to pick it up.
    File prepareRingtoneFile(AudioItem currentItem){
         // The destination takes the item's file name, so setting the same item again overwrites
         // the same cache file.
         File ringtoneFile = new File(cacheDirectory + "/" + currentItem.getFileName());
        // The asset is copied twice: first into "temp_file" by copyAssetToUri, then read back
        // through the ContentResolver as a file Uri and copied into ringtoneFile.
        Uri uri = copyAssetToUri(currentItem.getAssetPath());
        ContentResolver resolver = getContentResolver();
        try {
            AssetFileDescriptor assetFileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
            try {
                byte[] buffer = new byte[1024];
                InputStream inputStream = assetFileDescriptor.createInputStream();
                FileOutputStream outputStream = new FileOutputStream(ringtoneFile);
                // Reads ahead once and then loops until read returns -1, writing only the bytes
                // actually read.
                int read = inputStream.read(buffer);
                while (read != -1) {
                    outputStream.write(buffer, 0, read);
                    read = inputStream.read(buffer);
                }
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {
        }
        // The scan broadcast is sent and the File returned even when a copy step failed, because
        // the exception handlers above are empty.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(ringtoneFile)));
        return ringtoneFile;
    }

    /**
     * The SeekBar works in whole seconds. A 83500 ms track gives a max of 83. The runnable
     * re-posts itself every second until the next track's timer or onDestroy removes it. It checks
     * mediaPlayer for null because changeTrack can release it.
     */
    protected void startProgressTimer() {
        // Removing the old runnable first keeps only one timer loop alive; without it, each
        // changeTrack would add another once-a-second update.
        handler.removeCallbacks(progressRunnable);
        // Update SeekBar
        seekBar.setMax(mediaPlayer.getDuration() / 1000);
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if(mediaPlayer != null) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // Update SeekBar
                    int progress = mediaPlayer.getCurrentPosition() / 1000;
                    seekBar.setProgress(progress);
                    // Timer text update
                    String playTime = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                            TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)));
                    elapsedText.setText(playTime);
                }
                // The runnable re-posts itself even while mediaPlayer is null, so the loop keeps
                // running across the brief gap during changeTrack.
                handler.postDelayed(progressRunnable, 1000);
            }
        };
        handler.postDelayed(progressRunnable, 1000);
    }

    /**
     * Wraps around at both ends. With 5 items, next from index 4 goes to 0 and previous from 0
     * goes to 4. The old player is released, and stopped first when it is playing at the time of
     * the switch.
     */
    public void changeTrack(boolean isNext) {
        // The index is updated before the old player is touched, so currentItem already names the
        // new track when the player is rebuilt.
        if (isNext) {
            // Next track
            if (currentIndex < playlist.size() - 1) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
        } else {
            // Previous track
            if (currentIndex > 0) {
                currentIndex--;
            } else {
                 currentIndex = playlist.size() - 1;
            }
        }
        currentItem = (AudioItem) playlist.get(currentIndex);
        // Stops the old player only if it is playing, then always releases it and sets the field
        // to null; the play icon is shown until the new player starts.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            playPauseButton.setImageResource(R.drawable.ic_play);
        }


        final AssetManager assetManager = getAssets();
        AssetFileDescriptor audioAssetFd = null;
        try {
            // The asset is opened as a file descriptor with its offset and length, so the player
            // reads straight from the APK; the descriptor is closed after setDataSource and before
            // prepare.
            audioAssetFd = assetManager.openFd(currentItem.getAssetPath());
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioAssetFd.getFileDescriptor(), audioAssetFd.getStartOffset(), audioAssetFd.getLength());
            audioAssetFd.close();
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The completion listener is set again because each track gets a new MediaPlayer, and the
        // old player's registration is lost with it.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        // The regex removes only the final extension, so "bell.tone.mp3" is shown as "bell.tone".
        String newTitle = currentItem.getFileName().replaceFirst("[.][^.]+$", "");

        titleText.setText(newTitle);
        // Both calls read the new player's duration, so they must come after prepare and start.
        startProgressTimer();
         updateDurationText();
        playPauseButton.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Opens the system contact picker; the chosen contact's Uri arrives in onContactPicked.
     */
    public void pickContact() {
        contactPickerLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI));

    }

    @Override
    public void onBackPressed() {
        // Playback stops before finish so the sound ends with the screen.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        finish();
        long now = System.currentTimeMillis();
        long last = MyApplications.getInstance().lastActiveTime;

        // The ad dialog is dismissed only when more than 30 seconds, or 30000 ms, have passed
        // since lastActiveTime. For example, a gap of 45000 ms dismisses it and a gap of 20000 ms
        // leaves it alone.
        long FREQUENCY = 30L;
         if ((now - last) > (FREQUENCY * 1000L)) {
            releaseAdIfNeeded();
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playPauseButton.setImageResource(R.drawable.ic_play);
        seekBar.setProgress(0);
        elapsedText.setText("00:00");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.accentColor));
        setContentView(R.layout.activity_preview);
        bindViews();
        // Both launchers are registered here so the contact picker and the settings screen can be
        // started later from click handlers.
        writeSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onWriteSettingsResult);
        contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactPicked);
        permissionHelper = new PermissionHelper(this);
        // Set before any tone button can be tapped, because every file copy builds its paths from
        // it.
        cacheDirectory = AppPaths.getCacheDirectory(this);
        searchView.setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar);
       setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The index picks the starting item from whichever of the four lists is chosen below.
        currentIndex = this.getIntent().getExtras().getInt("position");
        // Favorites versus the full list comes from the intent extra, and the alt or default
        // variant from MyApplications.isAltMode, giving four possible lists.
        if (this.getIntent().getExtras().getBoolean("isFromFavorite")) {
            if(MyApplications.getInstance().isAltMode) {
                playlist = MyApplications.getInstance().favoritesAlt;

            }
            else {
                playlist = MyApplications.getInstance().favoritesDefault;
            }
        } else {
            if (MyApplications.getInstance().isAltMode) {
                playlist = MyApplications.getInstance().playlistAltMode;

            } else {
                playlist = MyApplications.getInstance().playlistDefault;
            }        }

        // A Handler built this way posts to the thread that created it, here the main thread, so
        // the progress runnable may touch views.
        handler = new Handler();
        currentItem = (AudioItem) playlist.get(currentIndex);
        titleText.setText(
                currentItem.getFileName().replaceFirst("[.][^.]+$", "")
        );
                   // Builds and starts the first player the same way changeTrack does for later
                   // tracks.
                   if (mediaPlayer == null) {
                final AssetManager assetManager = getAssets();
                AssetFileDescriptor audioAssetFd = null;
               try {
                   audioAssetFd = assetManager.openFd(currentItem.getAssetPath());
                   mediaPlayer = new MediaPlayer();
                   mediaPlayer.setDataSource(audioAssetFd.getFileDescriptor(), audioAssetFd.getStartOffset(), audioAssetFd.getLength());
                   audioAssetFd.close();
                   mediaPlayer.prepare();
               } catch (IOException e) {
                   e.printStackTrace();
               }
               mediaPlayer.setOnCompletionListener(this);
               mediaPlayer.start();
                startProgressTimer();
               updateDurationText();

                playPauseButton.setImageResource(R.drawable.ic_pause);
            }

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback and keeps the icon in step: it shows the play icon while paused
                // and the pause icon while playing.
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    mediaPlayer.pause();
                } else {
                    // After a track ends, the position equals the duration, so it seeks to 0 first
                    // and play starts the track over.
                    if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) {
                        mediaPlayer.seekTo(0);
                    }
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause);

                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RingtonePreviewActivity.this.changeTrack(true);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTrack(false);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player. Updates made by the timer arrive with
                // fromUser false, so they never loop back into seekTo. A drag to 42 seeks to 42000
                // ms.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // The four buttons send codes 0 ringtone, 1 alarm, 3 notification and 2 contact;
        // applyRingtoneType reads the same codes.
        ringtoneButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestRingtoneType(0);
                }
            });

        alarmButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRingtoneType(1);
            }
        });

        notificationButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRingtoneType(3);
            }
        });

        contactButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactPickPending = true;
                requestRingtoneType(2);
            }
        });

        // The banner and the prompt dialog appear only when ads are enabled and the ad manager's
        // shouldShow allows it.
        if (MyApplications.getInstance().isAdEnabled() && MyApplications.getInstance().adManager.shouldShow()) {
            LinearLayout bannerAdLayout = findViewById(R.id.adViewBanner);
            new BannerAdView(this, bannerAdLayout);
            showPromptDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the home screen's shared player. Any exception, including one from a null player,
        // is logged and ignored so that destruction always continues. This screen's own player
        // and its progress timer end with it.
        try {
            if (HomeActivity.mediaPlayer.isPlaying()) {
                HomeActivity.mediaPlayer.stop();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        // The timer is removed before release; otherwise the runnable, which only checks for null,
        // would call getCurrentPosition on a released player.
        handler.removeCallbacks(progressRunnable);
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow stops the home screen's shared player, ignoring any exception, and then
            // follows the same path as the back button.
            case android.R.id.home:
                try {
                    if (HomeActivity.mediaPlayer.isPlaying()) {
                        HomeActivity.mediaPlayer.stop();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                onBackPressed();
                  return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to PermissionHelper, which handles the grant outcome for both the
        // storage and the contact requests.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true without inflating any items, so the toolbar shows only the up arrow enabled in
     * onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Must run after setContentView, because every id here is looked up in activity_preview, and
     * before onCreate uses any of these views.
     */
    public void bindViews() {
        durationText = findViewById(R.id.durationText);
        playPauseButton = findViewById(R.id.playPauseButton);
        optionsLayout = findViewById(R.id.optionsLayout);
        ringtoneButtonLayout = findViewById(R.id.ringtoneButtonLayout);
        alarmButtonLayout = findViewById(R.id.alarmButtonLayout);
        notificationButtonLayout = findViewById(R.id.notificationButtonLayout);
        contactButtonLayout = findViewById(R.id.contactButtonLayout);
        searchView = findViewById(R.id.searchView);
        previousButton = findViewById(R.id.previousButton);
        secondaryImage = findViewById(R.id.secondaryImage);
        tertiaryImage = findViewById(R.id.tertiaryImage);
        nextButton = findViewById(R.id.nextButton);
        elapsedText = findViewById(R.id.elapsedText);
        seekBar = findViewById(R.id.seekBar);
        titleText = findViewById(R.id.titleText);
    }

    /**
     * Checks canWrite again and applies the stored type at once when it already holds; otherwise
     * it opens the system screen for this package, and onWriteSettingsResult continues from there.
     */
    public void requestWriteSettings() {
         if (Settings.System.canWrite(this)) {
            applyRingtoneType(pendingRingtoneType);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            writeSettingsLauncher.launch(intent);
        }
    }


}
