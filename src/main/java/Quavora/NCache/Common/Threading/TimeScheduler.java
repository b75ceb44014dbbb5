/*
 * Runs repeating tasks on one daemon thread, rescheduling each task after every run.
 */
package Quavora.NCache.Common.Threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task after its interval and again after each next interval, until it is cancelled.
 */
public class TimeScheduler
{
	public interface Task
	{
		boolean IsCancelled();

		long GetNextInterval();

		void Run();
	}

	private ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(runnable ->
	{
		Thread thread = new Thread(runnable, "TimeScheduler");
		// Daemon, so a waiting task does not keep the JVM alive.
		thread.setDaemon(true);
		return thread;
	});

	public void AddTask(Task task)
	{
		if (!task.IsCancelled())
		{
			_executor.schedule(() ->
			{
				// Checked again on firing, so a task cancelled during its wait never runs.
				if (!task.IsCancelled())
				{
					task.Run();
					// Rescheduling after Run means the next interval counts from the end of the
					// run and is read afresh; if Run throws, this line is skipped and the task
					// stops repeating.
					AddTask(task);
				}
			}, task.GetNextInterval(), TimeUnit.MILLISECONDS);
		}
	}

	public void dispose()
	{
		_executor.shutdownNow();
	}
}
