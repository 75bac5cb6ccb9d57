/*
 * Implements EpgComponent with a hand-written builder. Builder collects the Application, and
 * build() refuses to go on without it. Each subcomponent() call builds a new EpgSubcomponentImpl
 * for the stored application, so subcomponents are not shared between calls.
 */
package tv.fenlebex.feature.epg.di;

import android.app.Application;

import tv.fenlebex.feature.epg.EpgComponent;

/**
 * The application-wide EPG component: built once with the application, it hands out an EPG
 * subcomponent for that application.
 */
public final class EpgComponentBuilder implements EpgComponent {

    private final Application application;

    private EpgComponentBuilder(Builder builder) {
        this.application = builder.application;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public EpgSubcomponent subcomponent() {
        return EpgSubcomponentImpl.builder().application(application).build();
    }

    public static final class Builder {
        private Application application;

        private Builder() {
        }

        public Builder application(Application application) {
            this.application = application;
            return this;
        }

        public EpgComponent build() {
            // Fails at build time, not later in subcomponent(), when application() was never
            // called or was given null.
            if (application == null) {
                throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
            }
            return new EpgComponentBuilder(this);
        }
    }
}
