/*
 * A tape task run with a TaskCallback that can also be cancelled and carries an id string.
 */
package de.dorlaza.androlyzer.client.service;

import com.squareup.tape.Task;

public interface CancellableTask extends Task<TaskCallback> {
	
	public void cancel();
	public String getId();

}
