/*
 * Holds one album folder's name and the image paths found in it.
 */
package com.alterex.options.common.imagechoose;

import java.util.ArrayList;

/**
 * 一个相册目录及其中的图片
 */
public class ImageGroup {
	private String dirName;
	private ArrayList<String> images = new ArrayList<String>();

	public ImageGroup(String dirName) {
		this.dirName = dirName;
	}

	public String getDirName() {
		return dirName;
	}

	/**
	 * Returns the live list, and ImageLoadTask adds paths to it directly.
	 */
	public ArrayList<String> getImages() {
		return images;
	}
}
