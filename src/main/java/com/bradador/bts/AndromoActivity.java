package com.bradador.bts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook and installs the
 * layout's toolbar (R.id.toolbar) as the action bar, with Up to the first parent screen of
 * getParentClassNamesArray() that the app declares. Once the screen's own onCreate is done it
 * hears onToolbarSwatchReady(-1, -1): the app has no palette, so the screen takes its colours from
 * the theme. When the screen is up, onDelayedAdLoad() runs once.
 *
 * This class uses no managed dialog ids, permission request codes or activity request codes: the
 * screens own them all.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Tells whether a screen can go Up to a parent screen. One instance is shared by all screens. */
	public static class ParentChecker {
		/**
		 * True when the screen names a parent screen that the app declares. style names the
		 * navigation style the screen asks for; the app has only one ("material"), so it decides
		 * nothing.
		 */
		public boolean isReachable(Context context, String style) {
			return context instanceof AndromoActivity && findParent((AndromoActivity) context) != null;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** The screen's layout hook: it calls setContentView(int) with its layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** A leaf screen rather than a list or section; no screen of this app is one. */
	protected abstract boolean isDetailActivity();

	/** True when the screen colours the window itself; the screens leave it to the theme. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Title and type of the screen for analytics. The app reports to no analytics service. */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether Up is shown and leads to a parent screen. */
	protected abstract boolean isParentReachable();

	/** Class names of the parent screen; Up goes to the first one the app declares. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		else if (toolbar != null) {
			toolbar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Here the screen's onCreate is done, so its views (the inflated controls) exist.
		onToolbarSwatchReady(-1, -1);
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(@StringRes int resId) {
		// With a support action bar, AppCompat shows the activity's title there.
		setTitle(resId);
	}

	/**
	 * The toolbar's background and text colours, -1 for none. The app has no palette, so it is
	 * always called with -1, -1.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Ads may be loaded now. The screens load theirs; the base has none. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) after it inflated its items. addDefaultItems asks
	 * for the base's own items; the base has none to add.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		Intent parent = isParentReachable() ? findParent(this) : null;
		if (parent == null) {
			onBackPressed();
			return true;
		}
		parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(parent);
		finish();
		return true;
	}

	/** An intent for the first parent screen that the app declares, or null. */
	private static Intent findParent(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		for (int i = 0; names != null && i < names.length; i++) {
			Intent intent = new Intent().setClassName(activity, names[i]);
			if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
				return intent;
			}
		}
		return null;
	}
}
