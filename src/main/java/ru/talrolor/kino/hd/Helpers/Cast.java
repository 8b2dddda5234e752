/*
 * Lets the user send a video to an external cast or player app. Get probes a fixed list of package
 * names and returns the display labels of those installed. Has checks that the label saved in the
 * DEFAULT_CAST_PLAYER setting is among them, and Launch maps that label back to its package and
 * opens the stream there. Labels and package names appear twice, in Get and in Launch's switch,
 * and the two must stay in step.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;

import ru.talrolor.kino.hd.R;

public class Cast {
	/**
	 * Each lookup sits in its own try because getPackageInfo throws when a package is absent. The
	 * catch skips that label and probing continues, so the result lists installed apps in the
	 * fixed order below, and is empty if none are installed.
	 */
	public static ArrayList<String> Get(Context context) {
		ArrayList<String> FounedCastPlayers = new ArrayList<String>();
		
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		
		try { // AirWire
			pi = pm.getPackageInfo("tv.airwire", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("AirWire");
			 }
		} catch (Exception e) { }
		
		try { // AllCast
			pi = pm.getPackageInfo("com.koushikdutta.cast", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("AllCast");
			 }
		} catch (Exception e) { }
		
		try { // AllConnect
			pi = pm.getPackageInfo("com.tuxera.streambels", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("AllConnect");
			 }
		} catch (Exception e) { }
		
		try { // Any Cast
			pi = pm.getPackageInfo("com.fs.anycast", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("Any Cast");
			 }
		} catch (Exception e) { }
		
		try { // All Screen
			pi = pm.getPackageInfo("com.toxic.apps.chrome", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("All Screen");
			 }
		} catch (Exception e) { }
		
		try { // MegaCast
			pi = pm.getPackageInfo("com.mega.cast", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("MegaCast");
			 }
		} catch (Exception e) { }
		
		try { // VEGA Cast
			pi = pm.getPackageInfo("dkc.video.vcast", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("VEGA Cast");
			 }
		} catch (Exception e) { }
		
		try { // BubbleUPnP
			pi = pm.getPackageInfo("com.bubblesoft.android.bubbleupnp", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("BubbleUPnP");
			 }
		} catch (Exception e) { }
		
		try { // LocalCast
			pi = pm.getPackageInfo("de.stefanpledl.localcast", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("LocalCast");
			 }
		} catch (Exception e) { }	
		
		try { // VLC
			pi = pm.getPackageInfo("org.videolan.vlc", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("VLC");
			 }
		} catch (Exception e) { }
		
		try { // Web Video Cast
			pi = pm.getPackageInfo("com.instantbits.cast.webvideo", 0);
			 if(pi != null) {
				 FounedCastPlayers.add("Web Video Cast");
			 }
		} catch (Exception e) { }
		
		
		return FounedCastPlayers;
	}
	
	public static boolean Has(Context context) {
		boolean has;
		
		has = false;
		
		
		// "no" means no player is chosen; otherwise the saved label must equal one of Get's labels
		// exactly. The loop re-runs Get for the bound and for each comparison.
		if(!Settings.DEFAULT_CAST_PLAYER.get(context).equals("no")) {
			for(int c=0; c<Get(context).size(); c++) {
				if(Settings.DEFAULT_CAST_PLAYER.get(context).equals(Get(context).get(c))) { has = true; }
			}
		}
		
		return has;
	}
	
	public static void Launch(Context context, String URI, String NAME) {
		try {
			 Intent intent = new Intent(Intent.ACTION_VIEW);
			 // The same NAME is put under seven extra keys, so a receiver reading any one of them
			 // gets the title.
			 intent.setDataAndType(Uri.parse(URI), "video/*");
			 intent.putExtra("title", NAME);
			 intent.putExtra(Intent.EXTRA_SUBJECT, NAME);
			 intent.putExtra(Intent.EXTRA_TITLE, NAME);
			 intent.putExtra(Intent.EXTRA_TEXT, NAME);
			 intent.putExtra("filename", NAME);
			 intent.putExtra("file", NAME);
			 intent.putExtra("name", NAME);

			 switch(Settings.DEFAULT_CAST_PLAYER.get(context)) {
				case "AirWire": intent.setPackage("tv.airwire"); break;

				case "AllCast": intent.setPackage("com.koushikdutta.cast"); break;

				case "AllConnect": intent.setPackage("com.tuxera.streambels"); break;

				case "Any Cast": intent.setPackage("com.fs.anycast"); break;

				case "All Screen": intent.setPackage("com.toxic.apps.chrome"); break;

				case "MegaCast": intent.setPackage("com.mega.cast"); break;

				case "VEGA Cast": intent.setPackage("dkc.video.vcast"); break;

				case "LocalCast": intent.setPackage("de.stefanpledl.localcast"); break;

				case "BubbleUPnP": intent.setPackage("com.bubblesoft.android.bubbleupnp"); break;

				case "VLC": intent.setPackage("org.videolan.vlc"); break;

				case "Web Video Cast": intent.setPackage("com.instantbits.cast.webvideo"); break;

				 default: break;
			 }

			 context.startActivity(intent);

			 }
			catch (Exception e){
				// Reached when no app handles the intent or anything above throws, for example
				// when the named package is not installed.
				Toast.makeText(context, R.string.cast_player_not_found, Toast.LENGTH_SHORT).show();
			}
	}
}
