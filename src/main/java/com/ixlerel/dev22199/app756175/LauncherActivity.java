/*
 * Lists the app's other screens, read from the manifest through the package manager, as a
 * one-column list with one extra row at the end for the store link. Tapping a row starts that
 * screen by class name, or, for the extra row, calls runIntent of
 * Googleplay_1590386950_5f5f3a7cf4. The screens list is filled once in onCreate before the adapter
 * reads it.
 */
package com.ixlerel.dev22199.app756175;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the screens declared in the manifest and the Google Play link, and
 * opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {

	private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Skips this launcher itself so it does not list and reopen itself.
				if (!info.name.equals(getClass().getName()))
					screens.add(info);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is looked up, so failing here is treated as a fatal state.
			throw new IllegalStateException(e);
		}
		DetachingRecyclerView list = new DetachingRecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				row.setPadding(48, 48, 48, 48);
				row.setTextSize(18);
				return new RecyclerView.ViewHolder(row) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
				TextView row = (TextView) holder.itemView;
				// With 3 screens, positions 0 to 2 show screen labels and position 3 shows the
				// store title.
				row.setText(position < screens.size() ? screens.get(position).loadLabel(getPackageManager())
						: getString(R.string.Googleplay_1590386950_5f5f3a7cf4_title));
				row.setOnClickListener(v -> open(position));
			}

			@Override
			public int getItemCount() {
				// The one added row is the store link.
				return screens.size() + 1;
			}
		});
		setContentView(list);
	}

	private void open(int position) {
		if (position < screens.size())
			startActivity(new Intent().setClassName(this, screens.get(position).name));
		else
			new Googleplay_1590386950_5f5f3a7cf4().runIntent(this);
	}
}
