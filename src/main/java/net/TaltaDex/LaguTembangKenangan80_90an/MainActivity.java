/*
 * Two parallel string arrays drive the list: activity_000_titles gives the row labels and
 * activity_000_classes gives, at the same position, the fully qualified class that row opens.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's sections, activity_000_classes, under their titles, and opens
 * the one tapped; a player screen starts as an activity, a store link runs its intent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView sections = new ListView(this);
		sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		sections.setOnItemClickListener(this);
		setContentView(sections);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The class name is looked up at the tapped row's position, so the two arrays must
			// have the same order and length.
			Class<?> section = Class.forName(getResources().getStringArray(R.array.activity_000_classes)[position]);
			if (Activity.class.isAssignableFrom(section)) {
				startActivity(new Intent(this, section));
			} else {
				// A non-activity section needs a public no-argument constructor and a public
				// runIntent(Context) method; if either is missing, the reflective failure is
				// rethrown as an IllegalStateException.
				section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
