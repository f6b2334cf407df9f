/*
 * Builds the support-access duration list and reports a tap on any option to the host activity,
 * which must implement Listener.
 */
package core.mobile.app.ui.account.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norlenex.nubo.R;

/**
 * Lists how long support staff may reach the account; the host hears the chosen duration code
 * (0 until turned off, 1 to 4: 4, 12, 24 or 48 hours).
 */
public class AllowSupportAccessFragment extends Fragment {

    public interface Listener {

        void onDurationSelected(Integer duration);
    }

    private static final int[] OPTIONS = {R.id.duration_until_off, R.id.duration_4_hours, R.id.duration_12_hours,
            R.id.duration_24_hours, R.id.duration_48_hours};

    public static AllowSupportAccessFragment newInstance() {
        return new AllowSupportAccessFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allow_support_access, container, false);
        // The code passed is the option's index in OPTIONS, so reordering the array changes the
        // codes: a tap on duration_12_hours sends 2.
        for (int i = 0; i < OPTIONS.length; i++) {
            final int duration = i;
            // The host is cast at tap time, not on attach, so a host that lacks Listener fails
            // only on the first tap, with ClassCastException.
            view.findViewById(OPTIONS[i]).setOnClickListener(v -> ((Listener) requireActivity()).onDurationSelected(duration));
        }
        return view;
    }
}
