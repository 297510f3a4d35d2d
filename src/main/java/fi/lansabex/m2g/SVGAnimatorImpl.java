/*
 * Plays an SVG image with three states (stopped, playing and paused) and a low-priority update
 * thread. On each step the thread either runs one queued runnable or advances document time by the
 * real time elapsed since the last step. Every piece of shared state is guarded by the update
 * thread's monitor, which also carries the wait/notify wake-ups. Changes to the image mark it
 * dirty, and repaints happen according to the current state. The thread holds the animator only
 * through a weak reference and exits when shutdown is requested or the animator has been
 * collected.
 */
package fi.lansabex.m2g;

import java.lang.ref.WeakReference;

import javax.microedition.m2g.SVGAnimator;
import javax.microedition.m2g.SVGEventListener;
import javax.microedition.m2g.SVGImage;

public final class SVGAnimatorImpl
	extends SVGAnimator
{
	public SVGAnimatorImpl(SVGImage image, String interactionMode)
	{
		if (image == null)
			throw new NullPointerException();

		// Images of other classes leave this field null, and for them time steps are skipped.
		m_svgImage = (image instanceof SVGImageImpl ? (SVGImageImpl) image : null);
		m_component = Library.get().createAnimatorComponent(interactionMode);
		m_thread = new UpdateThread(this);

		m_component.setSVGImage(m_svgImage);

		Library.get().registerAnimator(this);
		if (m_svgImage != null)
			m_svgImage.registerAnimator(this);

		// The increment and the document-time bookkeeping are set before the thread starts, so its
		// first step sees valid values; images of other classes keep the bookkeeping at zero.
		setTimeIncrement(0.1f);
		if (m_svgImage != null)
		{
			imageModified(false);
			imageModified(true);
		}

		m_thread.setPriority(Thread.MIN_PRIORITY);
		m_thread.start();
	}

	/**
	 * Blocks until the update thread is truly dead.
	 */
	void shutdown()
	{
		synchronized (m_thread)
		{
			m_thread.m_shutdown = true;
			m_thread.notifyAll();

			while (m_thread.m_running)
			{
				try {
					m_thread.wait();
				}
				catch (InterruptedException e)
				{}
			}
		}
	}

	public void setSVGEventListener(SVGEventListener listener)
	{
		m_component.setSVGEventListener(listener);
	}

	public void setTimeIncrement(float timeIncrement)
	{
		// The negated test also rejects zero and NaN.
		if (!(timeIncrement > 0f))
			throw new IllegalArgumentException("negative timeIncrement");

		synchronized (m_thread)
		{
			m_timeIncrementSecs = timeIncrement;
			// Rounding up keeps the period at least the requested length; for example 0.0125 s
			// becomes 13 ms.
			m_timeIncrementMillis = (long) Math.ceil(timeIncrement * 1000);
			m_thread.notifyAll();
		}
	}

	public float getTimeIncrement()
	{
		return m_timeIncrementSecs;
	}

	public void play()
	{
		synchronized (m_thread)
		{
			if (m_state != STOPPED && m_state != PAUSED)
				throw new IllegalStateException("not stopped or paused");

			m_state = PLAYING;
			// Resetting the timestamp keeps time spent stopped or paused from counting as elapsed
			// on the first step.
			m_lastUpdateTime = System.currentTimeMillis();
			m_thread.notifyAll();
			repaintIfDirty();
		}
	}

	public void pause()
	{
		synchronized (m_thread)
		{
			if (m_state != PLAYING)
				throw new IllegalStateException("not playing");

			m_state = PAUSED;
			m_thread.notifyAll();
			repaintIfDirty();
		}
	}

	public void stop()
	{
		synchronized (m_thread)
		{
			if (m_state == PLAYING || m_state == PAUSED)
			{
				// Tasks already queued still run after stopping, because the update thread
				// dequeues them whatever the state.
				m_state = STOPPED;
				m_thread.notifyAll();
			}
			else
			{
				throw new IllegalStateException("not playing or paused");
			}
		}
	}

	public Object getTargetComponent()
	{
		return m_component;
	}

	public void invokeAndWait(Runnable r)
		throws InterruptedException
	{
		if (r == null)
			throw new NullPointerException();
		if (m_state == STOPPED)
			throw new IllegalStateException("stopped");
		// Only the update thread runs tasks, so waiting on itself would never finish.
		if (Thread.currentThread() == m_thread)
			throw new InterruptedException("called from the update thread");

		InvokeTask task = addInvokeTask(r);

		synchronized (task)
		{
			// InvokeTask sets m_finished in a finally block, so this wait also ends when the
			// runnable throws.
			while (!task.m_finished)
				task.wait();
		}
	}

	public void invokeLater(Runnable r)
	{
		if (r == null)
			throw new NullPointerException();
		if (m_state == STOPPED)
			throw new IllegalStateException("stopped");

		addInvokeTask(r);
	}

	/**
	 * Appends to a FIFO singly linked list and wakes the thread, so it can run the task without
	 * waiting out its sleep.
	 */
	private InvokeTask addInvokeTask(Runnable r)
	{
		InvokeTask task = new InvokeTask(r);

		synchronized (m_thread)
		{
			if (m_firstInvokeTask == null)
				m_firstInvokeTask = task;
			else
				m_lastInvokeTask.m_next = task;
			m_lastInvokeTask = task;
			m_thread.notifyAll();
		}

		return task;
	}

	/**
	 * Tries to do exactly one thing: execute pending InvokeTasks OR
	 * increment SVG time.
	 * 
	 * @return Milliseconds thread should go to sleep, or 0 if more work to do.
	 */
	private long runUpdateThread()
	{
		long sleepMillis;
		long now = System.currentTimeMillis();
		InvokeTask task = null;
		float elapsedSecs = 0;

		synchronized (m_thread)
		{
			task = m_firstInvokeTask;
			if (task != null)
			{
				// Dequeue the first pending invoke task
				m_firstInvokeTask = task.m_next;
				if (m_firstInvokeTask == null)
					m_lastInvokeTask = null;
			}
			
			// Compute time when thread needs to be awaken
			long updateTime;
			
			// A pending task makes the step due now, so queued tasks run before time advances.
			if (task != null)
				updateTime = now;
			else
			{
				// For example, with last=1000, increment=100 and now=1050, the thread sleeps 50
				// ms; at now=1130 it steps 0.13 s and sets last to 1130. When not playing, the 10
				// s cap makes the thread wake and re-check periodically.
				updateTime =
					m_state == PLAYING
					? Math.max(now, m_lastUpdateTime + m_timeIncrementMillis)
					: Long.MAX_VALUE;
			}

			// Cap sleep time to avoid overflow problems.
			sleepMillis = Math.min(updateTime - now, MAX_SLEEP_MILLIS);
			if (sleepMillis > 0)
				return sleepMillis;

			if (task == null)
			{
				elapsedSecs = Math.max((updateTime - m_lastUpdateTime) * 0.001f, 0);
				m_lastUpdateTime = updateTime;
			}
		}

		// The work runs outside the lock, so other threads calling into the animator are not
		// blocked while it runs.
		if (task != null)
			task.run();
		else if (m_svgImage != null)
			m_svgImage.incrementTime(elapsedSecs);

		return 0;
	}

	void imageModified(boolean isAnimation)
	{
		// The image is queried before taking the lock; isAnimation is false for DOM changes and
		// true after time has moved.
		float timeUntilNextChange = m_svgImage.getTimeUntilNextChange();
		float docTime = (isAnimation ? m_svgImage.getCurrentTime() : 0);

		synchronized (m_thread)
		{
			if (!isAnimation)
			{
				// DOM modification
				m_imageDirty = true;
			}
			else
			{
				// Animation
				if (docTime < m_currDocTime || docTime >= m_nextDocChangeTime)
					m_imageDirty = true;
				m_currDocTime = docTime;
			}

			m_nextDocChangeTime = m_currDocTime + timeUntilNextChange;

			// A DOM change repaints only while paused, a time step only while playing, and a
			// stopped animator never repaints here.
			if (m_state == PAUSED || (m_state == PLAYING && isAnimation))
				repaintIfDirty();
		}
	}

	private void repaintIfDirty()
	{
		synchronized (m_thread)
		{
			if (!m_imageDirty)
				return;
			m_imageDirty = false;
		}

		// Repainting happens outside this lock unless the caller (play or pause) already holds it.
		m_component.repaintImage();
	}

	private final SVGImageImpl m_svgImage; // nullable
	private final AnimatorComponent m_component;
	private final UpdateThread m_thread;

	private int m_state = STOPPED;
	private float m_timeIncrementSecs;
	private long m_timeIncrementMillis;
	private boolean m_imageDirty;
	/**
	 * Wall-clock milliseconds of the last time step, while m_currDocTime and m_nextDocChangeTime
	 * are in document seconds.
	 */
	private long m_lastUpdateTime;
	private float m_currDocTime;
	private float m_nextDocChangeTime;
	private InvokeTask m_firstInvokeTask;
	private InvokeTask m_lastInvokeTask;

	private static final int STOPPED = 0;
	private static final int PLAYING = 1;
	private static final int PAUSED  = 2;

	private static final int MAX_SLEEP_MILLIS = 10000;

	private static final class UpdateThread
		extends Thread
	{
		public UpdateThread(SVGAnimatorImpl animator)
		{
			// The weak reference keeps the running thread from holding the animator in memory.
			m_animRef = new WeakReference(animator);
		}

		public void run()
		{
			// Mark the thread as running
			synchronized (this)
			{
				m_running = true;
				notifyAll();
			}

			while (!m_shutdown)
			{
				long sleepMillis;

				try
				{
					// The strong reference lasts only one step, so the animator can be collected
					// between steps.
					SVGAnimatorImpl animator = (SVGAnimatorImpl) m_animRef.get();
					if (animator == null)
					{
						// Animator has been garbage collected -> quit
						break;
					}
					sleepMillis = animator.runUpdateThread();
				}
				catch (Throwable e)
				{
					// Any failure in a step leads to a 1 ms pause and a retry rather than ending
					// the thread.
					sleepMillis = 1;
				}

				try
				{
					if (sleepMillis > 0)
					{
						synchronized (this)
						{
							// The animator's notifyAll calls on this same monitor cut the sleep
							// short.
							wait(sleepMillis);
						}
					}
				}
				catch (Throwable e)
				{}
			}

			// Inform shutdown() that we've stopped
			synchronized (this)
			{
				m_running = false;
				notifyAll();
			}
		}

		/**
		 * Weak reference to owning enclosing SVGAnimatorImpl.
		 */
		private final WeakReference m_animRef;

		/**
		 * @see SVGAnimatorImpl#shutdown()
		 */
		private boolean m_shutdown;

		/**
		 * @see SVGAnimatorImpl#shutdown()
		 */
		private boolean m_running;
	}

	/**
	 * <=> java.util.TimerTask
	 */
	private static final class InvokeTask
		implements Runnable
	{
		public InvokeTask(Runnable r)
		{
			m_runnable = r;
		}

		public void run()
		{
			try {
				m_runnable.run();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			finally {
				synchronized (this)
				{
					m_finished = true;
					notifyAll();
				}
			}
		}

		private final Runnable m_runnable;
		/**
		 * Read and written under the task's own monitor, not under the thread monitor.
		 */
		public boolean m_finished;
		public InvokeTask m_next;
	}
}
