/*
 * Payload for MESSAGING_CLIENT_STATUS_CHANGE holding a MessagingStatus, which is exposed only
 * through toString.
 */
package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.messaging.model.MessagingStatus;

public class MessagingClientStatusEvent extends Event {

    private MessagingStatus status;

    public MessagingClientStatusEvent(MessagingStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return String.format("MessagingClientStatusEvent [status: %s]", status);
    }
}
