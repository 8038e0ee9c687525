/*
 * A shared cancel flag for long operations: one thread calls set, and the worker calls throwIfSet
 * between steps and stops with OperationException.
 */
package com.microchip.crownking.io;

import java.util.concurrent.atomic.AtomicBoolean;

public class OperationToken
{
	AtomicBoolean cancelOperation = new AtomicBoolean();

	public void createToken()
	{
		cancelOperation = new AtomicBoolean();
	}

	public void set()
	{
		cancelOperation.set(true);
	}

	public void clear()
	{
		cancelOperation.set(false);
	}

	public boolean get()
	{
		return cancelOperation.get();
	}

	public void throwIfSet()
	{
		if (get())
		{
			throw new OperationException();
		}
	}

	public static class OperationException extends RuntimeException
	{
	}
}
