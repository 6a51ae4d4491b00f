package com.zalnoren.mbs.services.pm;

/**
 * The progress monitor interface defines a set of methods for setting the 
 * task name, canceling the task, and registering how much work has been done. 
 * This can be used to display the download progress for a given file, url or 
 * stream.
 *
 */
public interface ProgressMonitor {

	/**
	 * Starts the specified task by setting its name and the 
	 * total units of work to be performed.
	 * @param name the task name.
	 * @param total the total units of work to be performed.
	 */
	void startTask(String name, int total);
	
	/**
	 * Sets a new task name. 
	 * @param name the new task name.
	 */
	void changeTaskName(String name);
	
	/**
	 * Returns the task name.
	 * @return the task name set by the startTask() or changeTaskName() method.
	 */
	String getTaskName();
	
	/**
	 * Sets the job's cancel state.
	 * @param b the boolean value to be set as a job's cancel state.
	 */
	void setCanceled(boolean b);
	
	/**
	 * Reports whether the job is canceled.
	 * @return true if the job is canceled, false otherwise.
	 */
	boolean isCanceled();
	
	/**
	 * Reports the work done in the current task.
	 * @param work the work done in the current task.
	 */
	void workPerformed(int work);
	
	/**
	 * Returns the work done in the current task.
	 * @return the work done in the current task.
	 */
	int getWorkPerformed();
	
	/**
	 * Reports that the task is over.
	 */
	void done();
}
