/*
 * Opens MainActivity, takes its section list from the first child of the content frame, and clicks
 * the first three rows in turn. Each click must start the matching player screen. That screen is
 * then built from the very intent that started it, and AppDriver runs the service work it begins.
 * It is checked for two tracks and its toolbar title, and its home button must lead back to the
 * launcher.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherOpensEachPlayerScreenWhichListsItsTracks() throws Exception {
		AppDriver driver = new AppDriver();
		driver.bindable(AudioService.class);
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		// The list has no id lookup here; it is found by position as the first view placed in the
		// content frame.
		ListView sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(5, sections.getCount());
		for (int i = 0; i < sections.getCount(); i++) {
			System.out.println("Launcher row " + (i + 1) + ": " + sections.getItemAtPosition(i));
		}
		Class<?>[] screens = {Audio170290.class, Audio170292.class, Audio170294.class};
		String[] titles = {"Playlist One", "Playlist Two", "Playlist Three"};
		for (int i = 0; i < screens.length; i++) {
			shadowOf(sections).performItemClick(i);
			// getNextStartedActivity takes the intent off the shadow's queue, so each pass sees
			// only the intent started by its own click.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			@SuppressWarnings({"unchecked", "rawtypes"})
			ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity((Class) screens[i], started).setup();
			driver.runServices();
			AndromoActivity screen = controller.get();
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			recycler.measure(0, 0);
			// Measuring and laying out at 1000 by 2000 gives the RecyclerView a size before its
			// adapter and toolbar are inspected.
			recycler.layout(0, 0, 1000, 2000);
			assertEquals(2, recycler.getAdapter().getItemCount());
			assertEquals(titles[i], ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			// Each screen is paused, stopped and destroyed before the next row is clicked, so only
			// one player screen is alive at a time.
			controller.pause().stop().destroy();
		}
	}
}
