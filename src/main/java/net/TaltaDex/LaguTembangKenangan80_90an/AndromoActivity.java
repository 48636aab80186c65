/*
 * Shared base for the app's screens. onCreate asks the subclass to set its layout. Then, unless
 * isToolbarEnabled says no, it installs the toolbar view as the action bar and shows the Up button
 * only when isParentReachable allows it. After creation, onToolbarSwatchReady always receives -1
 * for both colors. Pressing Up on a reachable screen starts MainActivity and finishes this screen;
 * every other menu item goes to the framework.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, whose Up button leads
 * back to the launcher when the launcher lists the screen, and hands the toolbar colors to the
 * screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent, the launcher, can be reached from it: the launcher's
	 * list, getParentClassNamesArray(), holds the screen. The style names the look the screen
	 * asks for; every screen here has the one look.
	 */
	static class ParentChecker {
		boolean isReachable(AndromoActivity activity, String style) {
			// The style argument plays no part. The runtime class's full name is looked up, so a
			// subclass of a listed screen matches only if it is listed too.
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the screen is built, with the toolbar's background and title colors; -1 stands
	 * for the theme's own colors.
	 */
	protected abstract void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below, or findViewById has no views to
		// search.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without a toolbar view keeps the theme's action bar, which may be none; the
			// null check below covers that case.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has finished, so subclasses can use the views set up there.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The screens inflate their own menu and end here; the shared menu has no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// isParentReachable is checked again here, so Up gets no special handling on a screen that
		// hides the button.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP drops screens above an existing MainActivity, and finish removes this one,
			// so Up does not stack a second launcher.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
