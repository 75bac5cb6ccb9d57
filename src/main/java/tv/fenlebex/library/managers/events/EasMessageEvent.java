package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.messaging.model.message.EasMessageBody;

/**
 * Event wrapping an EasMessageBody. Its toString embeds the body's toString, so the message must
 * not be null.
 */
public class EasMessageEvent extends Event{
	private EasMessageBody message;
	public EasMessageEvent(EasMessageBody message)
	{
		this.message = message;
	}
	
	public EasMessageBody getMessage()
	{
		return this.message;
	}
	
	@Override
	public String toString() {
		return String.format("EasMessageEvent [%s]", message.toString());
	}
}
