/*
 * Holds the microphone screen's switch and back button, each found by id under the inflated root
 * when constructed; there are no variables to bind, so these views are all it offers.
 */
package shared.mobile.app.databinding;

import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.DataBindingComponent;

import com.norlenex.nubo.R;

public class MicrophoneActivityBinding extends HandWrittenBinding {

    public final CompoundButton microphoneSwitch;
    public final View backButton;

    public MicrophoneActivityBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        microphoneSwitch = root.findViewById(R.id.microphone_switch);
        backButton = root.findViewById(R.id.back_button);
    }
}
