/*
 * Lists every activity that the package manager reports for this package except the launcher
 * itself, as labelled rows in a two-column grid. A tap starts the chosen activity by class name.
 * The list is filled before the adapter is set, so the adapter only ever reads the finished list.
 */
package com.mivorio.dev614544.app620622;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 000, the launcher: every station screen that the manifest declares, by its label, in a
 * grid. A tap opens that screen, and Up from a screen comes back here.
 */
public class Dashboard extends MivorioActivity {

	private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate calls the setContentView() hook below, which inflates audio_main, so
		// the recycler lookup further down finds its view.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		try {
			ActivityInfo[] activities = getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				// Matching by class name keeps the launcher out of its own grid; if the package
				// lookup fails, the list stays empty and the grid is built with no rows.
				if (!info.name.equals(getClass().getName())) {
					screens.add(info);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// ViewHolder is abstract, hence the empty anonymous subclass; each row's title
				// view is looked up again when it is bound.
				return new RecyclerView.ViewHolder(
						LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
				final ActivityInfo info = screens.get(position);
				((TextView) holder.itemView.findViewById(R.id.row_title)).setText(info.loadLabel(getPackageManager()));
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The class name is resolved within this application's package, so only
						// activities declared there can be opened this way.
						startActivity(new Intent().setClassName(Dashboard.this, info.name));
					}
				});
			}

			@Override
			public int getItemCount() {
				return screens.size();
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
