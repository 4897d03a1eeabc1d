package com.obdelio.xmledit.styledview;

/**
 * @undocumented
 */
public final class CounterAction
{
	/**
	 * Marks a reset or increment that is absent, so Integer.MIN_VALUE itself cannot be used as a
	 * real value.
	 */
	public static final int NO_VALUE = Integer.MIN_VALUE;
	
	/**
	 * The name of the counter.
	 */
	public String counterName;
	
	public int resetValue;
	
	public int incrementValue;
	
	public CounterAction(String counterName, int resetValue, int incrementValue)
	{
		this.counterName = counterName;
		this.resetValue = resetValue;
		this.incrementValue = incrementValue;
	}
	
	/**
	 * Absent actions are omitted, so the result is an empty string when both values are NO_VALUE.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		if (resetValue != NO_VALUE) {
			buf.append("counter-reset: ");
			buf.append(counterName);
			buf.append(' ');
			buf.append(resetValue);
			buf.append(';');
		}
		
		if (incrementValue != NO_VALUE) {
			buf.append("counter-increment: ");
			buf.append(counterName);
			buf.append(' ');
			buf.append(incrementValue);
			buf.append(';');
		}
		
		return buf.toString();
	}
}
