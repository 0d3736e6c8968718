// Stand-in for the ATAK host: the host UI service (toolbar items and panes) of ATAK 5.x.
package gov.tak.api.ui;

public interface IHostUIService {
    void addToolbarItem(ToolbarItem item);

    void removeToolbarItem(ToolbarItem item);

    void showPane(Pane pane);

    void closePane(Pane pane);
}
