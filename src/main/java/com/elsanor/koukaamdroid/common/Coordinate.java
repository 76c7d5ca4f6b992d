/*
 * Holds a mutable x and y pair of one type; an instance serializes only when T itself is
 * serializable.
 */
package com.elsanor.koukaamdroid.common;

import java.io.Serializable;

//Pair of x and y values, e.g. a size or a point
public class Coordinate<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public T x;
	public T y;

	public Coordinate(T x, T y)
	{
		this.x = x;
		this.y = y;
	}
}
