package com.ironsource.mediationsdk.model;

/**
 * Stand-in for the ironSource ad SDK's placement, which no registry serves.
 */
public class Placement
{
	private final String name;

	/**
	 * Holds only a name, whereas the SDK's placement also carries a reward name and amount.
	 */
	public Placement(String name)
	{
		this.name = name;
	}

	public String getPlacementName()
	{
		return name;
	}
}
