/*
 * A newline ends a line and is not logged itself, while other characters, carriage returns
 * included, collect in buf. flush and close send any partial line, and empty lines are skipped
 * because flushLine logs only a non-empty buffer.
 */
package app.launcher;

import android.util.Log;

import java.io.Writer;

// Line-buffered Writer that sends each completed line to Logcat under one tag.
public final class LogWriter extends Writer {
  public final StringBuilder buf = new StringBuilder(128);
  public final String tag;
  public LogWriter() { this.tag = "FragmentManager"; }
  public void flushLine() { if (buf.length() > 0) { Log.d(tag, buf.toString()); buf.delete(0, buf.length()); } }
  @Override public void write(char[] c, int off, int len) {
    for (int i = 0; i < len; i++) { char ch = c[off + i]; if (ch == '\n') flushLine(); else buf.append(ch); }
  }
  @Override public void flush() { flushLine(); }
  @Override public void close() { flushLine(); }
}
