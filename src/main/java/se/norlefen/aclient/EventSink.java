package se.norlefen.aclient;

/**
 * Receives Requests raised by items, tagged with a handler index.
 */
public interface EventSink
{
    public void dispatch(int pHandlerIndex, Request pRequest);
}
