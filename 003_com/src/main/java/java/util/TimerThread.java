/*
 * Runs the timer worker loop, taking time from PGUIUtilities.getTickCount rather than the system
 * clock. Under the queue's monitor it waits until the earliest task is due. Cancelled tasks (state
 * 3) are dropped, one-shot tasks are removed and marked state 2, and repeating tasks are
 * rescheduled. Each due task runs outside the queue lock. When the loop ends, run() forbids new
 * tasks and clears the queue.
 */
package java.util;

import com.zalnoren.mgui.PGUIUtilities;

class TimerThread extends Thread {
    boolean newTasksMayBeScheduled = true;

    private TaskQueue queue;

    TimerThread(TaskQueue queue) {
        this.queue = queue;
    }

    public void run() {
        try {
            mainLoop();
        } finally {
            // Runs even when a task throws, so the queue is cleared and no new tasks are accepted.
            synchronized (queue) {
                newTasksMayBeScheduled = false;
                queue.clear();  // Eliminate obsolete references
            }
        }
    }

    private void mainLoop() {
        while (true) {
            try {
                TimerTask task;
                boolean taskFired;
                synchronized (queue) {
                    while (queue.isEmpty() && newTasksMayBeScheduled) {
                        queue.wait();
                    }
                    // Reached empty only after newTasksMayBeScheduled went false, which ends the
                    // loop.
                    if (queue.isEmpty()) {
                        break;
                    }

                    long currentTime, executionTime;
                    task = queue.getMin();
                    synchronized (task.lock) {
                        if (task.state == 3) { // cancelled
                            queue.removeMin();
                            continue;
                        }
                        currentTime = PGUIUtilities.getTickCount();
                        executionTime = task.nextExecutionTime;
                        if (taskFired = (executionTime <= currentTime)) {
                            if (task.period == 0) {
                                queue.removeMin();
                                task.state = 2; // executed
                            } else {
                                // A negative period gives a fixed delay from now: period -100 at
                                // tick 5000 gives 5100. A positive period gives a fixed rate from
                                // the last due time: 4900 + 100 = 5000.
                                queue.rescheduleMin((task.period<0 ? currentTime   - task.period :
                                        executionTime + task.period));
                            }
                        }
                    }
                    if (!taskFired) {
                        // A notify from a newly scheduled task ends the wait early, and the loop
                        // re-checks the head.
                        queue.wait(executionTime - currentTime);
                    }
                }
                if (taskFired) {
                    task.run();
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
