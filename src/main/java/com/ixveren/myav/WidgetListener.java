/*
 * On every update, rebuilds the views for each widget of this provider. It binds the volume,
 * power, channel and mute buttons to broadcasts that carry a do_action value to NoteListener, and
 * the logo to an intent that launches MyAV. One Intent object is rewritten for every button. Each
 * binding has its own request code: 0 to 5 and 7 for broadcasts, 6 for the activity.
 */
package com.ixveren.myav;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixveren.myav_yamaha2_trial.R;

public class WidgetListener extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		System.out.println("Widget");
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetListener.class))) {

			// The loop visits every widget id the manager reports for this provider, not only the
			// passed appWidgetIds, which are just copied into the extras.
			RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);		
	    	Intent intent = new Intent(context, NoteListener.class);
	    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	
	    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  appWidgetIds);
	    	intent.putExtra("do_action", "VOLUP");
	    	// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
	    	// request code. The codes must stay unique, or a later do_action would overwrite an
	    	// earlier button's.
	    	PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	widgetViews.setOnClickPendingIntent(R.id.volUp, pendingintent);
		    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		    	intent.putExtra("do_action", "VOLDOWN");
		    	pendingintent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				widgetViews.setOnClickPendingIntent(R.id.volDown, pendingintent);
		        // The views are pushed several times per widget, and each push holds only the
		        // bindings made so far. The final push after MUTE holds them all.
		        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		    	intent.putExtra("do_action", "ALLPOWERON");
		    	pendingintent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				widgetViews.setOnClickPendingIntent(R.id.powerOn, pendingintent);
		        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
		        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		    	intent.putExtra("do_action", "ALLPOWEROFF");
		    	pendingintent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				widgetViews.setOnClickPendingIntent(R.id.powerOff, pendingintent);
	    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	    	intent.putExtra("do_action", "CHANNELUP");
	    	pendingintent = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			widgetViews.setOnClickPendingIntent(R.id.chanup, pendingintent);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	    	intent.putExtra("do_action", "CHANNELDOWN");
	    	pendingintent = PendingIntent.getBroadcast(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			widgetViews.setOnClickPendingIntent(R.id.chandown, pendingintent);
			Intent mainIntent = new Intent(context, MyAV.class);
			mainIntent.setAction(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pendingIntentmain = PendingIntent.getActivity(context, 6,
					mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			widgetViews.setOnClickPendingIntent(R.id.MyAVlogo, pendingIntentmain);
			
			appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	    	intent.putExtra("do_action", "MUTE");
	    	pendingintent = PendingIntent.getBroadcast(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			widgetViews.setOnClickPendingIntent(R.id.mute, pendingintent);
			appWidgetManager.updateAppWidget(appWidgetId, widgetViews);

			}
	}

	


}
