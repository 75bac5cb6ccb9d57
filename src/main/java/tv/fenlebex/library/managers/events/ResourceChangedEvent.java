package tv.fenlebex.library.managers.events;

/**
 * Event naming the ResourceType that changed.
 */
public class ResourceChangedEvent extends Event {
	private ResourceType changedResource;
	

	public ResourceChangedEvent(ResourceType changedResource) {
		this.changedResource = changedResource;
	}
	
	public ResourceType getChangedResource() {
		return changedResource;
	}
	
	/**
	 * Returns the resource only when the type is RESOURCE_CHANGED and the data is a
	 * ResourceChangedEvent. Any other pairing, including null data, gives null.
	 */
	public static ResourceType resourceFrom(ManagerEvent type, Event data)
	{
		ResourceType res = null;
		if (type == ManagerEvent.RESOURCE_CHANGED &&
			data instanceof ResourceChangedEvent)
			res =  ((ResourceChangedEvent) data).getChangedResource();
		
		return res;
	}
	
	@Override
	public String toString() {
		return String.format("ResourceChangedEvent [changedResource: %s]", changedResource);
	}
}
