/*
 * Checks the launcher entry and the app's navigation: the main launcher intent resolves to the
 * dashboard, Up from a screen starts the dashboard and finishes the screen, and the dashboard's
 * grid lists the declared screens by their labels.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void launcherIsTheDashboard() {
		// Limiting the package keeps resolution to this app's activities.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertNotNull(info);
		assertEquals(Dashboard.class.getName(), info.activityInfo.name);
	}

	@Test
	public void upFromAScreenReturnsToTheDashboard() {
		// Built for its side effects: a fresh broadcast manager, inline AsyncTasks and playable
		// media for the screen.
		new Harness();
		Radio173191 screen = Robolectric.buildActivity(Radio173191.class).setup().get();
		MenuItem home = new RoboMenuItem(android.R.id.home);
		assertTrue(screen.onOptionsItemSelected(home));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dashboardListsEveryDeclaredScreenByItsLabel() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		// The grid must be measured and laid out before findViewByPosition can return a row.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 4000);
		ActivityInfo[] declared = dashboard.getPackageManager()
				.getPackageInfo(dashboard.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Expects one fewer row than the activities the package declares.
		assertEquals(declared.length - 1, grid.getAdapter().getItemCount());
		TextView first = grid.getLayoutManager().findViewByPosition(0).findViewById(R.id.row_title);
		assertTrue(first.getText().toString(), first.getText().toString().startsWith("Radio 173"));
	}
}
