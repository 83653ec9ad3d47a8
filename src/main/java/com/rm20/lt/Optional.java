/*
 * Minimal optional wrapper. of accepts null, so of(null) behaves like empty(), and get throws
 * NoSuchElementException when no value is held.
 */
package com.rm20.lt;

import java.util.NoSuchElementException;

public class Optional<T>
{
	private T value = null;

	private Optional()
	{
	}

	private Optional(T value)
	{
		this.value = value;
	}

	public static <T> Optional<T> of(T value)
	{
		return new Optional<>(value);
	}

	public static <T> Optional<T> empty()
	{
		return new Optional<>();
	}

	public T get()
	{
		if (null == value)
		{
			throw new NoSuchElementException("No value present");
		}

		return value;
	}

	public boolean isPresent()
	{
		return value != null;
	}

	@Override
	public String toString()
	{
		if (value != null)
		{
			return value.toString();
		}

		// With no value, this falls back to Object's class name and hash string.
		return super.toString();
	}
}
