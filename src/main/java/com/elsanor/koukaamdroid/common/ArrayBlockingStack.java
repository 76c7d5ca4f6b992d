/*
 * Passes items between threads in last-in-first-out order under the object's monitor: put appends
 * and wakes every waiter, take waits while the list is empty and then removes the newest item.
 */
package com.elsanor.koukaamdroid.common;

import java.util.ArrayList;

//Unbounded stack: put never blocks, take blocks until an item is there (last in, first out)
public class ArrayBlockingStack<T>
{
	private final ArrayList<T> items = new ArrayList<T>();

	public synchronized void put(T item)
	{
		items.add(item);
		notifyAll();
	}

	public synchronized T take() throws InterruptedException
	{
		// This is a loop, not an if, because notifyAll wakes every waiting taker and another one
		// may empty the list first; put A, put B, then take returns B.
		while(items.isEmpty())
			wait();
		return items.remove(items.size() - 1);
	}

	public synchronized boolean contains(Object item)
	{
		return items.contains(item);
	}
}
