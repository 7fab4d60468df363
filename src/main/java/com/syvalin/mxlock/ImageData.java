/*
 * One gallery photo: its media id, file path and selection slot (-1 when not selected).
 */
package com.syvalin.mxlock;

class ImageData {
	int photoID;
	String photoPath;
	String label;
	int select;
	int count;
}
