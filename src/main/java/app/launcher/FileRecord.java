/*
 * Mutable holder of one file's path, size, type, timestamp, count, flags and offset.
 */
package app.launcher;

public final class FileRecord {
	public String path;
	public long size;
	public int type;
	public long timestamp;
	public int count;
	public int flags;
	public long offset;
}
