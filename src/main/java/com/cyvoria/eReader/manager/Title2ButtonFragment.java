/*
 * Two-button confirmation dialog with a title, used for the delete and leave-app prompts. Texts
 * come through fragment arguments, while the OK and cancel listeners are set by setters before
 * show and bound in onCreateView. When no button texts are given, the layout's own texts stay in
 * place.
 */
package com.cyvoria.eReader.manager;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.SheDialogFragment;

public class Title2ButtonFragment extends SheDialogFragment {

    private String title;
    private String ok;
    private String cancel;

    private OnClickListener oclOk;
    private OnClickListener oclCancel;

    /**
     * Stores title and both button texts in the arguments, so onCreate can read them back.
     */
    public static Title2ButtonFragment newInstance(String title, String ok,
                                                   String cancel) {
        Title2ButtonFragment frag = new Title2ButtonFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("ok", ok);
        args.putString("cancel", cancel);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Only the title is stored, so onCreate reads null for both button texts.
     */
    public static Title2ButtonFragment newInstance(String title) {
        Title2ButtonFragment frag = new Title2ButtonFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Must be called before the view is created, because onCreateView binds whatever is stored
     * here.
     */
    public void setOKListener(OnClickListener oclOk) {
        this.oclOk = oclOk;
    }

    public void setCancelListener(OnClickListener oclCancel) {
        this.oclCancel = oclCancel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        ok = getArguments().getString("ok");
        cancel = getArguments().getString("cancel");

        // Same frameless platform dialog theme as the move dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This one layout is inflated for every use, whatever the prompt is about.
        View v = inflater.inflate(R.layout.dialog_delete_custom_category, container, false);

        Button btnOk = (Button) v.findViewById(R.id.dialog_ok);
        btnOk.setOnClickListener(oclOk);
        Button btnCancel = (Button) v.findViewById(R.id.dialog_cancel);
        btnCancel.setOnClickListener(oclCancel);

        TextView tvTitle = (TextView) v.findViewById(R.id.dialog_title);
        tvTitle.setText(title);

        // custom button texts are optional
        if (cancel != null) {
            btnCancel.setText(cancel);
        }

        if (ok != null) {
            btnOk.setText(ok);
        }

        return v;
    }
}
