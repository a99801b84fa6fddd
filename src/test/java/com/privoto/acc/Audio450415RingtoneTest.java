package com.privoto.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio450415RingtoneTest
{
    private Audio450415 screen;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        TestHost.audioService();
        screen = TestHost.launch(Audio450415.class).get();
        TestHost.runStartedServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        IntentFilter filter = new IntentFilter("com.privoto.acc.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.privoto.acc.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed)
    {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private boolean select(int group, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    @Test
    public void setsTrackAsDefaultRingtoneNotificationAndAlarm() throws Exception
    {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        byte[] remote = {1, 2, 3, 4};
        try (TestServer server = new TestServer().serve("/remote.ogg", "audio/ogg", remote))
        {
            // Rows 0 and 1 are assets, row 3 the remote track, downloaded.
            String[] tracks = {"track1.ogg", "track2.ogg", "remote.ogg"};
            int[] rows = {0, 1, 3};
            for (int i = 0; i < 3; i++)
            {
                assertTrue(select(i + 1, rows[i]));
                TestHost.runStartedServices();
                assertEquals("com.privoto.acc.SetRingtoneService.RINGTONE_SET", replies.get(i));

                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
                try (Cursor row = screen.getContentResolver().query(uri, null, null, null, null))
                {
                    assertTrue(row.moveToFirst());
                    assertEquals(tracks[i], row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                    assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
                    assertEquals(1, row.getInt(row.getColumnIndex(flags[i])));
                }
                byte[] expected = i < 2 ? read(screen.getAssets().open("Audio450415/" + tracks[i])) : remote;
                assertArrayEquals(expected, read(screen.getContentResolver().openInputStream(uri)));
            }
        }
    }

    private static byte[] read(InputStream in) throws Exception
    {
        try (InputStream input = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageAreRefused() throws Exception
    {
        select(1, 2);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        TestHost.runStartedServices();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void withoutStoragePermissionItIsRequestedFirst() throws Exception
    {
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.runStartedServices();
        assertEquals("com.privoto.acc.SetRingtoneService.RINGTONE_SET", replies.get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogAsksFirst() throws Exception
    {
        allowWriteSettings(false);
        // OK opens the system page; once allowed there, the request goes on.
        select(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.privoto.acc", settings.getDataString());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        TestHost.runStartedServices();
        assertEquals("com.privoto.acc.SetRingtoneService.RINGTONE_SET", replies.get(0));

        // Cancel drops the request: a later return from the settings page resumes nothing.
        allowWriteSettings(false);
        select(3, 1);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        allowWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
        assertEquals(1, replies.size());
    }

    @Test
    public void shareSendsTheRowText()
    {
        select(4, 3);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track http://localhost:18089/remote.ogg",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
