/*
 * Runs SetRingtoneService twice through the harness: once with a file the server serves, set as an
 * alarm sound, and once with a URL that fails. It then checks what each run leaves behind. Bytes
 * the service writes are caught through the shadow resolver, the inserted row's values and the
 * default alarm URI are read back, and a local receiver logs each broadcast in the order it
 * arrives.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	@ClassRule
	public static StationRule station = new StationRule();

	@Test
	public void setsAFileAsTheAlarmSoundOrReportsAnError() {
		Harness harness = new Harness();
		final List<String> answers = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot of the action, so an action ending in
				// ".ERROR" is logged as ERROR.
				answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The resolver belongs to the service the harness gives for that component, so the
		// service's inserts and writes are recorded on this shadow.
		ContentResolver resolver = harness.service(new ComponentName(harness.app, SetRingtoneService.class)).getContentResolver();
		// Row 1 of external audio is the URI later expected as the default alarm sound; bytes
		// written to it land in written.
		shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), written);
		AudioItem item = new AudioItem(station.server.url("/tagged.mp3"), "Tagged tune", "", AudioItem.Type.FILE);
		harness.app.startService(new Intent(harness.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
		AudioItem dead = new AudioItem(station.server.url("/gone.mp3"), "Gone", "", AudioItem.Type.FILE);
		harness.app.startService(new Intent(harness.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, dead)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		// Both requests started above run here, and the order of their broadcasts is what the last
		// assertion checks.
		harness.run();

		// The copied bytes start with the file's ID3 tag header, which shows the content was
		// written through.
		assertEquals("ID3", new String(written.toByteArray(), 0, 3));
		ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
		assertEquals(Environment.DIRECTORY_ALARMS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_ALARM));
		// The good file reports that it was set, and the dead URL reports an error, in that order.
		assertEquals("[RINGTONE_SET, ERROR]", answers.toString());
	}
}
