package sk.drareto.globalfinance.classes;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import sk.drareto.commons.concurrent.BasicCompletableFuture;
import sk.drareto.commons.image.ImageSource;
import sk.drareto.globalfinance.R;

/**
 * Asks whether an image comes from the camera or the gallery. The future completes with the
 * choice; cancelling the dialog cancels it, which calls no handler.
 */
public class SourceSelectDialog extends Dialog {

    private final BasicCompletableFuture<ImageSource> selectFuture = new BasicCompletableFuture<>();

    public SourceSelectDialog(Activity activity) {
        super(activity);
        setOnCancelListener(d -> selectFuture.cancel(true));
    }

    public BasicCompletableFuture<ImageSource> getSelectFuture() {
        return selectFuture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_source_select);

        findViewById(R.id.source_camera).setOnClickListener(v -> select(ImageSource.CAMERA));
        findViewById(R.id.source_gallery).setOnClickListener(v -> select(ImageSource.STORAGE));
    }

    private void select(ImageSource source) {
        dismiss();
        selectFuture.complete(source);
    }
}
