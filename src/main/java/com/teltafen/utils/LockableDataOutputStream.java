/*
 * Serializes access to one DataOutputStream across threads: each write, flush, size and close call
 * takes a ReentrantLock before touching the stream and releases it in a finally block. To write
 * several values with no other thread's bytes landing in between, pass a callback to
 * useDataOutputStream or wrap the calls in lock() and unlock(). Waits for the lock can be
 * interrupted, so most methods throw InterruptedException.
 */
package com.teltafen.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockableDataOutputStream implements Closeable {

	/**
	 * Runs with the lock held, so a multi-field record is written as one unbroken unit.
	 */
	public interface DataOutputStreamRunnable {
		public void run(DataOutputStream out) throws IOException;
	}

	DataOutputStream out;
	/**
	 * Reentrant, so a thread that already called lock() can still use the write methods; each
	 * nested acquire adds one hold, and the matching unlock() removes it.
	 */
	private Lock lock;

	public LockableDataOutputStream(DataOutputStream out) {
		this.out = out;
		this.lock = new ReentrantLock();
	}

	public LockableDataOutputStream(OutputStream out) {
		this(new DataOutputStream(out));
	}

	@Override
	public void close() throws IOException {
		try {
			lock();
			out.close();
		} catch (InterruptedException e) {
			// If the wait for the lock is interrupted, the stream stays open; the interrupt flag
			// is set again so callers further up still see it.
			Log.w("LockableDataOutputStream", "Interrupted before closing");
			Thread.currentThread().interrupt();
		} finally {
			unlock();
		}
	}

	public void flush() throws IOException, InterruptedException {
		try {
			lock();
			out.flush();
		} finally {
			unlock();
		}
	}

	public void lock() throws InterruptedException {
		lock.lockInterruptibly();
	}

	public int size() throws InterruptedException {
		try {
			lock();
			// The count stops at Integer.MAX_VALUE instead of wrapping around.
			return out.size();
		} finally {
			unlock();
		}
	}

	/**
	 * The ownership check makes this do nothing when lock() threw before acquiring, so every
	 * finally block can call it; without the check, ReentrantLock.unlock would throw
	 * IllegalMonitorStateException and hide the first exception.
	 */
	public void unlock() {
		if (((ReentrantLock) lock).isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	public void useDataOutputStream(DataOutputStreamRunnable runnable) throws IOException,
			InterruptedException {
		try {
			lock();
			runnable.run(out);
		} finally {
			unlock();
		}
	}

	public void write(int b) throws IOException, InterruptedException {
		try {
			lock();
			out.write(b);
		} finally {
			unlock();
		}
	}

	public void write(byte[] b) throws IOException, InterruptedException {
		try {
			lock();
			out.write(b);
		} finally {
			unlock();
		}
	}

	public void write(byte[] b, int off, int len) throws IOException, InterruptedException {
		try {
			lock();
			out.write(b, off, len);
		} finally {
			unlock();
		}
	}

	public void writeBoolean(boolean v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeBoolean(v);
		} finally {
			unlock();
		}
	}

	public void writeByte(int v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeByte(v);
		} finally {
			unlock();
		}
	}

	public void writeBytes(String s) throws IOException, InterruptedException {
		try {
			lock();
			out.writeBytes(s);
		} finally {
			unlock();
		}
	}

	public void writeChar(int v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeChar(v);
		} finally {
			unlock();
		}
	}

	public void writeChars(String s) throws IOException, InterruptedException {
		try {
			lock();
			out.writeChars(s);
		} finally {
			unlock();
		}
	}

	public void writeDouble(double v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeDouble(v);
		} finally {
			unlock();
		}
	}

	public void writeFloat(float v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeFloat(v);
		} finally {
			unlock();
		}
	}

	public void writeInt(int v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeInt(v);
		} finally {
			unlock();
		}
	}

	public void writeLong(long v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeLong(v);
		} finally {
			unlock();
		}
	}

	public void writeShort(int v) throws IOException, InterruptedException {
		try {
			lock();
			out.writeShort(v);
		} finally {
			unlock();
		}
	}

	public void writeUTF(String str) throws IOException, InterruptedException {
		try {
			lock();
			out.writeUTF(str);
		} finally {
			unlock();
		}
	}
}
