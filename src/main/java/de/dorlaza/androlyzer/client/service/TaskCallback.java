/*
 * Lets a task thread report success or failure messages and reach a context and thread pool.
 */
package de.dorlaza.androlyzer.client.service;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public interface TaskCallback {
    void onSuccess(String msg, int duration);
    void onFailure(String msg, int duration);
    ExecutorService getThreadPool();
    Context getContext();
}
