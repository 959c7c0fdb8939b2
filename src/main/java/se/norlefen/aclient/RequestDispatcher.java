/*
 * Queues requests and handles them on worker threads. enqueue appends to the shared pending vector
 * and starts a thread running run, which takes the oldest request, lets the subclass process it
 * and passes the result code to handler. A RequestPump on the timer carries send, receive and
 * flush calls. The most recently constructed dispatcher is the static instance.
 */
package se.norlefen.aclient;

import java.util.Timer;
import java.util.Vector;

public abstract class RequestDispatcher implements Runnable
{
	private static RequestDispatcher instance = null;
	public EventSink handler = null;
	public RequestPump pump = null;
	protected Vector pending = new Vector();
	protected Timer timer = new Timer();

	public RequestDispatcher()
	{
		// The default pump first runs after 500 ms and then every 100 ms.
		this(new RequestPump(), 500, 100);
	}

	public RequestDispatcher(RequestPump pump, int delay, int period)
	{
		instance = this;
		this.pump = pump;
		if (pump != null)
		{
			pump.setDispatcher(this);
			this.timer.schedule(pump, delay, period);
		}
	}

	protected abstract int process(Request input);

	public static RequestDispatcher getInstance()
    {
    	return instance;
    }

	public void stop()
	{
		if (timer != null)
			timer.cancel();
		if (pump != null)
		{
			pump.shutdown();
			pump.incoming.removeAllElements();
			pump.outgoing.removeAllElements();
			pump = null;
			}
		if (pending != null)
			pending.removeAllElements();
		}

	public void enqueue(Request request)
	{
		synchronized (pending)
		{
			pending.addElement(request);
			}
		// Each thread removes whatever request is first when it runs, not necessarily the one
		// added here, so requests can finish out of order.
		new Thread(this).start();
    }

	public void sendRequest(Request request)
	{
		// pump is null after stop, so send, receive and flush must not be called then.
		pump.send(request);
    }

	public void receiveRequest(Request request)
	{
		pump.receive(request);
    }

	public void flush()
	{
		pump.flush();
    }

	public void run()
	{
		Request r = null;
		synchronized (pending)
		{
			if (!pending.isEmpty())
			{
				r = (Request)pending.firstElement();
				pending.removeElement(r);
				}
			}
		if (r == null)
			return;
		// Types of 0 or below skip process, and the handler receives result 0.
		if (r.type > 0)
		{
			if (r.payload == null)
				r.payload = new CommandMenu(r.type);
			int ret = process(r);
			// With delayFactor 2, a nonzero result sets delay to 10.
			if (ret != 0 && r.retryable && !r.synchronous)
				r.delay = r.delayFactor*5;
			// handler is used without a null check, so it must be set before the first enqueue.
			handler.dispatch(ret, r);
		}
		else
		    handler.dispatch(0, r);
    }
}
