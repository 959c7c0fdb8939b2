package se.norlefen.aclient;

/**
 * Receives Requests raised by items, tagged with a handler index.
 */
public interface RequestHandler
{
    public void dispatch(int pHandlerIndex, Request pRequest);
}
