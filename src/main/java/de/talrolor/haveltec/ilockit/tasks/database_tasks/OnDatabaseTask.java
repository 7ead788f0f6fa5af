/*
 * Callbacks for a database task: started, completed with a success flag, canceled.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

public interface OnDatabaseTask {
    void onTaskStarted();
    void onTaskCompleted(boolean success);
    void onTaskCanceled();
}
