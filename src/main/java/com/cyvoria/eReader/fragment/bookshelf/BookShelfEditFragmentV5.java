/*
 * A bottom bar with Cancel and Delete buttons for bookshelf edit mode; for history the delete
 * button shows the hide label instead. The target comes from the "target" argument. The delete
 * label carries the selected count, and the button is enabled only while at least one item is
 * selected. Taps go to a listener, and setting or clearing that listener tells it whether edit
 * mode is on. Taps within one second of the last accepted tap, or of view creation, are ignored.
 * After an accepted tap the host, if it is a MainActivityV5, is asked to close the edit view.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class BookShelfEditFragmentV5 extends BaseFragment implements View.OnClickListener {
    public enum EDIT_TARGET {DOWNLOAD, HISTORY, IMPORT}

    /**
     * Stays DOWNLOAD when the fragment has no arguments.
     */
    private EDIT_TARGET editTarget = EDIT_TARGET.DOWNLOAD;

    private View rootLayout;

    private TextView btnCancel;

    private TextView btnDelete;

    /**
     * First set when the view is created, so taps in the first second are dropped.
     */
    private long lastClickTime;

    private BookShelfEditActionListener actionListener;

    public interface BookShelfEditActionListener {
        void onDeleteSelectedItem();

        void onCancelDeleteItem();

        void onEditModeChanged(boolean isInEditMode);
    }

    public static BookShelfEditFragmentV5 newInstance(EDIT_TARGET target) {
        BookShelfEditFragmentV5 bookShelfEditFragment = new BookShelfEditFragmentV5();
        Bundle args = new Bundle();
        // Stored as the enum name; onCreate matches it case-insensitively.
        args.putString("target", target.toString());
        bookShelfEditFragment.setArguments(args);
        return bookShelfEditFragment;
    }

    public BookShelfEditFragmentV5() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String target = args.getString("target", EDIT_TARGET.DOWNLOAD.toString());
            // Any string that is neither DOWNLOAD nor HISTORY falls through to IMPORT.
            if (target.equalsIgnoreCase(EDIT_TARGET.DOWNLOAD.toString())) {
                editTarget = EDIT_TARGET.DOWNLOAD;
            } else if (target.equalsIgnoreCase(EDIT_TARGET.HISTORY.toString())) {
                editTarget = EDIT_TARGET.HISTORY;
            } else {
                editTarget = EDIT_TARGET.IMPORT;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootLayout = inflater.inflate(R.layout.fragment_bookshelf_edit_v5, container, false);
        btnCancel = (TextView) rootLayout.findViewById(R.id.tx_bookshelf_cancel_delete);
        btnDelete = (TextView) rootLayout.findViewById(R.id.tx_bookshelf_delete);
        lastClickTime = System.currentTimeMillis();
        // Disabled until setCountForDeleteBook reports a selection.
        btnDelete.setEnabled(false);
        setClickListener(true);
        return rootLayout;
    }

    private void setClickListener(boolean toSet) {
        if (btnCancel != null) {
            btnCancel.setOnClickListener(toSet ? this : null);
        }
        if (btnDelete != null) {
            btnDelete.setOnClickListener(toSet ? this : null);
        }
        if (rootLayout != null) {
            // Consumes every touch on the bar so touches do not pass to views beneath it. This
            // listener is attached even when toSet is false.
            rootLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    public void setBookShelfEditActionListener(BookShelfEditActionListener listener) {
        // Clearing tells the previous listener edit mode ended. Setting a listener tells only the
        // new one it began, so replacing A with B sends A nothing.
        if (listener == null) {
            if (actionListener != null) {
                actionListener.onEditModeChanged(false);
            }
        } else {
            listener.onEditModeChanged(true);
        }
        actionListener = listener;
    }

    public void setCountForDeleteBook(int selectCount) {
        String label;
        if (editTarget == EDIT_TARGET.HISTORY) {
            label = getString(R.string.bookshelf_edit_hide_btn_text);
        } else {
            label = getString(R.string.bookshelf_edit_delete_btn_text);
        }
        if (selectCount > 0) {
            btnDelete.setEnabled(true);
            // Example: 3 selected gives the label followed by " (3)"; at 0 the plain label is
            // shown and the button is disabled.
            label = String.format("%s (%d)", label, selectCount);
        } else {
            btnDelete.setEnabled(false);
        }
        btnDelete.setText(label);
    }

    @Override
    public void onDestroy() {
        // Button listeners are removed before the base class's teardown.
        setClickListener(false);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Ignores taps less than 1000 ms after the last accepted one.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // With no listener the tap does nothing, but the debounce time has already been updated.
        if (actionListener != null) {
            if (v.getId() == R.id.tx_bookshelf_delete) {
                actionListener.onDeleteSelectedItem();
                // The delete button is disabled after either action until a new count arrives.
                btnDelete.setEnabled(false);
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).closeEditView();
                }
            } else if (v.getId() == R.id.tx_bookshelf_cancel_delete) {
                actionListener.onCancelDeleteItem();
                btnDelete.setEnabled(false);
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).closeEditView();
                }
            }
        }
    }
}
