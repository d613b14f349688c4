/*
 * Builds an annotation toolbar for PDF pages that switches between two panels from
 * view_pdf_toolbar: a row of tool buttons and a row of highlight colors. Construction inflates the
 * layout, binds every button to this view as its one click handler, marks AUTO as the selected
 * color and shows the tool row. onClick sends clicks to the registered ToolBarListener, as
 * selectTool for tools or selectColor with a code from "1" to "5" for colors. The selected color
 * is kept in mColorType and shown by a frame image placed inside the matching color layout.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class PdfToolBarView extends LinearLayout implements View.OnClickListener {

    /**
     * Tool reported to the listener through selectTool.
     */
    public static enum ToolType{
        NOTE,PAINT,CUT,DELETE,CHATBOT;
    }

    /**
     * NONE has no button or code, so passing it to setColor only clears the current frame.
     */
    public static enum ColorType{
        NONE,BLUE,YELLOW,PINK,GREEN,AUTO;
    }

    /**
     * Callbacks raised from onClick. hcolor carries the same string code as the BLUE to AUTO
     * constants.
     */
    public static interface ToolBarListener{
        public void selectTool(View view, ToolType type);
        public void selectColor(View view, ColorType type,String hcolor);
    }

    private LinearLayout toolMainLayout;
    private ImageButton deleteBtn;
    private View deleteLine;
    private ImageButton noteBtn;
    private ImageButton paintBtn;
    private View paintLine;
    private ImageButton cutBtn;
    private View cutLine;
    private ImageButton chatbotBtn;

    private LinearLayout colorMainLayout;
    private FrameLayout blueLayout;
    private FrameLayout yellowLayout;
    private FrameLayout pinkLayout;
    private FrameLayout greenLayout;
    private FrameLayout autoLayout;
    /**
     * Last color passed to setColor(ColorType). It starts as AUTO from init and can be null or
     * NONE, which shows no frame.
     */
    private ColorType mColorType;


    /**
     * String codes for the colors. onClick sends them to the listener, and setColor(String) turns
     * them back into a ColorType, e.g. "3" becomes PINK.
     */
    public static final String BLUE = "1";
    public static final String YELLOW = "2";
    public static final String PINK = "3";
    public static final String GREEN = "4";
    public static final String AUTO = "5";



    private ImageButton blueBtn;
    private ImageButton yellowBtn;
    private ImageButton pinkBtn;
    private ImageButton greenBtn;
    private ImageButton autoBtn;
    private ImageButton cancelBtn;

    private ToolBarListener mListener;
    /**
     * Picks which tool buttons showToolBar shows: delete and note when true, paint and cut when
     * false.
     */
    private boolean isModify = false;

    private Context context;

    /**
     * Inflation from XML leaves isModify false, so the paint and cut buttons are shown.
     */
    public PdfToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * isModify is set before init because init calls showToolBar, which reads it.
     */
    public PdfToolBarView(Context context,boolean isModify) {
        super(context);
        this.isModify = isModify;
        init(context);
    }

    /**
     * Order matters: both find methods fill the fields that setColor and showToolBar use, so they
     * run first.
     */
    private void init(Context context){
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_pdf_toolbar,this,true);

        findToolView();
        findColorToolView();
        setColor(mColorType = ColorType.AUTO);
        showToolBar();
    }

    private void findToolView() {
        toolMainLayout = (LinearLayout) findViewById(R.id.toolMainLayout);
        deleteBtn = (ImageButton) findViewById(R.id.deleteBtn);
        deleteLine = findViewById(R.id.deleteLine);
        noteBtn = (ImageButton) findViewById(R.id.noteBtn);
        paintBtn = (ImageButton) findViewById(R.id.paintBtn);
        paintLine = findViewById(R.id.paintLine);
        cutBtn = (ImageButton) findViewById(R.id.cutBtn);
        cutLine = findViewById(R.id.cutLine);
        chatbotBtn = (ImageButton) findViewById(R.id.chatbotBtn);

        deleteBtn.setOnClickListener(this);
        noteBtn.setOnClickListener(this);
        paintBtn.setOnClickListener(this);
        cutBtn.setOnClickListener(this);
        chatbotBtn.setOnClickListener(this);
        // paintBtn is hidden here, but showToolBar runs later in init and shows it again when
        // isModify is false.
        cutLine.setVisibility(GONE);
        paintBtn.setVisibility(GONE);
        paintLine.setVisibility(GONE);
        // Whether the chatbot button shows is read once per view from the current user's
        // preference. Changing that preference later does not update an existing toolbar.
        String username = SystemManager.getInstance().getCurrentUser();
        boolean isChatBotActivate = UserPreferencesManager.getInstance().getPrefChatBotActivate(username);
        if(!isChatBotActivate){
            chatbotBtn.setVisibility(GONE);
        }
    }

    private void findColorToolView() {
        colorMainLayout = (LinearLayout) findViewById(R.id.colorMainLayout);
        greenLayout = (FrameLayout) findViewById(R.id.greenLayout);
        blueLayout = (FrameLayout) findViewById(R.id.blueLayout);
        pinkLayout = (FrameLayout) findViewById(R.id.pinkLayout);
        autoLayout = (FrameLayout) findViewById(R.id.autoLayout);
        yellowLayout = (FrameLayout) findViewById(R.id.yellowLayout);

        cancelBtn= (ImageButton) findViewById(R.id.cancelBtn);
        yellowBtn = (ImageButton) findViewById(R.id.yellowBtn);
        greenBtn = (ImageButton) findViewById(R.id.greenBtn);
        blueBtn = (ImageButton) findViewById(R.id.blueBtn);
        pinkBtn = (ImageButton) findViewById(R.id.pinkBtn);
        autoBtn = (ImageButton) findViewById(R.id.auutoBtn);


        cancelBtn.setOnClickListener(this);
        yellowBtn.setOnClickListener(this);
        greenBtn.setOnClickListener(this);
        blueBtn.setOnClickListener(this);
        pinkBtn.setOnClickListener(this);
        autoBtn.setOnClickListener(this);
    }

    /**
     * Hides the color row and applies the isModify button set. The cancel button also calls this
     * to leave the color row.
     */
    private void showToolBar() {
        colorMainLayout.setVisibility(GONE);
        toolMainLayout.setVisibility(VISIBLE);
        if(isModify){
            deleteBtn.setVisibility(VISIBLE);
            deleteLine.setVisibility(GONE);
            noteBtn.setVisibility(VISIBLE);
            paintBtn.setVisibility(GONE);
            paintLine.setVisibility(GONE);
            cutBtn.setVisibility(GONE);
        }else {
            noteBtn.setVisibility(GONE);
            deleteBtn.setVisibility(GONE);
            deleteLine.setVisibility(GONE);
            paintBtn.setVisibility(VISIBLE);
            paintLine.setVisibility(GONE);
            cutBtn.setVisibility(VISIBLE);
        }
    }



    /**
     * Only stores the flag. The buttons change the next time showToolBar runs, e.g. after cancel
     * is pressed.
     */
    public void isModify(boolean isModify){
        this.isModify = isModify;
    }

    /**
     * Swaps the rows so that the color buttons are the ones that can be seen.
     */
    private void showColorToolBar(){
        toolMainLayout.setVisibility(GONE);
        colorMainLayout.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Cancel returns to the tool row without telling the listener.
        if(v == cancelBtn){
            showToolBar();
            return;
        }

        ToolType toolType = null;
        ColorType colorType = null;

        // Color buttons tell the listener right away with the code that matches their constant.
        // The frame update happens below.
        if(v == yellowBtn){
            colorType = ColorType.YELLOW;
            if(mListener!=null){
                mListener.selectColor(this,colorType,"2");
            }
        }else if(v == greenBtn){
            colorType = ColorType.GREEN;
            if(mListener!=null){
                mListener.selectColor(this,colorType,"4");
            }
        }else if(v == blueBtn){
            colorType = ColorType.BLUE;
            if(mListener!=null){
                mListener.selectColor(this,colorType,"1");
            }
        }else if(v == pinkBtn){
            colorType = ColorType.PINK;
            if(mListener!=null){
                mListener.selectColor(this,colorType,"3");
            }
        }else if(v == autoBtn){
            colorType = ColorType.AUTO;
            if(mListener!=null){
                mListener.selectColor(this,colorType,"5");
            }
        }else if(v == noteBtn){
            toolType = ToolType.NOTE;
        }else if(v == paintBtn){
            toolType = ToolType.PAINT;
        }else if(v == cutBtn){
            toolType = ToolType.NOTE;
        }else if(v == deleteBtn) {
            toolType = ToolType.DELETE;
        }else if(v == chatbotBtn){
            toolType = ToolType.CHATBOT;
        }

        // Which row is visible decides the result: with the color row shown, the chosen color gets
        // the selection frame, and otherwise the tool type goes to selectTool.
        if(colorMainLayout.getVisibility() == VISIBLE){
            setColor(colorType);
        }else {
            if(mListener != null){
                mListener.selectTool(this,toolType);
            }
        }

    }

    /**
     * Matches the codes with the constant first, so a null or unknown string is ignored and the
     * selection stays as it was.
     */
    public void setColor(String color){
        if(YELLOW.equals(color)){
            setColor(ColorType.YELLOW);
        }else if(GREEN.equals(color)){
            setColor(ColorType.GREEN);
        }else if(BLUE.equals(color)){
            setColor(ColorType.BLUE);
        }else if(PINK.equals(color)){
            setColor(ColorType.PINK);
        }else if(AUTO.equals(color)){
            setColor(ColorType.AUTO);
        }
    }

    /**
     * Each color FrameLayout keeps its button at index 0, and the selection frame sits at index 1
     * when present.
     */
    public void setColor(ColorType type){
        // Removes the frame from only the first layout that has one. This works because this
        // method keeps at most one layout holding a frame.
        if(yellowLayout.getChildCount()>1){
            yellowLayout.removeViewAt(1);
        }else if(greenLayout.getChildCount()>1){
            greenLayout.removeViewAt(1);
        }else if(blueLayout.getChildCount()>1){
            blueLayout.removeViewAt(1);
        }else if(pinkLayout.getChildCount()>1){
            pinkLayout.removeViewAt(1);
        }else if(autoLayout.getChildCount()>1){
            autoLayout.removeViewAt(1);
        }
        // A new frame view is made on each call, since the old one was removed above.
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundResource(R.drawable.edit_frame);

        if(type == ColorType.YELLOW){
            yellowLayout.addView(imageView, 1);
        }else if(type == ColorType.GREEN){
            greenLayout.addView(imageView,1);
        }else if(type == ColorType.BLUE){
            blueLayout.addView(imageView,1);
        }else if(type == ColorType.PINK){
            pinkLayout.addView(imageView,1);
        }else if(type == ColorType.AUTO){
            autoLayout.addView(imageView,1);
        }

        // Stored even when no layout matched, e.g. for NONE or null, in which case no frame is
        // shown.
        mColorType = type;
    }

    /**
     * Set listener
     * @param listener
     */
    public void setToolBarListener(ToolBarListener listener){
        // Replaces any earlier listener. Passing null stops the callbacks, because onClick checks
        // for null before each call.
        this.mListener = listener;
    }

}
