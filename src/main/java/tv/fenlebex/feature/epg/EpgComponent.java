/*
 * Exposes the EPG feature's injection subcomponent to whatever holds this component.
 */
package tv.fenlebex.feature.epg;

import tv.fenlebex.feature.epg.di.EpgSubcomponent;

public interface EpgComponent {
    EpgSubcomponent subcomponent();
}
