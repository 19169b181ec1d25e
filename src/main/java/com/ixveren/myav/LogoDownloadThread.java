/*
 * Reads a list of file names from the logo server, one a line. For each name it fetches the image
 * over HTTP, decodes it, scales it and writes it under the same name into the app's files folder.
 * The finally block always clears GlobalState.logoServiceRunning and stops the service, whether
 * the list was read fully or an IOException ended it, so a later start can download again.
 */
package com.ixveren.myav;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Downloads the channel logos listed in logoServer/prodnum/logos.txt, scales each to 64x64 and
 * saves it as PNG in the files folder, then stops the service.
 */
public class LogoDownloadThread implements Runnable {
	ResizeChanService service;
	int prodnum;

	public LogoDownloadThread(ResizeChanService service, int prodnum) {
		this.service = service;
		this.prodnum = prodnum;
	}

	@Override
	public void run() {
		String base = PreferenceManager.getDefaultSharedPreferences(service)
				.getString("logoServer", "http://127.0.0.1:8080/logos") + "/" + prodnum + "/";
		try {
			BufferedReader list = new BufferedReader(new InputStreamReader(new URL(base + "logos.txt").openStream(), "UTF-8"));
			String name;
			// Blank lines, after trimming, are skipped. An IO failure on any one logo ends the
			// whole loop, so the names after it are not fetched.
			while ((name = list.readLine()) != null) {
				name = name.trim();
				if (name.length() == 0) {
					continue;
				}
				InputStream in = new URL(base + name).openStream();
				Bitmap logo = BitmapFactory.decodeStream(in);
				in.close();
				FileOutputStream out = new FileOutputStream(new File(service.getFilesDir(), name));
				Bitmap.createScaledBitmap(logo, 64, 64, true).compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				System.out.println("Logo saved " + name);
			}
			list.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GlobalState.logoServiceRunning = false;
			service.stopSelf();
		}
	}
}
