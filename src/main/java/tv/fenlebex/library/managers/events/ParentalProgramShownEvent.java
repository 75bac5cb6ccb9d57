/*
 * Payload for PARENTAL_PROGRAM_SHOWN recording which content was shown, by id and MediaType2; both
 * values are exposed only through toString.
 */
package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;

public class ParentalProgramShownEvent extends Event {

    private MediaType2 contentType;
    private String contentId;

    public ParentalProgramShownEvent(MediaType2 contentType, String mediaObjectId) {
        this.contentType = contentType;
        // The constructor's mediaObjectId argument becomes the contentId printed by toString.
        this.contentId = mediaObjectId;
    }

    @Override
    public String toString() {
        return String.format("ParentalProgramShownEvent [content id: %s, content type: %s]", contentId, contentType);
    }
}
