/*
 * Scans the device's external image store on a background thread and groups image paths by the
 * name of their parent folder. The finished groups go to the listener on the main thread.
 */
package com.alterex.options.common.imagechoose;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

/**
 * 扫描手机图片，按所在目录分组
 */
public class ImageLoadTask extends AsyncTask<Void, Void, ArrayList<ImageGroup>> {
	private Context context;
	private OnTaskResultListener listener;

	public ImageLoadTask(Context context, OnTaskResultListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected ArrayList<ImageGroup> doInBackground(Void... params) {
		ArrayList<ImageGroup> groups = new ArrayList<ImageGroup>();
		// Newest-modified-first order puts each folder's newest image first and orders the folders
		// by the time of their newest image.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor gives an empty list instead of an error.
		if (cursor == null) {
			return groups;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			File parent = new File(path).getParentFile();
			// Folders are keyed by name alone, so two folders with the same name in different
			// places share one group. A path with no parent goes into a group named "".
			String dirName = parent == null ? "" : parent.getName();
			ImageGroup group = null;
			// Linear search over the groups found so far.
			for (ImageGroup g : groups) {
				if (g.getDirName().equals(dirName)) {
					group = g;
					break;
				}
			}
			if (group == null) {
				group = new ImageGroup(dirName);
				groups.add(group);
			}
			group.getImages().add(path);
		}
		cursor.close();
		return groups;
	}

	@Override
	protected void onPostExecute(ArrayList<ImageGroup> result) {
		// Always reports success with an empty message, even when the list is empty.
		listener.onResult(true, "", result);
	}
}
