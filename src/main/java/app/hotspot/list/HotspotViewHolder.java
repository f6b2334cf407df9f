/*
 * List row holder for a camera's Wi-Fi hotspot: it finds the name view once when created, and each
 * bind shows the hotspot's SSID in it.
 */
package app.hotspot.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;
import com.norlenex.nubo.R;

public class HotspotViewHolder extends RecyclerView.ViewHolder {

    private final TextView name;

    public HotspotViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.access_point_name);
    }

    public void bind(CameraHotspot hotspot) {
        name.setText(hotspot.getSsid());
    }
}
