// Stand-in for the ATAK host: its UI service. Toolbar items become buttons in the host activity's
// toolbar row; a pane is shown in the activity's pane container.
package com.atakmap.app;

import android.view.View;
import android.widget.Button;

import gov.tak.api.ui.IHostUIService;
import gov.tak.api.ui.Pane;
import gov.tak.api.ui.ToolbarItem;

public final class HostUIService implements IHostUIService {
  private final ATAKActivity activity;

  public HostUIService(ATAKActivity activity) {
    this.activity = activity;
  }

  @Override
  public void addToolbarItem(ToolbarItem item) {
    Button button = new Button(activity);
    button.setText(item.getTitle());
    button.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
    button.setTag(item);
    button.setOnClickListener(v -> item.click());
    activity.getToolbar().addView(button);
  }

  @Override
  public void removeToolbarItem(ToolbarItem item) {
    activity.getToolbar().removeView(activity.getToolbar().findViewWithTag(item));
  }

  @Override
  public void showPane(Pane pane) {
    activity.getPaneContainer().removeAllViews();
    activity.getPaneContainer().addView(pane.getView());
    activity.getPaneContainer().setVisibility(View.VISIBLE);
  }

  @Override
  public void closePane(Pane pane) {
    activity.getPaneContainer().removeView(pane.getView());
    if (activity.getPaneContainer().getChildCount() == 0) activity.getPaneContainer().setVisibility(View.GONE);
  }
}
