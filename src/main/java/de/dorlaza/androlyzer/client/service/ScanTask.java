/*
 * A persistent tape task that scans one app by starting a ScanTaskThread with the callback, app id
 * and upload flag, and that cancels by interrupting that thread.
 */
package de.dorlaza.androlyzer.client.service;

import de.dorlaza.androlyzer.client.database.AppEntry;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ScanTask implements CancellableTask {
	private static final long serialVersionUID = -8304608137331306110L;
	private static final Logger LOGGER = Logger.getLogger(ScanTask.class);

	private long appId;
	private boolean upload;
	private String id;
	private boolean autoStarted;

	/**
	 * Transient, so it is not written to the queue file; a task read back from the file has no
	 * thread until execute runs, and until then cancel only logs a warning.
	 */
	private transient ScanTaskThread taskThread;

	public ScanTask(long appId, boolean upload, boolean autoStarted) {
		this.id = UUID.randomUUID().toString();
		this.appId = appId;
		this.upload = upload;
		this.autoStarted = autoStarted;
	}

	@Override
	public void execute(final TaskCallback callback) {
		try {
			taskThread = new ScanTaskThread(callback, appId, upload);
			taskThread.start();
		} catch (AppEntry.AppNotFoundException e) {
			LOGGER.error(e.getMessage());
		}
	}

	public long getAppId() {
		return appId;
	}

	public boolean getUpload() {
		return upload;
	}

    public boolean isAutoStarted() {
        return autoStarted;
    }

	@Override
	public void cancel() {
		if (taskThread != null) {
			taskThread.interrupt();
		} else {
			LOGGER.warn("task thread is null");
		}
	}

	@Override
	public String getId() {
		return id;
	}
}
