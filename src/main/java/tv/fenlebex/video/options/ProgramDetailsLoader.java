/*
 * Receives the program fetched by loadProgram and passes it, with the channel id and tab flag
 * captured at creation, to the owner's showProgram.
 */
package tv.fenlebex.video.options;

import tv.fenlebex.library.managers.content.api.epg.json.Program;

/**
 * Shows a loaded program in the owning fragment.
 */
class ProgramDetailsLoader extends AbstractContentOptionsAppDialogFragment.ContentLoadCallback<Program> {

    private final String channelId;
    private final boolean trySelectRelatedTab;
    AbstractProgramOptionsAppDialogFragment owner;

    ProgramDetailsLoader(AbstractProgramOptionsAppDialogFragment owner, String channelId, boolean selectRelatedTab) {
        // ContentLoadCallback is an inner class, so its constructor needs owner as enclosing
        // instance.
        owner.super();
        this.owner = owner;
        this.channelId = channelId;
        this.trySelectRelatedTab = selectRelatedTab;
    }

    @Override
    protected void onContentLoaded(final Program p) {
        owner.showProgram(p, channelId, trySelectRelatedTab);
    }
}
