/*
 * Shows a chapter summary, with the title as plain text and the content rendered as Markdown, plus
 * close, copy and share actions. newInstance packs the values into the arguments, onCreateView
 * reads them into fields, and onViewCreated fills the views from those fields, so the fields are
 * set before they are shown. A tap on the backdrop or the close button pops the back stack. The
 * summary panel swallows its own touches, so only taps outside it close the fragment. Copy puts
 * the title and content on the clipboard. Share sends the book name, the content and a store link
 * whose form depends on the monthly flag.
 */
package com.cyvoria.eReader.fragment.reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

import io.noties.markwon.Markwon;

public class SummaryFragment extends BaseFragment implements View.OnClickListener {
    private View rootLayout;
    private ConstraintLayout mainContainer, summaryContainer;
    private TextView txTitle, txContent;

    private String title = "";
    private String content = "";

    private String bookid = "";
    private RelativeLayout rlClose;
    private RelativeLayout rlCopy;
    private RelativeLayout rlShare;
    private String bookname = "";

    /**
     * Defaults to true, which picks the preview-page link when sharing if the flag is absent.
     */
    private boolean monthly = true;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public SummaryFragment() {
        // Required empty public constructor
    }

    /**
     * The values travel in the arguments bundle so they are kept when the fragment is recreated;
     * these keys must match the ones read in onCreateView.
     */
    public static SummaryFragment newInstance(String title, String content, String bookid, String bookname, boolean monthly) {
        SummaryFragment fragment = new SummaryFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putString("bookid", bookid);
        args.putString("bookname", bookname);
        args.putBoolean("monthly", monthly);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootLayout = inflater.inflate(R.layout.fragment_summary, null);

        Bundle args = getArguments();
        if (args != null) {
            // Unlike the other keys, title and content are read without a default, so a missing
            // key leaves them null.
            title = args.getString("title");
            content = args.getString("content");
            bookid = args.getString("bookid", "");
            bookname = args.getString("bookname", "");
            monthly = args.getBoolean("monthly", true);
        }

        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are filled here, after onCreateView has copied the arguments into the fields.
        findView();
    }

    private void findView() {
        mainContainer = (ConstraintLayout) rootLayout.findViewById(R.id.mainContainer);
        summaryContainer = (ConstraintLayout) rootLayout.findViewById(R.id.summaryContainer);
        rlClose = (RelativeLayout) rootLayout.findViewById(R.id.rlClose);
        rlCopy = (RelativeLayout) rootLayout.findViewById(R.id.rlCopy);
        rlShare = (RelativeLayout) rootLayout.findViewById(R.id.rlShare);
        txTitle = (TextView) rootLayout.findViewById(R.id.txTitle);
        txContent = (TextView) rootLayout.findViewById(R.id.txContent);

        // ScrollingMovementMethod lets a long summary scroll inside the TextView itself.
        txContent.setMovementMethod(new ScrollingMovementMethod());
        txTitle.setText(title);

        // Markwon parses the content as Markdown and sets the styled result on txContent.
        Markwon markwon = Markwon.create(getContext());
        markwon.setMarkdown(txContent, content);

        mainContainer.setOnClickListener(this);
        rlClose.setOnClickListener(this);
        rlCopy.setOnClickListener(this);
        rlShare.setOnClickListener(this);

        // Consuming touches on the summary panel keeps them from reaching mainContainer, whose
        // click closes the fragment.
        summaryContainer.setOnTouchListener((v, event) -> {
            return true;
        });
    }

    @Override
    public void onClick(View v) {
        // The backdrop and the close button both pop the top entry of the activity's back stack.
        if (v.getId() == R.id.mainContainer || v.getId() == R.id.rlClose) {
            requireActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.rlCopy) {
            // The copied text is the title, a blank line, then the Markdown source rather than the
            // rendered text; for example, title "Ch 1" and content "**Hi**" give "Ch 1\n\n**Hi**".
            String ret = title + "\n\n" + content;

            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Chapter Summary", ret);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), "摘要已經複製到剪貼簿", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.rlShare) {
            String ret = "";
            // monthly chooses between the preview-page link and the book-page link; both end with
            // bookid, so an empty bookid leaves a link with nothing after it.
            if (monthly) {
                ret = bookname + "\n\n" + content + "\n\n" + "https://www.bookstore.example/Preview?bookid=" + bookid;
            } else {
                ret = bookname + "\n\n" + content + "\n\n" + "https://www.bookstore.example/book/" + bookid;
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, ret);
            shareIntent.setType("text/plain");
            // createChooser shows the app picker with the given prompt every time, instead of
            // using a default share target.
            startActivity(Intent.createChooser(shareIntent, "選擇要分享的應用程式"));
        }
    }


    /**
     * Returns the window size in pixels: from the current window metrics bounds on API 30 and
     * above, and from the default display's getSize on older versions.
     */
    private Point getScreenSize() {
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = requireActivity().getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            size.x = bounds.width();
            size.y = bounds.height();
        } else {
            requireActivity().getWindowManager().getDefaultDisplay().getSize(size);
        }
        return size;
    }
}
