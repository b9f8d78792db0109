/*
 * A plain playlist holder with two separate ways to fill it. PlaylistLoader round-trips it through
 * a JSON object in a private app file: a timestamp, six string fields, and a tracks array of
 * url/title/description/type objects. PlaylistExpander builds one from parallel resource arrays.
 * Both helpers expose volatile flags so another thread can poll or cancel them while they run.
 * Only a load that completes replaces the loader's playlist, which readPlaylist returns. A
 * cancelled or failed load leaves the previous playlist, or null.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and tracks. PlaylistLoader saves it to and loads it from a JSON file in
 * the app's files dir; PlaylistExpander builds one from the four string arrays of the resources.
 */
public class Playlist {
	public String id;
	public String name;
	public String description;
	public String imageUrl;
	public String author;
	public String category;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads or writes one playlist file. A load checks cancelMode before each track and stops
	 * when it is CANCEL.
	 */
	static class PlaylistLoader {
		enum CancelMode { NONE, CANCEL }

		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Volatile so that a cancel set from another thread is seen by the loop in load.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;

		private Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		/**
		 * Not volatile and never reset in this class, so once a load fails the loader keeps
		 * reporting hasFailed().
		 */
		private boolean failed;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, and an IOException for data that
		 * is not a playlist, which also makes hasFailed() true.
		 */
		void load(Context context, String filename) throws IOException {
			loading = true;
			try {
				StringBuilder text = new StringBuilder();
				Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try {
					char[] buffer = new char[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						text.append(buffer, 0, count);
					}
				} finally {
					in.close();
				}

				JSONObject json = new JSONObject(text.toString());
				// getLong and getJSONArray throw JSONException when their key is missing, so a
				// file without timestamp or tracks fails the load; the other fields are optional
				// and come back as null.
				timestamp = json.getLong("timestamp");
				Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
				result.description = json.optString("description", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.author = json.optString("author", null);
				result.category = json.optString("category", null);
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++) {
					// A cancel returns without assigning result, so the loader keeps its previous
					// playlist and hasFailed() stays false.
					if (isCancelled()) {
						return;
					}
					JSONObject item = items.getJSONObject(i);
					result.tracks.add(new AudioItem(item.optString("url", null), item.optString("title", null),
							item.optString("description", null), item.optString("type", null)));
				}
				// Assigned only after every track is parsed, so readPlaylist never sees a
				// half-built list.
				playlist = result;
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				loading = false;
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp, replacing the file.
		 */
		void save(Context context, String filename) throws IOException {
			saving = true;
			try {
				// timestamp changes before the write, so it holds the new time even if the write
				// then fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and come back as null through optString on load.
				json.put("description", playlist.description);
				json.put("imageUrl", playlist.imageUrl);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					JSONObject item = new JSONObject();
					item.put("url", track.url);
					item.put("title", track.title);
					item.put("description", track.description);
					item.put("type", track.type);
					items.put(item);
				}
				json.put("tracks", items);

				Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
				try {
					out.write(json.toString());
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		Playlist readPlaylist(Context context) {
			return playlist;
		}

		boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		boolean hasFailed() {
			return failed;
		}

		boolean isLoading() {
			return loading;
		}

		boolean isSaving() {
			return saving;
		}
	}

	/**
	 * Builds a playlist with the given id, name and metadata whose tracks come index by index from
	 * the four arrays. cancel() stops it before the next track, and build() then gives null.
	 */
	static class PlaylistExpander {
		public String description;
		public String imageUrl;
		public String author;
		public String category;

		private final Playlist playlist;
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * titles, descriptions and trackTypes must each be at least as long as files; a shorter
		 * one throws ArrayIndexOutOfBoundsException at its first missing index. pending turns
		 * false as soon as expansion starts, and cancelled is checked before each track.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			pending = false;
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			return this;
		}

		Playlist build() {
			// A cancel during or after expand discards the result, even when every track was
			// added.
			if (cancelled) {
				return null;
			}
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}
	}
}
