/*
 * Binds the daily summary layout's views to public fields. Each view is looked up once, by id,
 * under the given root and kept for the binding's life. The binding declares no data variables and
 * hands the component and root to its base class.
 */
package shared.mobile.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.norlenex.nubo.R;

public class ActivityDailySummaryBinding extends HandWrittenBinding {

    public final Button actionButton;
    public final ConstraintLayout constraintLayout;
    public final ImageView errorIcon;
    public final ImageView finishedIndicator;
    public final TextView messageText;
    public final Button playButton;
    public final ProgressBar progressBar;
    /**
     * Declared as a plain View, so any view class under result_layout fits here.
     */
    public final View resultLayout;
    public final Button shareButton;
    public final ImageView snapshotView;
    public final TextView statusText;
    public final TextView titleView;
    public final VideoView videoView;
    public final FrameLayout videoViewContainer;

    /**
     * findViewById searches root and its descendants and returns null for an id it cannot find, so
     * a field is null when the inflated layout lacks that view. A view of another class than the
     * field's type under that id fails here with a ClassCastException.
     */
    public ActivityDailySummaryBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        actionButton = root.findViewById(R.id.action_button);
        constraintLayout = root.findViewById(R.id.constraint_layout);
        errorIcon = root.findViewById(R.id.error_icon);
        finishedIndicator = root.findViewById(R.id.finished_indicator);
        messageText = root.findViewById(R.id.message_text);
        playButton = root.findViewById(R.id.play_button);
        progressBar = root.findViewById(R.id.progress_bar);
        resultLayout = root.findViewById(R.id.result_layout);
        shareButton = root.findViewById(R.id.share_button);
        snapshotView = root.findViewById(R.id.snapshot_view);
        statusText = root.findViewById(R.id.status_text);
        titleView = root.findViewById(R.id.title_view);
        videoView = root.findViewById(R.id.video_view);
        videoViewContainer = root.findViewById(R.id.video_view_container);
    }
}
