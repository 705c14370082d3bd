/*
 * Public-field holder for a loaded site Config, which is null until assigned.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Config;

public class SiteConfigUpdate {

   public Config siteConfig;
}
