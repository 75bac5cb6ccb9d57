package tv.fenlebex.utils;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;

class UrlResolver {
    // relative links are prefixed with the configured middleware address
    static String resolveUrl(String url) {

        // Any URL containing "http" anywhere, in any letter case, is kept as is, and null is
        // returned unchanged.
        if(url != null && !url.toLowerCase().contains("http"))
            return ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String.class) + url;
        else
            return url;
    }
}
