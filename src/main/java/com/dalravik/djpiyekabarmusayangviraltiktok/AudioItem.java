/*
 * Holds one playlist track's URL, title, description and type as final fields, read by the player
 * screen's rows and by AudioService when it follows the playlist.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * One track of a playlist. The type "stream" marks a live stream that can only be played; any
 * other type is a track file that can also be downloaded.
 */
public class AudioItem {
	public final String url;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
