package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for the ironSource ad SDK's error, which no registry serves.
 */
public class IronSourceError
{
	private final String message;

	/**
	 * Takes no error code, unlike the SDK's error, which carries one.
	 */
	public IronSourceError(String message)
	{
		this.message = message;
	}

	public String getErrorMessage()
	{
		return message;
	}
}
