/*
 * Backs a list of local categories with a cursor that swapCursor wraps, when it is not null,
 * together with one blank trailing row, and draws each row according to the mode held in state. In
 * normal mode getCount hides that blank row. In add mode the count grows by one, position 3
 * becomes a text field for a new name, and each later position shows the row before it, so the
 * field appears to be inserted. In edit mode rows from position 3 on can be renamed by touch and
 * show a drag handle, while the first three rows stay fixed. Touches, IME Done and cancel in edit
 * mode call the LocalCategoryAction set through setLocalCategoryListener without checking it for
 * null, and setState rebinds every row so a mode change takes effect.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.bookshelf.LocalCategoryAction;

public class LocalCategoryAdapter extends CursorAdapter implements KeyListener {
    private static final String TAG = LocalCategoryAdapter.class.getSimpleName();
    /**
     * Current mode. getCount, bindView and every listener read it at the moment they run, so
     * changing it without setState leaves rows drawn for the old mode.
     */
    private EDIT_MODE state = EDIT_MODE.NONE;
    private LocalCategoryAction localCategoryAction;
    /**
     * Maps a list position to the category id recorded the first time that position was bound. It
     * is emptied on every swapCursor, so getItem returns null for positions not bound since the
     * last swap.
     */
    private SparseArray<String> ids = new SparseArray<String>();

    public LocalCategoryAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public int getCount() {
        // The wrapped cursor carries one extra blank row from swapCursor. With 5 real categories
        // the merged cursor has 6 rows: add mode exposes all 6, including the input row, and the
        // other modes expose 5. A null cursor gives 0.
        return (getCursor() == null) ? 0 : (state == EDIT_MODE.ADD_CATEGORY) ? getCursor().getCount() : getCursor().getCount() - 1;
    }
    
    public String getItem(int position) {
    	return ids.get(position);
    }

    /**
     * The position doubles as the id, so in add mode every row after the input row gets a
     * different id than it has in the other modes.
     */
    public long getItemId(int position) {
        return position;
    }

    public void bindView(final View view, Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final String id = cursor.getString(holder.idIndex);
        String name;
        String number; 
        // Example in add mode with real rows A to E: positions 0 to 2 show A to C, position 3
        // shows the input row, position 4 shows D, and position 5, the blank row, shows E.
        if (state == EDIT_MODE.ADD_CATEGORY) {
        	//加入新分類模式時，第4列為新分類輸入列，其後各列顯示前一筆資料
        	if (cursor.getPosition() < 3) {
        		name = cursor.getString(holder.nameIndex);
        		number = cursor.getString(holder.numberIndex);
        	} else if (cursor.getPosition() == 3) {
	        	// The real row at position 3 is not displayed here; its data appears one position
	        	// lower.
	        	name =  "分類名稱";
	        	number = "0";
        	} else {
        		// Moving back one row and then forward again leaves the cursor where the adapter
        		// placed it, so the later getPosition calls in this method still see the displayed
        		// position.
        		cursor.moveToPrevious();
        		name = cursor.getString(holder.nameIndex);
        		number = cursor.getString(holder.numberIndex);
        		cursor.moveToNext();
        	}
        } else {
        	name = cursor.getString(holder.nameIndex);
        	number =cursor.getString(holder.numberIndex);
        }
        
        // Rows are recycled, so every visibility, text and listener is reset before the
        // mode-specific branches turn parts back on. Without this reset, a row reused from an
        // editing row would keep its edit field.
        holder.delete.setVisibility(View.INVISIBLE);
        holder.edit.setVisibility(View.GONE);
        holder.handler.setVisibility(View.GONE);
        holder.cancel.setVisibility(View.GONE);
        holder.clear.setVisibility(View.GONE);

        holder.number.setVisibility(View.VISIBLE);
        holder.name.setVisibility(View.VISIBLE);
        
        // Only the first bind of a position since the last swap records its id.
        if (ids.get(cursor.getPosition()) == null) {
        	ids.put(cursor.getPosition(), id);
        }
        
        holder.name.setHint(null);
        holder.number.setText(number);
        holder.name.setText(name);

        final View.OnClickListener ocl = getClickListener(holder, id);
        holder.edit.setOnEditorActionListener(null);
        holder.name.setOnTouchListener(null);
        holder.delete.setOnClickListener(ocl);

        // In edit mode only positions from 3 on can be renamed, and the count is hidden on those
        // rows.
        if (cursor.getPosition() >= 3 && state == EDIT_MODE.EDIT_CATEGORY) {
            holder.number.setVisibility(View.GONE);

            holder.name.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // The action decides whether renaming may start, given the row's holder and
                    // its item_detect view. Only when it returns true does the row switch to the
                    // text field, which is then filled with the current name.
                    boolean createBlock = localCategoryAction.reNameBlock(holder, view.findViewById(R.id.item_detect));
                    if (createBlock) {
                        holder.name.setVisibility(View.GONE);
                        holder.number.setVisibility(View.GONE);
                        holder.edit.setVisibility(View.VISIBLE);

                        // The watcher from an earlier touch or bind is replaced, so one EditText
                        // holds a single watcher.
                        replaceTextWatcher(holder, cursor.getPosition());

                        holder.cancel.setOnClickListener(ocl);
                        holder.clear.setOnClickListener(ocl);
                        holder.edit.setOnEditorActionListener(getOnEditListener(id));
                        holder.edit.setText(holder.name.getText());
                    }
                    // Returning false leaves the touch unconsumed, so normal touch handling of the
                    // name view goes on.
                    return false;
                }
            });
        } else if (cursor.getPosition() == 3 && state == EDIT_MODE.ADD_CATEGORY) {
            // The input row starts with cancel showing; the watcher swaps cancel for clear once
            // text is typed.
            holder.cancel.setVisibility(View.VISIBLE);

            holder.name.setVisibility(View.GONE);
            holder.number.setVisibility(View.GONE);
            holder.edit.setVisibility(View.VISIBLE);

            replaceTextWatcher(holder, cursor.getPosition());
            holder.cancel.setOnClickListener(ocl);
            holder.clear.setOnClickListener(ocl);
            holder.edit.setOnEditorActionListener(getOnEditListener(id));
        }

        // The drag handle appears on the same positions that allow renaming, position 3 onward.
        if (cursor.getPosition() > 2 && state == EDIT_MODE.EDIT_CATEGORY) {
            holder.handler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The position captured here is what the watcher compares against 3 in add mode.
     */
    private void replaceTextWatcher(ViewHolder holder, int position) {
        if (holder.watcher != null) {
            holder.edit.removeTextChangedListener(holder.watcher);
        }
        holder.watcher = getTextWatchListener(holder, position);
        holder.edit.addTextChangedListener(holder.watcher);
    }

    private TextWatcher getTextWatchListener(final ViewHolder holder, final int positon) {
        TextWatcher tw = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Cancel shows while the field is empty and clear shows while it has text, only
                // for the add input row or for any row in edit mode. For example, typing one
                // character hides cancel and shows clear, and deleting it reverses that.
                if (state == EDIT_MODE.ADD_CATEGORY && positon == 3 || state == EDIT_MODE.EDIT_CATEGORY) {
                    if (s.toString().length() > 0) {
                        holder.cancel.setVisibility(View.GONE);
                        holder.clear.setVisibility(View.VISIBLE);
                    } else {
                        holder.cancel.setVisibility(View.VISIBLE);
                        holder.clear.setVisibility(View.GONE);
                    }
                }
            }
        };
        return tw;
    }
    
    private TextView.OnEditorActionListener getOnEditListener(final String id) {
        TextView.OnEditorActionListener oea = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean b = false;
                // Only the IME Done action is handled and consumed by returning true; other
                // actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	Log.v(TAG, "onEditorAction:"+actionId+",size:"+v.getText().length());
                    // Empty input adds or renames nothing, but the block is still closed and the
                    // mode still changes below.
                    if (v.getText().length() > 0) {
                        if (state == EDIT_MODE.ADD_CATEGORY) {
                            localCategoryAction.add(v.getText().toString());
                        } else {
                            localCategoryAction.rename(id, v.getText().toString());
                        }
                        v.setText("");
                    }
                    
                    // After finishing, add mode returns to NONE and every other mode goes to
                    // EDIT_CATEGORY. setState then rebinds every row, which hides the field. The
                    // id is used only for rename.
                    localCategoryAction.closeBlock();
                    if (state == EDIT_MODE.ADD_CATEGORY) {
                        setState(EDIT_MODE.NONE);
                    } else {
                        setState(EDIT_MODE.EDIT_CATEGORY);
                    }

                    b = true;
                }
                
                return b;
            }
        };
        return oea;
    }

    private View.OnClickListener getClickListener(final ViewHolder holder, final String id) {
        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {
                // One listener serves a row's delete, clear and cancel buttons and tells them
                // apart by view id.
                int vid = v.getId();
                if (vid == R.id.item_clear) {
                    holder.edit.getEditableText().clear();
                } else if (vid == R.id.item_delete) {
                    if (localCategoryAction != null) {
                        // Delete passes the displayed name along with the id, and it is skipped
                        // when no action has been set.
                        localCategoryAction.delete(id, holder.name.getText().toString());
                    }
                } else if (vid== R.id.item_cancel) {
                    // Cancelling add mode rebinds everything through setState, which drops the
                    // input row. In edit mode only this row is restored by hand and the mode
                    // stays, so other rows keep their state.
                    if (state == EDIT_MODE.ADD_CATEGORY) {
                        setState(EDIT_MODE.NONE);
                    } else if (state == EDIT_MODE.EDIT_CATEGORY) {
                        localCategoryAction.closeBlock();

                        holder.cancel.setVisibility(View.GONE);
                        holder.edit.setVisibility(View.GONE);
                        holder.name.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        return ocl;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_local_category, null);

        // Column indices are looked up for each new view and kept in the holder for bindView; a
        // missing column yields -1.
        int categoryIdIndex = cursor.getColumnIndex("customCategoryId");
        int nameIndex = cursor.getColumnIndex("name");
        int number = cursor.getColumnIndex("categoryNumber");

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView) view.findViewById(R.id.item_name);
        viewHolder.edit = (EditText) view.findViewById(R.id.item_edit);
        viewHolder.number = (TextView) view.findViewById(R.id.item_number);
        viewHolder.delete = (Button) view.findViewById(R.id.item_delete);
        viewHolder.handler = (ImageView) view.findViewById(R.id.drag_handle);
        viewHolder.cancel = (Button) view.findViewById(R.id.item_cancel);
        viewHolder.clear = (Button) view.findViewById(R.id.item_clear);
        
        viewHolder.idIndex = categoryIdIndex;
        viewHolder.nameIndex = nameIndex;
        viewHolder.numberIndex = number;
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
    	// Positions now refer to the new cursor, so the recorded ids are dropped.
    	if (ids != null)
    		ids.clear();
    	
    	if (newCursor != null) {
	        Cursor[] cursors = new Cursor[2];
	        MatrixCursor addCursor = new MatrixCursor(newCursor.getColumnNames());
	
	        // extra empty row used as the add-category slot
	        String[] strs = new String[newCursor.getColumnNames().length];
	        // Every value of the added row is null. The merged cursor has the real rows first and
	        // this row last.
	        addCursor.addRow(strs);
	
	        cursors[0] = (newCursor);
	        cursors[1] = (addCursor);
	
	        MergeCursor mergeCursor = new MergeCursor(cursors);
	        newCursor = super.swapCursor(mergeCursor);
    	} else {
    		newCursor = super.swapCursor(null);
    	}
    	
    	// The return value is the old cursor from the superclass in both cases.
    	return newCursor;
    }
    
    /**
     * Holds a row's views, its current text watcher and the column indices found when the view was
     * created.
     */
    public class ViewHolder {
        ImageView deleteShadow;
        
        TextView name;
        EditText edit;
        TextView number;
        Button delete;
        ImageView handler;
        Button cancel;
        Button clear;
        /**
         * The watcher currently attached to edit, kept so replaceTextWatcher can remove it before
         * adding a new one.
         */
        TextWatcher watcher;
        
        int idIndex;
        int nameIndex;
        int numberIndex;
    }

    /**
     * Reports plain text input as the key listener's input type, and the key methods below handle
     * no keys by returning false.
     */
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return false;
    }

    public void clearMetaKeyState(View view, Editable content, int states) {
    }
    
    /**
     * Local category function.
     * @param localCategoryAction
     */
    public void setLocalCategoryListener(LocalCategoryAction localCategoryAction) {
        this.localCategoryAction = localCategoryAction;
    }
    
    /**
     * Get local category action state.
     * @return EDIT_MODE
     */
    public EDIT_MODE getState() {
    	return state;
    }
    
    /**
     * Change local category action state.
     * @param state
     */
    public void setState(EDIT_MODE state) {
    	this.state = state;
    	// A rebind is needed because getCount and every row's layout depend on state.
    	notifyDataSetChanged();
    }

	/**
	 * NONE shows rows plainly, ADD_CATEGORY inserts the input row at position 3, and EDIT_CATEGORY
	 * enables renaming and drag handles from position 3.
	 */
	public enum EDIT_MODE {
        NONE, ADD_CATEGORY, EDIT_CATEGORY;
    }
}
