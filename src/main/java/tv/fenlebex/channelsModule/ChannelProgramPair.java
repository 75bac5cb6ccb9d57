/*
 * A mutable holder for two programs of one channel: the one treated as current and the one after
 * it. Either may be null when its EPG lookup failed. It is created only inside this package and
 * advanced in place by the channel list's update pass.
 */
package tv.fenlebex.channelsModule;

import tv.fenlebex.library.managers.content.api.epg.json.Program;

public class ChannelProgramPair {

    private Program currentProgram;
    private Program nextProgram;

    ChannelProgramPair(Program currentProgram,  Program nextProgram) {
        this.currentProgram = currentProgram;
        this.nextProgram = nextProgram;
    }

    public Program getCurrentProgram() {
        return currentProgram;
    }

    public Program getNextProgram() {
        return nextProgram;
    }

    public void setCurrentProgram(final Program currentProgram) {
        this.currentProgram = currentProgram;
    }

    public void setNextProgram(final Program nextProgram) {
        this.nextProgram = nextProgram;
    }
}
