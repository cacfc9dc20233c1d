/*
 * Runs a background thread that serializes queued ResponseObjects and writes each one to the
 * DataOutputStream handed over by notifyConnectionOk. Producers call addToQueue,
 * addToQueueInternal or addPing, which record the work and wake the thread through monitor. The
 * run loop also wakes on its own every waitTimeout milliseconds. While the state is disconnected
 * or the parent is reconnecting, nothing is written and queued messages stay in place. A write
 * failure marks the writer disconnected and, unless notifyConnectionLost was already called,
 * reports to the parent, so setParent must be called before the first failure.
 */
package fenvonia;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import fenvonia.objects.ResponseObject;

public class Writer implements Runnable {

	private StbSocketCommunicatorInternal parent;

	/**
	 * Used only for wait/notify between producers and the run loop; the queue itself is guarded by
	 * messageQueueLock.
	 */
	private Object monitor = new Object();

	private int maxQueueSize = 1000;

	/**
	 * Milliseconds the run loop sleeps at most without a notify before it checks the queue again.
	 */
	private long waitTimeout = 20000;

	private static final byte STATE_DISCONECTED = 1;

	private static final byte STATE_CONNECTION_OK = 2;

	private static final byte STATE_PARENT_CONNECTING = 3;

	/**
	 * The run loop exits only after this is set to true.
	 */
	boolean stop = false;

	private DataOutputStream out;

	private byte state = STATE_DISCONECTED;

	/**
	 * Set by addPing and cleared by run once the ping bytes are written; a flag rather than a
	 * queue, so several addPing calls before a wakeup produce one ping.
	 */
	private boolean hasPing = false;

	private long timesAddCalled = 0;
	private long timesWriteNext = 0;

	private Object messageQueueLock = new Object();

	private Log logger;

	private Vector messageQueue;

	public Writer(int maxQueueSize, long waitTimeout, Log logger) {
		this.logger = logger;
		this.maxQueueSize = maxQueueSize;
		// The initial capacity only; the Vector can still grow, and the limit is enforced in the
		// add methods.
		this.messageQueue = new Vector(this.maxQueueSize);
		this.waitTimeout = waitTimeout;
	}

	public void run() {

		state = STATE_DISCONECTED;

		while (!stop) {
			try {
				logger.debug("{WRITER} before wait() timesAddCalled = "
						+ timesAddCalled + " timesWriteNext = " + timesWriteNext
						+ " queue size: " + messageQueue.size());
				synchronized (monitor) {
					try {
						// Returns on a notify or after waitTimeout, so the checks below also run
						// periodically when nothing was queued.
						monitor.wait(waitTimeout);
					} catch (InterruptedException ex) {
						logger.error("{WRITER} Interrupted on wait()");
					}
				}

				// Messages are kept queued here and are sent on the first wakeup after
				// notifyConnectionOk.
				if (state == STATE_DISCONECTED
						|| state == STATE_PARENT_CONNECTING) {
					logger.info("{WRITER} DISCONNECTED");
					continue;
				}
				// A pending ping goes out before any queued message.
				if (hasPing) {
					writePing();
					logger.debug("{WRITER} ping written");
					hasPing = false;
				}
				// Drains the whole queue before waiting again.
				while (!messageQueue.isEmpty()) {
					writeNext();
				}

			} catch (Throwable thr) {
				// IOExceptions are the expected result of a dropped connection, so only other
				// throwables are logged with a stack trace.
				if (!(thr instanceof IOException)) {
					logger.error("{WRITER} : " + thr, thr);
				}
				// When the parent has already reported the lost connection, the writer just falls
				// back to disconnected and waits for notifyConnectionOk, without calling the
				// parent again.
				if (state == STATE_PARENT_CONNECTING) {
					state = STATE_DISCONECTED;
					logger
							.info("{WRITER} waiting for connection (throwable was: "
									+ thr.getClass().getName() + ")");
				} else {
					logger.error("{WRITER} error : " + thr);
					state = STATE_DISCONECTED;
					parent.writerProblem();
				}
			}
		}
	}

	/**
	 * Frames one message as the size bytes from Utilities.getIntToBytes followed by the serialized
	 * object, and sends both in a single write.
	 */
	private void writeNext() throws Throwable {

		timesWriteNext++;

		ResponseObject resp;
		synchronized (messageQueueLock) {
			// Takes from the head, so messages leave in the order they were added.
			resp = (ResponseObject) messageQueue.remove(0);
		}

		byte[] objectBytes = Utilities
				.transformObjectIntoBytes(resp);
		byte[] sizeBytes = Utilities.getIntToBytes(objectBytes.length);

		byte[] outBytes = Utilities.mergeByteArrays(sizeBytes, objectBytes);
		// Locking on out keeps this frame from interleaving with a ping from writePing.
		synchronized (out) {
			out.write(outBytes);
			out.flush();
		}
	}

	/**
	 * Tags the response with typeId, appends it and wakes the run loop; when the queue is over its
	 * limit the message is silently dropped and no wakeup is sent.
	 */
	public void addToQueue(ResponseObject resp, int typeId) {

		timesAddCalled++;

		resp.setAsynchTypeId(typeId);

		synchronized (messageQueueLock) {

			// A message is rejected only when the queue already holds more than maxQueueSize
			// entries; with 1000, a call at size 1000 still adds, giving 1001.
			if (messageQueue.size() > maxQueueSize) {
				// queue full: drop the message
				return;
			}
			messageQueue.add(resp);
		}
		synchronized (monitor) {

			monitor.notifyAll();

		}
	}

	/**
	 * Same enqueue-and-wake path as addToQueue, but the response is tagged with
	 * commandTypeInternal.
	 */
	void addToQueueInternal(ResponseObject resp, int typeId) {

		timesAddCalled++;

		final int commandTypeInternal = 0x00A;

		resp.setAsynchTypeId(commandTypeInternal);

		synchronized (messageQueueLock) {

			if (messageQueue.size() > maxQueueSize) {
				// queue full: drop the message
				return;
			}
			messageQueue.add(resp);
		}
		synchronized (monitor) {

			monitor.notifyAll();

		}
	}

	/**
	 * out is assigned before the state changes, so the woken run loop writes pending work to this
	 * stream.
	 */
	void notifyConnectionOk(DataOutputStream out) {
		this.out = out;
		state = STATE_CONNECTION_OK;
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	/**
	 * Sends no notify; the run loop sees the new state on its next wakeup, and a write failure in
	 * this state is not reported to the parent.
	 */
	void notifyConnectionLost() {
		state = STATE_PARENT_CONNECTING;
	}

	public void setParent(StbSocketCommunicatorInternal parent) {
		this.parent = parent;
	}

	/**
	 * Uses the same lock on out as writeNext, so a ping never splits a message frame.
	 */
	private void writePing() throws Throwable {
		synchronized (out) {
			// write 4 bytes 0xfffffffc (-4 int)
			byte[] ping = new byte[4];
			ping[0] = (byte) 0xff;
			ping[1] = (byte) 0xff;
			ping[2] = (byte) 0xff;
			ping[3] = (byte) 0xfc; // -4
			out.write(ping);
			out.flush();
		}
	}

	public void addPing() {
		hasPing = true;
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}
}
