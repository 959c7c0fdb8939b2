/*
 * Carries one unit of work to the dispatcher: a numeric type, an argument vector, an optional
 * Command and a CommandMenu payload. It also holds retry, delay and cancellation flags that the
 * dispatcher reads after processing.
 */
package se.norlefen.aclient;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public class Request
{
	public int type = 0;
	public Vector args = null;
	public int index = 0;
	public String message = null;
	public Command command = null;
	public CommandMenu payload = null;
	public boolean retryable = false;
	public int delay = 0;
	/**
	 * Used only for failed asynchronous retryable requests, whose delay becomes delayFactor*5; the
	 * default of 1 gives a delay of 5.
	 */
	public int delayFactor = 1;
	/**
	 * True by default, so a failed request gets no delay unless a caller clears this flag.
	 */
	public boolean synchronous = true;
	public boolean cancelled = false;

	public Request()
	{
		this(0);
    }

	public Request(int type)
	{
		this(type, new Vector());
    }

	public Request(int type, Vector args)
	{
		this.type = type;
		this.args = args;
    }

	public Request(int type, Vector args, int formType)
	{
		this.type = type;
		this.args = args;
		// The payload is a new form of the given type.
		this.payload = new CommandMenu(formType);
    }

	public Request(int type, Vector args, CommandMenu form)
	{
		this.type = type;
		this.args = args;
		this.payload = form;
    }

	public Request(CommandMenu form)
	{
		this.payload = form;
    }

	/**
	 * Leaves type at 0, so the dispatcher passes this request straight to the handler without
	 * calling process.
	 */
	public Request(Command command)
	{
		this.command = command;
    }

	public Request(Command command, int action, Vector args)
	{
		this.command = command;
		this.type = action;
		this.args = args;
    }
}
