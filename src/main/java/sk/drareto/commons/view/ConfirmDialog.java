/*
 * Yes/no dialog built from a caller-supplied layout. setText and setAction record texts and a
 * callback, and onCreate inflates the layout, wires both buttons and applies the recorded texts.
 * Either button dismisses the dialog, but only the yes button runs the action, and only if one was
 * set. Texts must be set before the dialog is first created, because they are applied only in
 * onCreate.
 */
package sk.drareto.commons.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

public class ConfirmDialog extends Dialog
{
    private Runnable action;
    /**
     * Keyed by view id, so a second setText for the same id replaces the earlier text.
     */
    private Map<Integer, String> texts = new TreeMap<>();

    private final int layout, id_yesbtn, id_nobtn;

    public ConfirmDialog(Context context, int layout, int id_yesbtn, int id_nobtn, boolean cancelable)
    {
        super(context);
        this.layout = layout;
        this.id_yesbtn = id_yesbtn;
        this.id_nobtn = id_nobtn;
        setCancelable(cancelable);
    }

    public void setText(int id, int stringResource)
    {
        setText(id, getContext().getString(stringResource));
    }

    public void setText(int id, String text)
    {
        texts.put(id, text);
    }

    public void setAction(Runnable action)
    {
        this.action = action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(layout);
        View yesBtn = findViewById(id_yesbtn);
        View noBtn = findViewById(id_nobtn);

        yesBtn.setOnClickListener(new ConfirmDialogClickListener(true));
        noBtn.setOnClickListener(new ConfirmDialogClickListener(false));

        // Each key must be the id of a TextView in the layout; otherwise the cast throws or
        // setText is called on null.
        for (Map.Entry<Integer, String> e : texts.entrySet())
            ((TextView) findViewById(e.getKey())).setText(e.getValue());
    }


    private class ConfirmDialogClickListener implements View.OnClickListener
    {
        public final boolean proceed;

        public ConfirmDialogClickListener(boolean proceed)
        {
            this.proceed = proceed;
        }


        @Override
        public void onClick(View view)
        {
            dismiss();
            if (action == null)
                return;

            if (proceed)
                action.run();
        }
    }
}
