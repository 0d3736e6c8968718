// Stand-in for the ATAK host: the service controller it hands to a plug-in, offering the plug-in's
// context and the host UI service.
package com.atakmap.app;

import android.content.Context;

import com.atak.plugins.impl.PluginContextProvider;

import gov.tak.api.plugin.IServiceController;
import gov.tak.api.ui.IHostUIService;

public final class HostServiceController implements IServiceController {
  private final Context pluginContext;
  private final IHostUIService uiService;

  public HostServiceController(Context pluginContext, IHostUIService uiService) {
    this.pluginContext = pluginContext;
    this.uiService = uiService;
  }

  @Override
  public <T> T getService(Class<T> type) {
    if (type == PluginContextProvider.class) return type.cast((PluginContextProvider) () -> pluginContext);
    if (type == IHostUIService.class) return type.cast(uiService);
    return null;
  }
}
