/*
 * Tracks AsyncTasks so they can be cancelled together; all three methods lock the same instance.
 */
package com.elsanor.koukaamdroid.communicator;

import android.os.AsyncTask;

import java.util.ArrayList;

public class TaskHolder{
    private ArrayList<AsyncTask> taskList = new ArrayList<>();

    TaskHolder(){
    }

    void addTask(AsyncTask task){
        synchronized (TaskHolder.this) {
            taskList.add(task);
        }
    }

    void removeTask(AsyncTask task){
        synchronized (TaskHolder.this) {
            taskList.remove(task);
        }
    }

    void cancelTasks(){
        synchronized (TaskHolder.this) {
            for (AsyncTask task : taskList) {
                // With false, a task already inside doInBackground is not interrupted: it
                // finishes, and AsyncTask then runs onCancelled instead of onPostExecute.
                task.cancel(false);
            }
            taskList.clear();
        }
    }
}
