/*
 * Runs a two-page guide: the first "got it" button flips the ViewFlipper to its next child, and
 * the second closes the activity. The layout therefore needs button 1 on the first page and button
 * 2 on the last.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.ziaias.courses.R;

public class CourseGuideActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_guide);

		final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.course_guide_flipper);
		Button gotIt1 = (Button)findViewById(R.id.course_guide_got_it_button_1);
		Button gotIt2 = (Button)findViewById(R.id.course_guide_got_it_button_2);

		gotIt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.showNext();
			}
		});

		gotIt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything shows an empty options menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
