/*
 * Checks under Robolectric that the activity and the widget hand their work to the right
 * components. The first test needs the layout tables filled before the activity is built. It then
 * checks that the activity asks for UpnpListener and tracks resume and pause through
 * MyAVrunninglistener. The second test builds the widget view and clicks every button.
 */
package com.ixveren.myav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.ixveren.myav_yamaha2_trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyAVTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startLoadsLayoutsAndAsksForTheListener() {
		// These asserts run before the activity is set up, so the tables must already hold layout
		// 0's first code and mark layout 0 as the AVR layout.
		assertEquals("VOL=Up", MyAV.buttonCodes[0][0][0]);
		assertEquals(0, MyAV.avrLayout);
		ActivityController<MyAV> activity = Robolectric.buildActivity(MyAV.class).setup();
		assertEquals(UpnpListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(MyAVrunninglistener.getResumed());
		activity.pause();
		assertFalse(MyAVrunninglistener.getResumed());
	}

	@Test
	public void widgetButtonsBroadcastToNoteListenerAndLogoOpensMyAV() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetListener.class, R.layout.widget_layout));
		int[] buttons = {R.id.volUp, R.id.volDown, R.id.powerOn, R.id.powerOff, R.id.chanup, R.id.chandown, R.id.mute};
		for (int button : buttons) {
			widget.findViewById(button).performClick();
		}
		// One broadcast per click: seven buttons give seven intents, each addressed to
		// NoteListener with a do_action extra.
		assertEquals(buttons.length, shadowOf(app).getBroadcastIntents().size());
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertEquals(NoteListener.class.getName(), sent.getComponent().getClassName());
			assertNotNull(sent.getStringExtra("do_action"));
		}
		// The logo click starts the activity instead of sending a broadcast.
		widget.findViewById(R.id.MyAVlogo).performClick();
		assertEquals(MyAV.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
