/*
 * Shows a scrollable list with one header row followed by one card per OMIAData entry, so adapter
 * position 0 is always the header and position n maps to data index n-1. Binding a card sizes it
 * from the screen width, fills its two labels, picks a follow icon from the subscription flag and
 * the e-paper preference, loads the cover through Glide and builds the article URL with the
 * current session key and paid flag. Taps on the card or the follow icon go to the
 * ModuleOMIAListener given at construction. setData swaps the list and redraws everything.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.view.crop.ImageScaleView;

import java.util.ArrayList;
import java.util.List;

public class ModuleOMIADataAdapter extends RecyclerView.Adapter<ModuleOMIADataAdapter.ViewHolder> {

    /**
     * Callbacks from the card and follow-icon taps, carrying the ids of the bound entry.
     */
    public interface ModuleOMIAListener {
        void onOpenMatrixArticle(String article_id, String url, String book_id);
        void onFollowArticle(String article_id, String book_id);
    }

    private ModuleOMIAListener mListener;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * The constructor overwrites this empty list, possibly with null; getItemCount treats null as
     * having no entries.
     */
    private List<OMIAData> omiaDataList = new ArrayList<>();
    private Context mContext;

    public ModuleOMIADataAdapter(Context mContext,  List<OMIAData> _omiaDataList, ModuleOMIAListener _listener) {
        this.mContext = mContext;
        this.omiaDataList = _omiaDataList;
        this.mListener = _listener;
    }

    private Context getContext() {
        return mContext;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int baseposition) {
        // The header needs no data, so only other rows are bound, shifted down by one to index the
        // data list.
        if (baseposition == 0) {
            // Header view
        } else {
            this._onBindViewHolder(holder, baseposition - 1);
        }
    }

    /**
     * Takes a data index, not an adapter position, and assumes the holder is an ItemViewHolder.
     */
    public void _onBindViewHolder(ViewHolder holder, int position) {
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        ItemViewHolder itemHolder = (ItemViewHolder)holder;
        ViewGroup.LayoutParams rlp = itemHolder.imgCover.getLayoutParams();
        ViewGroup.LayoutParams rpc = itemHolder.mainContainer.getLayoutParams();
        // Card width is a fixed fraction of the screen width and the cover keeps a fixed aspect
        // ratio. For example, a 1080 px phone gives width 1080*208/344 = 653 and cover height
        // 653*112/208 = 351. A 1600 px tablet gives 1600*190/558 = 544 and 544*102/190 = 292.
        if (SystemManager.getInstance().isPad()) {
            rpc.width = (int)((float)screenWidth * 190.0F / 558.0F) ;
            rlp.height = (int)((float)rpc.width * 102.0F / 190.0F);
        } else {
            rpc.width = (int)((float)screenWidth * 208.0F / 344.0F) ;
            rlp.height = (int)((float)rpc.width * 112.0F / 208.0F);
        }
        // Holders are recycled, so the sizes are written back on every bind.
        itemHolder.imgCover.setLayoutParams(rlp);
        itemHolder.mainContainer.setLayoutParams(rpc);

        // get data
        OMIAData _data = omiaDataList.get(position);
        String book_id = _data.getBook_id();
        String article_id = _data.getArticle_id();
        String article_title = _data.getArticle_title();
        String project_title = _data.getProject_title();
        String url = _data.getUrl();
        String image_url = _data.getImage_url();
        String isSubscription = _data.getIsSubscription();

        // A subscription flag of "0" later selects the unfollow icon and any other value selects
        // the follow icon. E-paper mode switches to the _e drawables.
        itemHolder.txMainLabel.setText(article_title);
        itemHolder.txSubLabel.setText(project_title);

        //set follow status
        if (UserPreferencesManager.getInstance().getPrefEPaperMode())
            itemHolder.imgFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
        else
            itemHolder.imgFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);


        //get url
        String sPaid = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        // A null URL stays null. Otherwise the session key and paid flag are appended with ? or &,
        // depending on whether a query already exists. For example, "page" becomes
        // "page?sessionKey=K&order=false" and "page?id=5" becomes
        // "page?id=5&sessionKey=K&order=false".
        String finalUrl = url == null ? null : url + (url.contains("?") ? "&sessionKey=" : "?sessionKey=") + sessionKey  + "&order=" + sPaid;

        if (image_url != null && image_url.length() > 0) {
            Glide.with(getContext()).load(image_url)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter).into(itemHolder.imgCover);
        } else {
            // Clearing cancels any Glide load still pending from this recycled view, so it cannot
            // replace the default cover afterwards.
            Glide.with(getContext()).clear(itemHolder.imgCover);
            itemHolder.imgCover.setImageResource(R.drawable.def_chapter);
        }

        // The URL is built at bind time, so a tap uses the session key read then. Taps are ignored
        // when the raw URL is null or empty.
        itemHolder.mainContainer.setOnClickListener(v -> {
            if (mListener != null && url != null && url.length() != 0)
                mListener.onOpenMatrixArticle(article_id, finalUrl, book_id);
        });
        // Follow taps fire whether or not the entry has a URL.
        itemHolder.imgFollow.setOnClickListener(view -> {
            if (mListener != null)
                mListener.onFollowArticle(article_id, book_id);
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // getItemViewType yields only these two types, so the null return is not reached through
        // it.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_omia_item, parent, false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    public void setData(List<OMIAData> _omiaDataList) {
        // The previous list object is emptied before being replaced, so a list handed in earlier
        // is cleared too. Passing the same list again keeps its contents.
        if (this.omiaDataList != null && this.omiaDataList != _omiaDataList)
            this.omiaDataList.clear();
        this.omiaDataList = _omiaDataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; a null list still shows the header alone.
        return omiaDataList != null ? omiaDataList.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Holds one entry's fields as received. Only priority is converted, and Integer.parseInt
     * throws NumberFormatException when _priority is not integer text.
     */
    public static class OMIAData{
        private String book_id;
        private String article_id;
        private String article_title;
        private String project_title;
        private String url;
        private String image_url;
        private String IsSubscription;
        private int priority;

        public OMIAData(String _book_id, String _article_id, String _article_title, String _project_title, String _url, String _image_url, String _IsSubscription, String _priority) {
            this.url = _url;
            this.book_id = _book_id;
            this.image_url = _image_url;
            this.article_id = _article_id;
            this.article_title = _article_title;
            this.project_title = _project_title;
            this.IsSubscription = _IsSubscription;
            this.priority = Integer.parseInt(_priority);
        }

        public String getBook_id() { return book_id; }
        public String getArticle_id() { return article_id; }
        public String getArticle_title() { return  article_title; }
        public String getProject_title() { return project_title; }
        public String getUrl() { return url; }
        public String getImage_url() {
            return image_url;
        }
        public String getIsSubscription() {
            return IsSubscription;
        }
        public int getPriority() {
            return priority;
        }
    }

    /**
     * A common base type so header and item holders share the adapter's generic type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the card's views once per holder. The casts assume module_omia_item declares these
     * ids with these view types.
     */
    public static class ItemViewHolder extends ViewHolder {
        public ConstraintLayout mainContainer;
        public ImageScaleView imgCover;
        public TextView txMainLabel;
        public TextView txSubLabel;
        public ImageView imgFollow;
        public ItemViewHolder(View itemView) {
            super(itemView);
            this.mainContainer = (ConstraintLayout) itemView.findViewById(R.id.mainContainer);
            this.imgCover = (ImageScaleView) itemView.findViewById(R.id.imgCover);
            this.txMainLabel = (TextView)itemView.findViewById(R.id.txMainLabel);
            this.txSubLabel = (TextView)itemView.findViewById(R.id.txSubLabel);
            this.imgFollow = (ImageView)itemView.findViewById(R.id.imgFollow);
        }
    }
}
