package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.messaging.model.message.Command;

/**
 * Event carrying a Command. Its toString calls the command's toString, so the command must not be
 * null.
 */
public class CommandInvokedEvent extends Event {
	private Command command;
	public CommandInvokedEvent(Command command) {
		this.command = command;
	}

	public Command getCommand() {
		return command;
	}
	
	@Override
	public String toString() {
		return String.format("CommandInvokedEvent [command: %s]", command.toString());
	}
}
