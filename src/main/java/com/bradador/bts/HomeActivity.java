/*
 * Builds its list view in code rather than from a layout. onCreate resolves each id in TITLES to a
 * string for the list adapter, and a tap's row position picks the class at the same index of
 * SCREENS to start.
 */
package com.bradador.bts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: R.array.activity_000_classes names it as every audio screen's parent. It lists
 * the audio screens by title and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS and TITLES are parallel: entry i of TITLES labels entry i of SCREENS, so a new
	 * screen must be added to both at the same index and the arrays must keep the same length.
	 */
	static final Class<?>[] SCREENS = {
		Audio509067.class,
		Audio510352.class,
		Audio510355.class,
		Audio510364.class,
		Audio510374.class,
		Audio510385.class,
		Audio510422.class,
		Audio510464.class,
		Audio510492.class,
		Audio510495.class,
		Audio510516.class,
		Audio510524.class,
		Audio510535.class,
		Audio510559.class,
	};
	static final int[] TITLES = {
		R.string.Audio509067_activity_title,
		R.string.Audio510352_activity_title,
		R.string.Audio510355_activity_title,
		R.string.Audio510364_activity_title,
		R.string.Audio510374_activity_title,
		R.string.Audio510385_activity_title,
		R.string.Audio510422_activity_title,
		R.string.Audio510464_activity_title,
		R.string.Audio510492_activity_title,
		R.string.Audio510495_activity_title,
		R.string.Audio510516_activity_title,
		R.string.Audio510524_activity_title,
		R.string.Audio510535_activity_title,
		R.string.Audio510559_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		// A view created in code has no id, and without one the framework does not save or restore
		// the list's state when the activity is recreated.
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes titles, which follows TITLES order, so SCREENS[position] is the tapped
		// title's screen; for example, the first row opens Audio509067.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
