package com.mivorio.dev614544.app620622;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;

import station.StationServer;

/**
 * Starts the app in its host, Robolectric, from the launcher: the Dashboard, then the first station
 * screen on it, against the station stand-in on this machine (started here when none is running).
 * It prints what each screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			new Socket("localhost", StationServer.PORT).close();
		} catch (IOException e) {
			new StationServer(StationServer.PORT).start();
		}
		Harness harness = new Harness();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(harness.app.getPackageName());
		ResolveInfo launcher = harness.app.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(harness.app, launcher.activityInfo.name);
		Activity dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
		View first = show(dashboard);
		first.performClick();
		Intent open = shadowOf(dashboard).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(open.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, open).setup().get();
		harness.run();
		show(screen);
		System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
				+ " (" + harness.audioService.getState() + ", " + harness.audioService.getCurrentItem().uri + ")");
	}

	/** Prints the screen's title and its list rows; returns the first row. */
	private static View show(Activity activity) {
		System.out.println(activity.getClass().getSimpleName() + ": " + ((android.support.v7.app.AppCompatActivity) activity)
				.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 20000);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = list.getLayoutManager().findViewByPosition(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.row_description)).getText());
		}
		return list.getLayoutManager().findViewByPosition(0);
	}
}
