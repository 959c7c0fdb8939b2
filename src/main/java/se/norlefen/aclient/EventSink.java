package se.norlefen.aclient;

/**
 * Receives Requests, from items with status 0 and from the dispatcher with the answer's status.
 */
public interface EventSink
{
    public void dispatch(int pStatus, Request pRequest);
}
