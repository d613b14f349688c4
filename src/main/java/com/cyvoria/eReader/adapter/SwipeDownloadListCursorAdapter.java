/*
 * Shows pending book and article downloads from a database cursor, one row per item, with the
 * name, a progress or status text, a start/pause button and a delete button. swapCursor resolves
 * the column indexes that bindView later reads. newView inflates a row and caches its views in a
 * ViewHolder, and bindView fills that row from the current cursor position and rewires its click
 * handlers. Tapping the button or the row pauses or resumes the item, through DownloadLogic for
 * books or CollectArticleLogic for articles. Delete notifies the registered OnAdapterAction and
 * then cancels or removes the item, while the pad flag switches separator lines and row
 * backgrounds.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class SwipeDownloadListCursorAdapter extends CursorAdapter
{
    /**
     * Text colors are set in newView: the default colors add an alpha byte of 80 hex to the
     * execute colors, so idle rows look half-transparent next to downloading or unzipping ones.
     */
    private int bookName_default_Color;

    private int bookName_execute_Color;

    private int bookProgress_default_Color;

    private int bookProgress_execute_Color;

    /**
     * Column indexes stay -1 until swapCursor receives a non-null cursor; bindView reads them
     * unchecked, so the cursor must pass through swapCursor before rows are bound.
     */
    private int bookId_Index = -1;

    private int userId_Index = -1;

    private int downloadProgress_Index = -1;

    private int downloadState_Index = -1;

    private int bookName_Index = -1;

    private int articleId_Index = -1;

    private int articleType_Index = -1;

    private String download_waiting_str;

    private String download_pause_Str;

    private String download_unzip_Str;

    private OnAdapterAction onAdapterAction;

    private boolean isPad;

    /**
     * Status strings are looked up once here, so bindView does not hit resources for every row.
     */
    public SwipeDownloadListCursorAdapter(Context context, Cursor cursor, int flags, boolean isPad)
    {
        super(context, cursor, flags);
        this.isPad = isPad;
        this.download_waiting_str = context.getString(R.string.download_waiting);
        this.download_pause_Str = context.getString(R.string.download_pause);
        this.download_unzip_Str = context.getString(R.string.download_unzip);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup group)
    {
        ViewHolder holder = new ViewHolder();
        View v = LayoutInflater.from(context).inflate(R.layout.download_list_item, group, false);
        holder.rlbackground = (LinearLayout)v.findViewById(R.id.rlbackground);
        holder.bookName_TxV = (TextView)v.findViewById(R.id.bookName_TxV);
        holder.bookProgress_TxV = (TextView)v.findViewById(R.id.bookProgress_TxV);
        holder.execute_Btn = (Button)v.findViewById(R.id.execute_Btn);
        holder.ivDelete = (Button)v.findViewById(R.id.delete_Btn);
        // On phones both separator lines are hidden for good; on pads they start visible and
        // bindView only toggles the top one.
        View notify_pad_top_line = v.findViewById(R.id.notify_pad_top_line);
        View notify_pad_bottom_line = v.findViewById(R.id.notify_pad_bottom_line);
        if (isPad)
        {
            notify_pad_top_line.setVisibility(View.VISIBLE);
            notify_pad_bottom_line.setVisibility(View.VISIBLE);
        }
        else
        {
            notify_pad_top_line.setVisibility(View.GONE);
            notify_pad_bottom_line.setVisibility(View.GONE);
        }

        bookName_default_Color = Color.parseColor("#80575a60");
        bookName_execute_Color = Color.parseColor("#575a60");
        bookProgress_default_Color = Color.parseColor("#80575a60");
        bookProgress_execute_Color = Color.parseColor("#575a60");
        v.setTag(holder);
        return v;
    }

    /**
     * Gives even rows their background; on a pad both this and setSecondBgColor use white, so only
     * phones show striping.
     */
    private void setFirstBgColor(ViewHolder holder)
    {
        if (isPad)
        {
            holder.rlbackground.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        else
        {
            holder.rlbackground.setBackgroundColor(Color.parseColor("#e6e6e6"));
        }
    }

    private void setSecondBgColor(ViewHolder holder)
    {
        if (isPad)
        {
            holder.rlbackground.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        else
        {
            holder.rlbackground.setBackgroundColor(Color.parseColor("#d9d9d9"));
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor)
    {
        // Passing null skips the lookups and leaves the old indexes in place.
        // getColumnIndexOrThrow throws IllegalArgumentException if any of the seven columns is
        // missing from the query.
        if (cursor != null)
        {
            bookId_Index = cursor.getColumnIndexOrThrow("bookId");
            userId_Index = cursor.getColumnIndexOrThrow("userId");
            downloadProgress_Index = cursor.getColumnIndexOrThrow("downloadProgress");
            downloadState_Index = cursor.getColumnIndexOrThrow("downloadState");
            bookName_Index = cursor.getColumnIndexOrThrow("bookName");
            articleId_Index = cursor.getColumnIndexOrThrow("articleId");
            articleType_Index = cursor.getColumnIndexOrThrow("articleType");
        }

        return super.swapCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The holder's state fields are rewritten on every bind, and the click handlers read them
        // from the holder, so a recycled view acts on the row it now shows.
        ViewHolder holder = (ViewHolder)view.getTag();
        final String articleId = cursor.getString(articleId_Index);
        final int articleType = cursor.getInt(articleType_Index);

        final String bookId = cursor.getString(bookId_Index);
        final String userId = cursor.getString(userId_Index);
        final int downloadProgress = cursor.getInt(downloadProgress_Index);
        final int downloadState = cursor.getInt(downloadState_Index);
        String bookName = cursor.getString(bookName_Index);

        holder.userId = userId;
        holder.bookId = bookId;
        holder.downloadState = downloadState;

        holder.bookName_TxV.setText(bookName);

        // Colors are reset to default first because views are recycled; only the downloading and
        // unzipping branches switch to the execute colors.
        holder.bookName_TxV.setTextColor(bookName_default_Color);
        holder.bookProgress_TxV.setTextColor(bookProgress_default_Color);

        // A row counts as an article only when articleId is non-empty and articleType is at least
        // 0. For example, articleId "A7" with type 2 gives the tag "A7_2", while an empty
        // articleId falls back to the bookId alone.
        if (!"".equals(articleId) && articleType > -1)
        {
            holder.bookProgress_TxV.setTag(articleId + "_" + articleType);
        }
        else
        {
            holder.bookProgress_TxV.setTag(bookId);
        }
        final int position = cursor.getPosition();
        // The first row never shows a top line. Other pad rows turn it back on, because a recycled
        // view may have been row 0.
        if (position == 0)
        {
            view.findViewById(R.id.notify_pad_top_line).setVisibility(View.GONE);
        }
        else if (isPad)
        {
            view.findViewById(R.id.notify_pad_top_line).setVisibility(View.VISIBLE);
        }

        if (position % 2 == 0)
        {
            setFirstBgColor(holder);
        }
        else
        {
            setSecondBgColor(holder);
        }

        // Made visible on every bind since the unzipping branch hides it and that view may be
        // reused for another state.
        holder.execute_Btn.setVisibility(View.VISIBLE);

        // state 2: downloading, 1: unzipping, 5: paused, anything else: waiting
        if (downloadState == BookDBManager.DOWNLOAD_STATE_DOWNLOADING)
        {
            holder.bookProgress_TxV.setText(downloadProgress + "%");
            holder.execute_Btn.setBackgroundResource(R.drawable.download_pause_button);

            holder.bookName_TxV.setTextColor(bookName_execute_Color);
            holder.bookProgress_TxV.setTextColor(bookProgress_execute_Color);
        }
        else if (downloadState == BookDBManager.DOWNLOAD_STATE_EXTRACT)
        {
            holder.execute_Btn.setVisibility(View.INVISIBLE);
            holder.bookProgress_TxV.setText(download_unzip_Str);

            holder.bookName_TxV.setTextColor(bookName_execute_Color);
            holder.bookProgress_TxV.setTextColor(bookProgress_execute_Color);
        }
        else if (downloadState == BookDBManager.DOWNLOAD_STATE_PAUSE)
        {
            holder.execute_Btn.setBackgroundResource(R.drawable.download_down_button);
            holder.bookProgress_TxV.setText(download_pause_Str);
        }
        else
        {
            holder.execute_Btn.setBackgroundResource(R.drawable.download_down_button);
            holder.bookProgress_TxV.setText(download_waiting_str);
        }

        holder.execute_Btn.setOnClickListener(v -> {

            // A paused item restarts only if the network check passes; otherwise the tap does
            // nothing. Downloading or queued items are paused, and any other state, such as
            // unzipping, is ignored.
            if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_PAUSE)
            {
                if (SystemManager.checkNetWorkState(v.getContext()))
                {
                    if (!"".equals(articleId) && articleType > -1)
                    {
                        CollectArticleLogic.getInstance().startCollect(userId, articleId, articleType);
                    }
                    else
                    {
                        DownloadLogic.getInstance().startDownload(userId, holder.bookId);
                    }
                }
            }
            else if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_DOWNLOADING || holder.downloadState == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD)
            {
                if (!"".equals(articleId) && articleType > -1)
                {
                    CollectArticleLogic.getInstance().pauseCollect(userId, articleId, articleType);
                }
                else
                {
                    DownloadLogic.getInstance().pauseDownload(userId, holder.bookId);
                }
            }
        });

        // Tapping anywhere on the row runs the same start/pause logic as the button, so the row
        // still responds when the button is hidden during unzipping, though that state takes no
        // action.
        holder.rlbackground.setOnClickListener(v -> {
            if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_PAUSE)
            {
                if (SystemManager.checkNetWorkState(v.getContext()))
                {
                    if (!"".equals(articleId) && articleType > -1)
                    {
                        CollectArticleLogic.getInstance().startCollect(userId, articleId, articleType);
                    }
                    else
                    {
                        DownloadLogic.getInstance().startDownload(userId, holder.bookId);
                    }
                }
            }
            else if (holder.downloadState == BookDBManager.DOWNLOAD_STATE_DOWNLOADING || holder.downloadState == BookDBManager.DOWNLOAD_STATE_WAIT_FOR_DOWNLOAD)
            {
                if (!"".equals(articleId) && articleType > -1)
                {
                    CollectArticleLogic.getInstance().pauseCollect(userId, articleId, articleType);
                }
                else
                {
                    DownloadLogic.getInstance().pauseDownload(userId, holder.bookId);
                }
            }
        });

        // The listener is notified first, with the bookId captured at bind time. The item is then
        // removed as an article or cancelled as a book download, whether or not a listener is set.
        holder.ivDelete.setOnClickListener(v -> {
            if (onAdapterAction != null)
            {
                onAdapterAction.swipeViewDeleteBook(bookId);
            }

            if (!"".equals(articleId) && articleType > -1)
            {
                CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, articleType, null, null);
            }
            else
            {
                DownloadLogic.getInstance().cancelDownload(userId, bookId);
            }
        });

    }

    /**
     * Optional; with no listener set, delete still cancels or removes the item but nothing else is
     * told.
     */
    public void setOnAdapterAction(OnAdapterAction l)
    {
        onAdapterAction = l;
    }

    /**
     * Stored as the row view's tag in newView and read back in bindView, so findViewById runs once
     * per inflated row rather than once per bind.
     */
    static class ViewHolder
    {
        LinearLayout rlbackground;

        TextView bookName_TxV;

        TextView bookProgress_TxV;

        Button execute_Btn;

        Button ivDelete;

        /**
         * Copied from the cursor on each bind so click handlers pick their action from the row's
         * latest state.
         */
        int downloadState;

        String bookId;

        String userId;
    }

}
