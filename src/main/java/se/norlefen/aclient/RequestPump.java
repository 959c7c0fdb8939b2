package se.norlefen.aclient;

import java.util.TimerTask;
import java.util.Vector;

/**
 * The dispatcher's clock. Each run is one tick: requests sent to it wait in incoming until the
 * tick takes them into outgoing, where each one runs whenever its delay has counted down and then
 * waits delayFactor ticks again, until it is received back. A request of type zero or less (the
 * overlay's animation tick) goes straight to the handler on this thread; any other is queued on
 * the dispatcher as a retryable background request.
 */
public class RequestPump extends TimerTask
{
    public Vector incoming = new Vector();
    public Vector outgoing = new Vector();
    protected RequestDispatcher dispatcher = null;

    public void setDispatcher(RequestDispatcher pDispatcher)
    {
        dispatcher = pDispatcher;
    }

    public void send(Request request)
    {
        request.retryable = true;
        synchronized (incoming)
        {
            if (!incoming.contains(request))
                incoming.addElement(request);
        }
    }

    public void receive(Request request)
    {
        synchronized (incoming)
        {
            incoming.removeElement(request);
        }
        synchronized (outgoing)
        {
            outgoing.removeElement(request);
        }
    }

    /**
     * Every scheduled request runs at the next tick.
     */
    public void flush()
    {
        synchronized (outgoing)
        {
            for (int i = 0; i < outgoing.size(); i++)
                ((Request)outgoing.elementAt(i)).delay = 0;
        }
    }

    public void shutdown()
    {
        cancel();
    }

    public void run()
    {
        Vector due = new Vector();
        synchronized (incoming)
        {
            synchronized (outgoing)
            {
                for (int i = 0; i < incoming.size(); i++)
                    if (!outgoing.contains(incoming.elementAt(i)))
                        outgoing.addElement(incoming.elementAt(i));
            }
            incoming.removeAllElements();
        }
        synchronized (outgoing)
        {
            for (int i = 0; i < outgoing.size(); i++)
            {
                Request r = (Request)outgoing.elementAt(i);
                if (--r.delay <= 0)
                {
                    r.delay = r.delayFactor;
                    due.addElement(r);
                }
            }
        }
        for (int i = 0; i < due.size(); i++)
        {
            Request r = (Request)due.elementAt(i);
            if (r.type > 0)
                dispatcher.enqueue(r);
            else if (dispatcher.handler != null)
                dispatcher.handler.dispatch(0, r);
        }
    }
}
