/*
 * Pairs a success flag with a failure reason, so that one return value carries both.
 */
package com.ixvitia.advancednotifications;

/**
 * Convenient way of communicating function results
 */
public class NotificationResult
{
	private	boolean		result;
	private String		failureReason;

	/**
	 * Sets the reason to empty, not null, when no reason is given.
	 */
	public NotificationResult(boolean value)
	{
		failureReason = "";
		this.result =	value;
	}
	public NotificationResult(boolean value, String reason)
	{
		this.result =			value;
		this.failureReason =	reason;
	}

	public String getFailureReason()
	{
		return failureReason;
	}

	public boolean getResult()
	{
		return result;
	}
}
