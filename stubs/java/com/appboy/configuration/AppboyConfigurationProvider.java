// Stand-in for Braze's SDK (the com.appboy API): the older name of the configuration a notification
// factory is given; BrazeConfigurationProvider carries the configuration itself.
package com.appboy.configuration;

public class AppboyConfigurationProvider {
}
