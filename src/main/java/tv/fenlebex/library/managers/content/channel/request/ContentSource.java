/*
 * Three constants, MW, DVB and NO_PROGRAM, with ordinals zero to two.
 */
package tv.fenlebex.library.managers.content.channel.request;

public enum ContentSource {
    MW, DVB, NO_PROGRAM
}
