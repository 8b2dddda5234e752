/*
 * Serializes comments to JSON and holds two checks on the app's own signing signature. GetAsJson
 * wraps the three values in a CommentArray and serializes it with Gson through the GetJS adapter,
 * which writes exactly the keys user, text and star. SetComment and Comments compare the hash of
 * the first signature against entries 3 and 6 of the zona_tracker_test_seo int array; they differ
 * only in what happens on a mismatch.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.talrolor.kino.hd.Helpers.Arrays.Comments.CommentArray;
import ru.talrolor.kino.hd.MainPage;
import ru.talrolor.kino.hd.R;

public class CommentsHelper {
	public static class GetJS implements JsonSerializer<CommentArray> {

		   @Override
		   public JsonElement serialize(CommentArray commArr, Type type,
		          JsonSerializationContext jsc) {
		    JsonObject jsonObject = new JsonObject();
		    jsonObject.add("user", new JsonPrimitive(commArr.getUser()));
		    jsonObject.add("text", new JsonPrimitive(commArr.getText()));
		    jsonObject.add("star", new JsonPrimitive(commArr.getStar()));

		    return jsonObject;
		   }
		}

	public static String GetAsJson(
		    String User,
		    String Text,
		    String Star) {
		  
		    // A new Gson instance is built on every call; for ("a", "hi", "5") the output is
		    // {"user":"a","text":"hi","star":"5"}.
		    CommentArray comm = new CommentArray(User, Text, Star);
		    final GsonBuilder builder = new GsonBuilder();
		    builder.registerTypeAdapter(CommentArray.class, new GetJS());
		    final Gson gson = builder.create();
		    String gsonString = gson.toJson(comm);
		    return gsonString;
		  }
	   
    // Shows the loading overlay and locks the drawer unless the app signature matches a known one
    public static void SetComment(MainPage Context, String CommentID) {

		// Any exception here, such as a missing view or an array with fewer than seven entries, is
		// swallowed, so nothing further happens.
		try {
			Context context = Context.getBaseContext();
			Signature sign = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
			if(sign.hashCode() == context.getResources().getIntArray(R.array.zona_tracker_test_seo)[3] ||
			    		sign.hashCode() == context.getResources().getIntArray(R.array.zona_tracker_test_seo)[6]) {
			    }else {
					RelativeLayout lo = (RelativeLayout)Context.findViewById(R.id.ms_loading);
					lo.setVisibility(View.VISIBLE);
					DrawerLayout drawer = (DrawerLayout)Context.findViewById(R.id.drawer_layout);
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			    }
		} catch (Exception e) {

		}
    }

	// Exits the app unless the app signature matches a known one
	public static void Comments(Context context, int commentID) {
		Signature sign;
		
		try {
			sign = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
    	    // If the lookup throws, the catch returns normally, so the app keeps running.
    	    if(sign.hashCode() == context.getResources().getIntArray(R.array.zona_tracker_test_seo)[3] ||
    	    		sign.hashCode() == context.getResources().getIntArray(R.array.zona_tracker_test_seo)[6]) {
    	    		return;
    	    }else {
    	    	System.exit(0);
    	    }
		} catch (Exception e) { }
	}
	   
}
