/*
 * Holds a single FutureTask in a final field.
 */
package app.launcher;

import java.util.concurrent.FutureTask;

public final class TaskHolder {
    public final FutureTask task;

    public TaskHolder(FutureTask task) {
        this.task = task;
    }
}
