package de.dorlaza.androlyzer.client.service;

import android.content.Context;

import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import de.dorlaza.androlyzer.client.database.AppEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Queue of scan tasks that also tracks the app ids it holds, so each app is queued at most once.
 * The id set must stay in step with the tasks in the delegate.
 */
public class ScanTaskQueue extends TaskQueue<ScanTask>{

    private boolean lock = false;
	private static final Logger log = Logger.getLogger(ScanTaskQueue.class);
	private Set<Long> enqueuedAppIds;
	private int scansDone;

	/**
	 * Re-adds the tasks still stored in the delegate queue.
	 * @param delegate persistent queue holding the tasks
	 */
	public ScanTaskQueue(ObjectQueue<ScanTask> delegate) {
		super(delegate);
		resetScanCounters();
		enqueuedAppIds = new HashSet<>();

		log.info("Recovering");
		int taskCount = delegate.size();
		// Bounded by the starting size, because each pass re-adds the head to the tail of the same
		// delegate. Removing the head afterwards rotates every task once and rebuilds the id set.
		// A duplicate id is not re-added, so its copy is dropped.
		for (int i = 0; i < taskCount; i++) {
			try {
				ScanTask st = delegate.peek();
				this.add(st);
				delegate.remove();
			} catch (
					RuntimeException e) {
				log.error(
						"Queue was not empty before new versions was installed. Skipping everything else.");
				break;
			}
		}
	}

	/**
	 *
	 * @param appId App to be removed from queue (only when it has not been removed in the meantime)
	 */
	public boolean removeAppIdFromQueue(long appId) {
		if(enqueuedAppIds.contains(appId)){
			enqueuedAppIds.remove(appId);
			// Rotates the queue once, dropping the given app's task and keeping the order.
			for (int i = size(); i > 0; i--) {
				ScanTask st = peek();
				super.remove();
				if (st.getAppId() != appId) super.add(st);
			}
			return true;
		}
		return false;
	}

	public Set<Long> getAllEnqueuedAppIds(){
		return Collections.unmodifiableSet(this.enqueuedAppIds);
	}

	public long getDurationEstimate(Context mCtx){
		long durationEstimate = 0;
		for(long appId :this.enqueuedAppIds){
			try{
				AppEntry app = AppEntry.getAppEntry(mCtx, appId);
				// Apps that no longer exist add nothing to the estimate.
				durationEstimate += app.getEstimatedScanTime();
			}catch(AppEntry.AppNotFoundException e){

			}
		}
		return durationEstimate;
	}

    @Override
	public synchronized void add(ScanTask task){
        // While locked, by purge or by purge(true) afterwards, new tasks are silently dropped.
        if(!lock) {
			if (enqueuedAppIds.contains(task.getAppId())) {
				log.info("Task already present");
			} else {
				super.add(task);
				enqueuedAppIds.add(task.getAppId());
			}
		}
	}

	@Override
	public void remove(){
		log.trace("remove");
		ScanTask task = peek();
		enqueuedAppIds.remove(task.getAppId());
		scansDone++;
		super.remove();
	}

	/**
	 *
	 * @param appid id of the app
	 * @return true if task for app is enqueued, else false
	 */
	public boolean isEnqueued(long appid){
		return enqueuedAppIds.contains(appid);
	}

	public int getEnqueuedScansCount() {
		return enqueuedAppIds.size();
	}

	public int getScansDone() {
		return scansDone;
	}

	protected void resetScanCounters(){
		scansDone = 0;
	}

	public synchronized void purge(boolean keepLocked){
		log.debug("purge called");
        // Locked before draining so concurrent adds cannot refill the queue. keepLocked decides
        // whether adds stay blocked afterwards.
        lock = true;
		while(size() > 0){
			log.debug("ScanQueue size is "+size());
			remove();
		}
		log.debug("ScanQueue size is "+size());
		enqueuedAppIds.clear();
        lock = keepLocked;
	}

    protected synchronized void lock() {
        lock = true;
    }

    protected synchronized void unlock() {
        lock = false;
    }
}
