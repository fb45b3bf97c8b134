/*
 * Reads the device's external image store through a ContentResolver and returns its pictures as
 * ImageChooseItem rows, each paired with a thumbnail path looked up from the thumbnail table. One
 * shared instance is created lazily. init must be called with a Context before building the list,
 * since the resolver is only set there.
 */
package com.tellator.buyplus.bean;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the pictures of the device gallery (MediaStore) as ImageChooseItem.
 */
public class AlbumHelper {

	private static AlbumHelper instance;
	private ContentResolver cr;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * All gallery pictures, newest first, with their thumbnails where the gallery has one. Those
	 * whose path is among alreadyChosen are left out.
	 */
	public List<ImageChooseItem> buildImagesBucketList(List<ImageChooseItem> alreadyChosen) {
		List<ImageChooseItem> list = new ArrayList<ImageChooseItem>();
		// Paths rather than items are compared, so an entry in alreadyChosen excludes any row with
		// the same path; for example, a chosen "/a.jpg" drops that row.
		Set<String> chosenPaths = new HashSet<String>();
		if (alreadyChosen != null) {
			for (ImageChooseItem item : alreadyChosen) {
				chosenPaths.add(item.imagePath);
			}
		}
		HashMap<String, String> thumbnails = getThumbnails();
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// When the query returns no cursor, the result is an empty list rather than null.
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				// Column 1 is DATA and column 0 is _ID, following the projection order; rows
				// without a path are skipped.
				String path = cursor.getString(1);
				if (path == null || chosenPaths.contains(path)) {
					continue;
				}
				ImageChooseItem item = new ImageChooseItem();
				item.imageId = cursor.getString(0);
				item.imagePath = path;
				// Null when the image has no thumbnail row.
				item.thumbnailPath = thumbnails.get(item.imageId);
				item.type = 0;
				list.add(item);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** image id to thumbnail path */
	private HashMap<String, String> getThumbnails() {
		HashMap<String, String> thumbnails = new HashMap<String, String>();
		Cursor cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null, null,
				null);
		if (cursor == null) {
			return thumbnails;
		}
		try {
			while (cursor.moveToNext()) {
				// If several thumbnails share an image id, the last row read wins.
				thumbnails.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return thumbnails;
	}
}
