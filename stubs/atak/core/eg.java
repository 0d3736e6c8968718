// Stand-in for the ATAK host: its coordinate-entry dialog (here an MGRS field with OK and Cancel).
package atak.core;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.atakmap.coremap.conversions.CoordinateFormat;
import com.atakmap.coremap.conversions.CoordinateFormatUtilities;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.coords.GeoPointMetaData;

public class eg {

  /** Told the point entered when the user confirms. */
  public interface a {
    void a(String title, GeoPointMetaData point, String affiliation);
  }

  private final Context context;

  private eg(Context context) {
    this.context = context;
  }

  public static eg a(Context context) {
    return new eg(context);
  }

  /**
   * Shows the dialog with {@code original} (or else {@code center}) filled in; OK with text that
   * names a point hands that point to {@code callback}.
   */
  public void a(String title, GeoPointMetaData original, boolean editable, GeoPointMetaData center,
      CoordinateFormat format, boolean showAffiliation, a callback) {
    EditText field = new EditText(context);
    GeoPointMetaData shown = original != null ? original : center;
    if (shown != null && shown.get().isValid()) {
      field.setText(CoordinateFormatUtilities.formatToString(shown.get(), CoordinateFormat.MGRS));
    }
    field.setEnabled(editable);
    new AlertDialog.Builder(context)
        .setTitle(title)
        .setView(field)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          GeoPoint point = CoordinateFormatUtilities.convert(field.getText().toString(), CoordinateFormat.MGRS);
          if (point != null) callback.a(title, GeoPointMetaData.wrap(point), null);
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
