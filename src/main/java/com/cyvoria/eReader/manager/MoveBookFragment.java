/*
 * Dialog for moving selected books into a custom category, or out of one. newInstance stores the
 * title and source category id in the arguments, and onCreate reads them back. The three button
 * listeners are supplied through setters and bound in onCreateView, so they must be set before the
 * dialog is shown. The chosen category comes from the list adapter through getCheckedCategory.
 */
package com.cyvoria.eReader.manager;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CustomCategoriesAdapter;

public class MoveBookFragment extends DialogFragment {

    private String title;
    private String fromId;

    private OnClickListener oclOk;
    private OnClickListener oclOut;
    private OnClickListener oclCancel;

    private CustomCategoriesAdapter adapter;

    /**
     * The title is built from the count, so 5 selected books give "搬移選取書籍(5)".
     */
    public static MoveBookFragment newInstance(String fromId, int selectSize) {
        MoveBookFragment frag = new MoveBookFragment();
        Bundle args = new Bundle();
        args.putString("title", "搬移選取書籍(" + selectSize + ")");
        args.putString("fromId", fromId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        fromId = getArguments().getString("fromId");

        // No frame is drawn and the platform dialog theme is applied.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_move_book, container, false);
        TextView moveTitle = (TextView) v.findViewById(R.id.move_title);
        moveTitle.setText(title);

        ListView lv = (ListView) v.findViewById(R.id.move_list);
        // A new adapter is made with each view, and getCheckedCategory reads from it, so the
        // category can be read only after onCreateView has run.
        adapter = new CustomCategoriesAdapter(v.getContext());
        lv.setAdapter(adapter);

        // books from the "all" category cannot be moved out
        if (fromId.equals("-4")) {
            v.findViewById(R.id.move_out).setVisibility(View.GONE);
        }
        // The fields bound here are whatever the setters stored before the view was created.
        v.findViewById(R.id.move_ok).setOnClickListener(oclOk);
        v.findViewById(R.id.move_out).setOnClickListener(oclOut);
        v.findViewById(R.id.move_cancel).setOnClickListener(oclCancel);

        return v;
    }

    /**
     * Returns the adapter's checked category as an id/name pair.
     */
    public Pair<String, String> getCheckedCategory() {
        return adapter.getCheckedCategory();
    }

    public void setOKListener(OnClickListener oclOk) {
        this.oclOk = oclOk;
    }

    public void setCancelListener(OnClickListener oclCancel) {
        this.oclCancel = oclCancel;
    }

    public void setOutListener(OnClickListener oclOut) {
        this.oclOut = oclOut;
    }
}
