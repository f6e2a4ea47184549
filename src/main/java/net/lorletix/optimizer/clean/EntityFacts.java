package net.lorletix.optimizer.clean;

/**
 * Every fact about an entity that can make it worth keeping, read once
 * and handed to {@link Protection}.
 */
public record EntityFacts(
	String type,
	boolean named,
	boolean tamed,
	boolean equipped,
	boolean inVehicle,
	boolean hasPassengers,
	boolean persistent,
	boolean leashed,
	boolean traded,
	boolean foreignData,
	boolean ownStack,
	boolean customInventory
) {

	/** No captured facts: never protects, except where the type alone does. */
	public static EntityFacts plain(String type) {
		// Every flag false, so only the type list in Protection can protect it.
		return new EntityFacts(type, false, false, false, false, false, false, false, false, false, false, false);
	}
}
