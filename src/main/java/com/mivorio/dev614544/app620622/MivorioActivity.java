package com.mivorio.dev614544.app620622;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass gives its layout through the setContentView() hook, the base
 * sets up the toolbar from it, offers Up to the parent screen named by getParentClassNamesArray(),
 * and tells the subclass the toolbar colours once its onCreate has returned.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MILLIS = 2000L;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Tells whether an activity's parent screen can be opened. */
	public static class ActivityHelper {
		/**
		 * True when the first parent class name resolves to an activity of this application. The
		 * tag names the look the caller was built for and changes nothing.
		 */
		public boolean isReachable(MivorioActivity activity, String tag) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass's onCreate has returned, so its views are in place. The background is the
		// toolbar's primary colour; the text colour is left to the toolbar theme (-1).
		TypedValue value = new TypedValue();
		int background = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
		if (getHandleCustomWindowColor() && background != -1) {
			getWindow().setStatusBarColor(background);
		}
		onToolbarSwatchReady(background, -1);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the subclass's layout; called by onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** Called once the toolbar colours are known; -1 means the theme's own colour. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Called some time after creation, when an ad may be loaded. */
	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean clear) {
		if (clear) {
			menu.clear();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Fully qualified class names of the parent screens; the first one is opened by Up. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}
}
