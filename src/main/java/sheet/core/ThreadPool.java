package sheet.core;

import java.util.LinkedList;

/**
 * Runs queued tasks on a small set of daemon worker threads. Workers are started as tasks arrive,
 * up to the maximum; the queue holds at most the given number of waiting tasks, beyond which
 * invokeLater waits for room.
 */
public class ThreadPool
{
	private final int m_nMaxThreads;
	private final int m_nMaxQueued;
	private final LinkedList<Runnable> m_queue = new LinkedList<Runnable>();
	private final LinkedList<Thread> m_threads = new LinkedList<Thread>();
	private int m_nIdle;
	private boolean m_bKilled;

	public ThreadPool(int nMaxThreads, int nMaxQueued)
	{
		// Bounds below 1 are raised to 1, so the pool can always run and queue a task.
		m_nMaxThreads = Math.max(1, nMaxThreads);
		m_nMaxQueued = Math.max(1, nMaxQueued);
	}

	public synchronized void invokeLater(Runnable task)
	{
		if (task == null)
			return;
		// A new task revives a killed pool, and its workers keep running.
		m_bKilled = false;
		// Blocks the caller, with the lock released during wait, until a worker takes a task.
		while (m_queue.size() >= m_nMaxQueued)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// On interrupt the flag is restored and the task is dropped.
				Thread.currentThread().interrupt();
				return;
			}
		}
		m_queue.add(task);
		// A new worker is started only when none is idle; the notifyAll below wakes an idle one.
		if (m_nIdle == 0 && m_threads.size() < m_nMaxThreads)
			startWorker();
		notifyAll();
	}

	private void startWorker()
	{
		// Names use the current count, so a replacement worker may reuse a name.
		Thread t = new Thread(this::workLoop, "ThreadPool-" + m_threads.size());
		// Daemon threads, so the workers never keep the JVM alive.
		t.setDaemon(true);
		m_threads.add(t);
		t.start();
	}

	/** Stops the workers once the waiting tasks have run; the pool is shared, so none is dropped. */
	public synchronized void killThreads()
	{
		m_bKilled = true;
		notifyAll();
	}

	private void workLoop()
	{
		for (;;)
		{
			Runnable task;
			synchronized (this)
			{
				// m_nIdle counts the workers in wait, which invokeLater uses to decide on a new
				// worker.
				while (m_queue.isEmpty() && !m_bKilled)
				{
					m_nIdle++;
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						// checked below
					}
					finally
					{
						m_nIdle--;
					}
				}
				// Only reached when the pool is killed and the queue is empty, so the worker
				// leaves.
				if (m_queue.isEmpty())
				{
					m_threads.remove(Thread.currentThread());
					return;
				}
				task = m_queue.removeFirst();
				// Wakes callers waiting for room in the queue.
				notifyAll();
			}
			try
			{
				// Runs outside the lock, so other workers and callers are not blocked.
				task.run();
			}
			catch (RuntimeException e)
			{
				// a failing task does not stop the worker
			}
			catch (Error e)
			{
				synchronized (this)
				{
					m_threads.remove(Thread.currentThread());
					// the tasks still waiting get a worker in its place
					if (!m_queue.isEmpty())
						startWorker();
				}
				// The Error still ends this thread once its replacement is started.
				throw e;
			}
		}
	}
}
