/*
 * Collects statistics records (events, error reports and app sessions) into an in-memory queue
 * that is mirrored to a serialized file in the app's files directory, and posts them as one XML
 * document over HTTP. Each record goes through addItem, which appends it and rewrites the file
 * under the updateQueue lock, then may start or wake a worker thread. The worker's run calls
 * postStatistics. That takes the whole queue, posts "put-statistics", and on success sends
 * "submit-statistics" and rewrites the file. On failure it puts the taken items back in front. The
 * constructor reloads the saved queue so unposted records survive restarts.
 */
package com.lorrazo.xpstat;

import android.content.Context;

import com.lorrazo.xlib.http.XConnection;
import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Stat implements Runnable {
	/**
	 * File layout is an int count followed by that many serialized StatItem objects, written by
	 * updateQueue type 1 and read by loadFromFile.
	 */
	private String filePath = null;
	
	/**
	 * Records not yet taken for posting; after construction, changes go through the synchronized
	 * updateQueue.
	 */
	private ArrayList<StatItem> items;
	private StatConfig config = null;
	/**
	 * Worker running run(); null when no worker is alive, so the next schedulePost starts a new
	 * one.
	 */
	private Thread thread = null;
	/**
	 * Records a wake-up that arrives while the worker is posting, so run skips its wait instead of
	 * missing it.
	 */
	private boolean notified = false;

	/**
	 * Events begun but not ended, keyed by the caller's key; a second begin with the same key
	 * replaces the first, which is then never queued.
	 */
	private HashMap<Integer, StatItem> pendingEvents;

	/**
	 * Only loads the saved queue; nothing is posted until a record is added in realtime mode or
	 * startPost is called.
	 */
	public Stat(Context context, StatConfig conf) {
		XHttpParams.getInstance().init(context);
		this.config = conf;
		this.filePath = context.getFilesDir().getPath() + File.separator + "xpsstat.dat";
		
		items = new ArrayList<StatItem>();
		pendingEvents = new HashMap<Integer, StatItem>(8);
		loadFromFile();
	}

	public void onEvent(String event, String label1, String label2, int duration) {
		final StatItem item = new StatItem();
		item.type = StatItem.TYPE_EVENT;
		item.event = event;
		item.label1 = label1;
		item.label2 = label2;
		item.beginDate = new Date();
		item.duration = duration;
		addItem(item);
	}

	/**
	 * The item is neither queued nor saved until onEventEnd or onEventAllEnd ends it.
	 */
	public void onEventBegin(int key, String event, String label1, String label2) {
		final StatItem item = new StatItem();
		item.type = StatItem.TYPE_EVENT;
		item.event = event;
		item.label1 = label1;
		item.label2 = label2;
		item.beginDate = new Date();
		pendingEvents.put(key, item);
	}

	public void onEventEnd(int key) {
		// An unknown or already ended key does nothing.
		final StatItem item = pendingEvents.remove(key);

		if (item != null) {
			if (item.beginDate != null) {
				// Elapsed milliseconds are truncated to whole seconds, e.g. 4500 ms gives 4.
				item.duration = (int) (System.currentTimeMillis() - item.beginDate.getTime()) / 1000;
			}
			addItem(item);
		}
	}

	public void onEventAllEnd() {
		if (pendingEvents.size() < 1) {
			return;
		}

		// Each pending item gets its duration up to now and is queued, and each addItem rewrites
		// the file once per item.
		final ArrayList<StatItem> pendingItems = new ArrayList<StatItem>(pendingEvents.values());
		for (StatItem item : pendingItems) {
			if (item.beginDate != null) {
				item.duration = (int) (System.currentTimeMillis() - item.beginDate.getTime()) / 1000;
			}
			addItem(item);
		}
		pendingEvents.clear();
	}

	public void onError(int errorId, String errorMessage) {
		final StatItem item = new StatItem();
		item.type = StatItem.TYPE_ERROR;
		item.event = String.valueOf(errorId);
		item.label1 = errorMessage;
		item.beginDate = new Date();
		item.duration = 0;
		addItem(item);
	}

	/**
	 * Start 1000 and end 61000 give 60 seconds; a valid start with no later end gives 0; a start
	 * of 0 or less uses now.
	 */
	public void onApp(Context context, long startTime, long endTime) {
		final StatItem item = new StatItem();
		item.type = StatItem.TYPE_APP;
		item.event = config.getAppDesc();

		if (startTime > 0 && endTime > startTime) {
			item.beginDate = new Date(startTime);
			item.duration = (int) ((endTime - startTime) / 1000L);
		} else if (startTime > 0) {
			item.beginDate = new Date(startTime);
			item.duration = 0;
		} else {
			item.beginDate = new Date();
			item.duration = 0;
		}
		addItem(item);
	}

	/**
	 * Forces the worker even when not realtime; a non-realtime worker posts once and exits.
	 */
	public void startPost() {
		schedulePost(true);
	}

	private void addItem(StatItem item) {
		updateQueue(1, item, null);
		schedulePost(false);
	}

	/**
	 * A missing file leaves the queue empty; any read failure stops reading, keeping items read
	 * before it.
	 */
	private void loadFromFile() {
		FileInputStream fis = null;
		
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				return;
			}
			fis = new FileInputStream(filePath);
			ObjectInputStream ois = new ObjectInputStream(fis);
			int size = ois.readInt();
			
			for (int i = 0; i < size; ++i) {
				StatItem item = (StatItem) ois.readObject();
				items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * One lock for the queue. Type 1 adds the item, if any, and rewrites the whole file with the
	 * queue. Type 2 takes all items and empties the queue, or returns null when empty. Type 3 puts
	 * taken items back in front.
	 */
	synchronized private ArrayList<StatItem> updateQueue(int type, StatItem item, ArrayList<StatItem> resetItems) {
		switch (type) {
		case 1:
			if (item != null) {
				items.add(item);
			}
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filePath);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				int size = items.size();
				oos.writeInt(size);
				
				for (int i = 0; i < size; ++i) {
					oos.writeObject(items.get(i));
				}
				
				oos.flush();
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
			break;
		case 2:
			if (items.size() >= 1) {
				ArrayList<StatItem> cloneItems = new ArrayList<StatItem>(items);
				items.clear();
				return cloneItems;
			}
			break;
		case 3:
			// Items taken for a failed post go before any added meanwhile, so the next post keeps
			// their order.
			items.addAll(0, resetItems);
			break;
		}
		return null;
	}

	private void postStatistics() {
		
		// Empties the queue, so from here the taken items live only in postItems until success or
		// re-queue.
		ArrayList<StatItem> postItems = updateQueue(2, null, null);
		if (postItems == null || postItems.size() < 1) {
			return;
		}
		int size = postItems.size();
		XLog.getLog().debug("Post statistics ...");
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		try {
			String head = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><statistics>";
			baos.write(head.getBytes("UTF-8"));
			StatItem item;
			for (int i = 0; i < size; ++i) {
				item = postItems.get(i);
				item.toXml(baos);
			}
			String foot = "</statistics></xps>";
			baos.write(foot.getBytes("UTF-8"));
			baos.flush();
			baos.close();
		} catch (Exception e) {
			// On a build error the bytes written so far are still posted.
			XLog.getLog().error("XPSStat.post error: ", e);
		}

		final XHttpParams httpParams = XHttpParams.getInstance();
		// The sign is set on the shared params singleton before every post.
		httpParams.setSign(config.getSignKey(), config.getSignPass());
		
		XConnection connection = new XConnection();

		String url = config.getUrl();

		connection.doPost(url, "put-statistics", baos.toByteArray());
		// A result of 0 means the put succeeded; the submit post's result is not checked.
		if (connection.result == 0) {
			XLog.getLog().debug("Post statistics OK. Clear Statistics:" + size);
			connection.doPost(url, "submit-statistics", null);
			// The file then keeps only what is still queued.
			updateQueue(1, null, null);
			XLog.getLog().info("XPStat post ok.");
		} else {
			// Failed items are re-queued in front so the next post retries them first.
			updateQueue(3, null, postItems);
		}
	}

	/**
	 * Starts a worker if none exists, otherwise sets notified and notifies under the thread's
	 * monitor.
	 */
	private synchronized void schedulePost(boolean force) {
		if (force || config.isRealtime()) {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			} else {
				try {
					synchronized (thread) {
						notified = true;
						thread.notify();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			postStatistics();

			if (!config.isRealtime()) {
				break;
			}

			try {
				synchronized (thread) {
					if (!notified)
						thread.wait();
					notified = false;
				}
			} catch (InterruptedException e) {
				break;
			}
		}

		thread = null;
	}
}
