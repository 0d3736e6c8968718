// Stand-in for the ATAK host: its main activity (a ComponentActivity: its activity-result registry
// serves the plug-in's document pickers). The map sits in a RelativeLayout with the host id
// "map_parent", under a toolbar row; a plug-in's pane is shown beside the map.
package com.atakmap.app;

import androidx.activity.ComponentActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.atakmap.android.maps.MapView;

public class ATAKActivity extends ComponentActivity {

  private LinearLayout toolbar;
  private FrameLayout paneContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RelativeLayout mapParent = new RelativeLayout(this);
    mapParent.setId(getResources().getIdentifier("map_parent", "id", getPackageName()));
    mapParent.addView(new MapView(this), new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    toolbar = new LinearLayout(this);
    mapParent.addView(toolbar, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    paneContainer = new FrameLayout(this);
    paneContainer.setVisibility(View.GONE);
    LinearLayout root = new LinearLayout(this);
    root.addView(mapParent, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    root.addView(paneContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    setContentView(root);
  }

  /** The row of toolbar items over the map. */
  public LinearLayout getToolbar() {
    return toolbar;
  }

  /** Where a pane is shown; gone while no pane is open. */
  public FrameLayout getPaneContainer() {
    return paneContainer;
  }
}
