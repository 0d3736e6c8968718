// Stand-in for the ATAK host: inflates a plug-in layout with the plug-in's own context.
package com.atak.plugins.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class PluginLayoutInflater {
  private PluginLayoutInflater() {}

  public static View inflate(Context pluginContext, int layoutId, ViewGroup root, boolean attachToRoot) {
    return LayoutInflater.from(pluginContext).inflate(layoutId, root, attachToRoot);
  }
}
