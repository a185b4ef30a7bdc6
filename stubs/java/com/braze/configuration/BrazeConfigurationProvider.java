// Stand-in for Braze's SDK: the configuration Braze.configure was given, as push code reads it.
package com.braze.configuration;

import com.appboy.configuration.AppboyConfigurationProvider;

public class BrazeConfigurationProvider extends AppboyConfigurationProvider {
    public final BrazeConfig config;

    public BrazeConfigurationProvider(BrazeConfig config) {
        this.config = config;
    }
}
