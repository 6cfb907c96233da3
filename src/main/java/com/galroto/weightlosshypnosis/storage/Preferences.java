/*
 * Persists the app's small state in one private SharedPreferences file: a registered flag, a
 * rating-shown flag, per-song values and a map of current downloads. Each per-song value is stored
 * under a fixed prefix plus the song id, such as "token_song_" + songId, so a getter reads a
 * setter's value only when both build the same key. Every write opens an editor, sets one value
 * and commits it at once, so each setter stands alone and needs no call order.
 */
package com.galroto.weightlosshypnosis.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Preferences {

	private SharedPreferences mPrefs;
	
	public Preferences (Context context) {
		// The file is named after the package, and MODE_PRIVATE limits it to this app.
		mPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public void setRegistered() {
		SharedPreferences.Editor ed = mPrefs.edit();
		final String prefName = "registered_user";
		ed.putBoolean(prefName, true);
		// commit writes synchronously on the calling thread, and every setter below repeats this
		// pattern.
		ed.commit();
	}
	
	public boolean isRegistered() {
		final String prefName = "registered_user";
		return mPrefs.getBoolean(prefName, false);
	}
	
	public void putToken(String songId, String token) {
		SharedPreferences.Editor ed = mPrefs.edit();
		// A null songId still yields a key, "token_song_null", because string concatenation prints
		// null.
		final String prefName = "token_song_" + songId;
		ed.putString(prefName, token);
		ed.commit();
	}

	// signature of token
	public void putSignature(String songId, String token) {
		SharedPreferences.Editor ed = mPrefs.edit();
		final String prefName = "signature_song_" + songId;
		ed.putString(prefName, token);
		ed.commit();
	}
	
	public void putConfirmation(String songId, boolean confirmed) {
		SharedPreferences.Editor ed = mPrefs.edit();
		final String prefName = "confirm_song_" + songId;
		ed.putBoolean(prefName, confirmed);
		ed.commit();
	}
	
	public void putLocation(String songId, String path) {
		SharedPreferences.Editor ed = mPrefs.edit();
		final String prefName = "location_song_" + songId;
		ed.putString(prefName, path);
		ed.commit();
	}
	
	public void putDownloads(HashMap<String, String> currentDownloads) {
		// Each entry becomes key, comma, value, comma, so {"7":"/a"} is stored as "7,/a," and
		// getDownloads splits it back into pairs; an empty map stores the empty string.
		StringBuilder downloadList = new StringBuilder();
		for (Map.Entry<String, String> entry : currentDownloads.entrySet()) {
			downloadList.append(entry.getKey());
			downloadList.append(",");
			downloadList.append(entry.getValue());
			downloadList.append(",");
		}
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("downloadList", downloadList.toString());
		ed.commit();
	}
	
	public String getToken(String songId) {
		final String prefName = "token_song_" + songId;
		// Unlike getHash, a missing token reads as null, not as an empty string.
		return mPrefs.getString(prefName, null);
	}
	
	public boolean getConfirmation(String songId) {
		final String prefName = "confirm_song_" + songId;
		boolean conf = mPrefs.getBoolean(prefName, false);
		Log.i("TAG", "get: confirm_song_"+songId+" "+conf);
		return conf;
	}
	
	public void putHash(String songId, String hash) {
		SharedPreferences.Editor ed = mPrefs.edit();
		final String prefName = "hash_song_" + songId;
		ed.putString(prefName, hash);
		ed.commit();
	}
	
	public String getHash(String songId) {
		final String prefName = "hash_song_" + songId;
		String hash = mPrefs.getString(prefName, "");
		Log.i("TAG", "get: hash_song_"+songId+" "+hash);
		return hash;
	}
	
	public String getLocation(String songId) {
		final String prefName = "location_song_" + songId;
		return mPrefs.getString(prefName, null);
	}
	
	public HashMap<String, String> getDownloads() {
		HashMap<String, String> dowloads = new HashMap<String, String>();
		String downloadList = mPrefs.getString("downloadList", null);
		// A missing or empty list gives an empty map, never null.
		if (downloadList != null && downloadList.length() > 0) {
			// split with -1 keeps empty fields, so "7,," gives ["7","",""] and one entry {7:""}.
			// The odd leftover item after the last comma is ignored.
			String[] splitted = downloadList.split(",", -1);
			for (int i=0; i<splitted.length/2; i++) {
				dowloads.put(splitted[i*2], splitted[i*2+1]);
			}
		}
		return dowloads;
	}

	public boolean getRatingShown() {
		return mPrefs.getBoolean("rating_shown", false);
	}
	public void setRatingShown() {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("rating_shown", true);
		ed.commit();
	}
}
