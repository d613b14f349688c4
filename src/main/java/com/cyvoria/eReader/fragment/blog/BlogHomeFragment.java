/*
 * Builds a blog home screen of three article modules, each with one feature slot and up to six
 * small slots. Each module is filled from two sources: a cursor from LoaderManager and a fresh
 * HTTP request run on its own thread, whose result is posted back to the main thread. Module 1
 * always uses category "1190", and modules 2 and 3 take the first two entries of the user's
 * click-ranked category list. Loader and network results both pass through updateModuleUI, or
 * updateModuleUIForOMIA for "omia01", which set text, Glide images and click listeners. Clicks and
 * scroll direction go to the host through OnBlogHomeListener, and findView must run before init.
 */
package com.cyvoria.eReader.fragment.blog;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.request.feed.GetBlogCategoryDataRequestV5;
import com.cyvoria.eReader.request.feed.GetOMIAEventArticleRequest;
import com.cyvoria.eReader.server.data.ServerBlogCategoryData;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;

import java.util.ArrayList;
import java.util.List;

import zk.android.networking.Request;

public class BlogHomeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader IDs; onCreateLoader and onLoadFinished both map each ID to its own category and
     * module, so the three values must stay distinct within this fragment's LoaderManager.
     */
    private static final int LOADER_ID_MODULE1 = 2001;
    private static final int LOADER_ID_MODULE2 = 2002;
    private static final int LOADER_ID_MODULE3 = 2003;

    /**
     * Bound to the main looper so the request threads started in fetchApiData can hand their
     * results back to the thread that may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in onCreateView and read by findView, so it is null until the view has been
     * inflated.
     */
    protected View rootView;

    /**
     * Scrolled by listScrollToTop and watched for scroll direction; if the layout has no
     * main_container it stays null and both features are skipped.
     */
    private View mainContainer;

    /**
     * Host callbacks; every call site null-checks the listener, so events are simply dropped while
     * none is set.
     */
    public interface OnBlogHomeListener {
        void onOpenArticle(String aid, String bkid, String guid, BlogArticleFragment.ArticleIntent intent);
        void onClickViewAll(String category);
        /**
         * True asks the host to show its chrome (at the top or scrolling up), false to hide it
         * (scrolling down).
         */
        void onScroll(boolean isShow);
    }
    private OnBlogHomeListener blogHomeListener;

    // --- UI Views ---
    private ModuleViews module1;
    /**
     * Built in findView from the module_2 include, and filled later by either the loader or the
     * network path.
     */
    private ModuleViews module2;
    private ModuleViews module3;

    // --- Data Variables ---
    private String category1; // "1190"
    /**
     * Chosen in init from the click ranking and read by onCreateLoader, so it must be set before
     * the loaders are initialised.
     */
    private String category2; // 動態
    private String category3; // 動態

    /**
     * Holds references to one module's header, feature and six small item views; any field is null
     * when the root is null or lacks that ID, which is why every binder null-checks each field.
     */
    public static class ModuleViews {
        public TextView tvModuleTitle, tvViewAll;

        // Feature Item (Large)
        public ImageView ivFeatureImg;
        public TextView tvFeatureTitle, tvFeatureInfo, tvFeatureDesc;

        // Small Items 1~6
        public ImageView ivItem1Img, ivItem2Img, ivItem3Img, ivItem4Img, ivItem5Img, ivItem6Img;
        public TextView  tvItem1Title, tvItem2Title, tvItem3Title, tvItem4Title, tvItem5Title, tvItem6Title;

        /**
         * A null root returns at once, leaving every field null, so a missing module include turns
         * all updates for it into no-ops.
         */
        public ModuleViews(View root) {
            if (root == null) return;

            // Header
            tvModuleTitle = root.findViewById(R.id.tv_module_title);
            tvViewAll = root.findViewById(R.id.tv_view_all);

            // Feature
            ivFeatureImg = root.findViewById(R.id.iv_feature_img);
            tvFeatureTitle = root.findViewById(R.id.tv_feature_title);
            tvFeatureInfo = root.findViewById(R.id.tv_feature_info);
            tvFeatureDesc = root.findViewById(R.id.tv_feature_desc);

            // Item 1
            ivItem1Img = root.findViewById(R.id.iv_item1_img);
            tvItem1Title = root.findViewById(R.id.tv_item1_title);

            // Item 2
            ivItem2Img = root.findViewById(R.id.iv_item2_img);
            tvItem2Title = root.findViewById(R.id.tv_item2_title);

            // Item 3
            ivItem3Img = root.findViewById(R.id.iv_item3_img);
            tvItem3Title = root.findViewById(R.id.tv_item3_title);

            // Item 4
            ivItem4Img = root.findViewById(R.id.iv_item4_img);
            tvItem4Title = root.findViewById(R.id.tv_item4_title);

            // Item 5
            ivItem5Img = root.findViewById(R.id.iv_item5_img);
            tvItem5Title = root.findViewById(R.id.tv_item5_title);

            // Item 6
            ivItem6Img = root.findViewById(R.id.iv_item6_img);
            tvItem6Title = root.findViewById(R.id.tv_item6_title);
        }
    }

    /**
     * Resets the container to the origin; it does nothing before findView has run or when the
     * layout has no main_container.
     */
    public void listScrollToTop() {
        if (mainContainer == null) return;

        mainContainer.scrollTo(0,0);
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setOnBlogHomeListener(OnBlogHomeListener block) {
        blogHomeListener = block;
    }

    /**
     * No argument bundle is set; all state comes from the singletons that init reads.
     */
    public static BlogHomeFragment newInstance() {
        return new BlogHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_blog_home, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must come first: init's setupViewAll calls and the loader callbacks read the
        // module fields it creates.
        findView();
        init();
    }

    private void findView() {
        // 1. Bind Views
        mainContainer = rootView.findViewById(R.id.main_container);
        if (mainContainer != null) {
            // Example: scrollY 0 reports show; 120 after 80 reports hide; 80 after 120 reports
            // show; an equal old and new scrollY reports nothing.
            mainContainer.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (blogHomeListener != null) {
                        if (scrollY <= 0) {
                            blogHomeListener.onScroll(true);
                        }
                        else if (scrollY >oldScrollY) {
                            blogHomeListener.onScroll(false);
                        }else if (scrollY < oldScrollY) {
                            blogHomeListener.onScroll(true);
                        }

                    }
                }
            });

        }

        // Each findViewById may return null, in which case that ModuleViews keeps all fields null.
        module1 = new ModuleViews(rootView.findViewById(R.id.module_1));
        module2 = new ModuleViews(rootView.findViewById(R.id.module_2));
        module3 = new ModuleViews(rootView.findViewById(R.id.module_3));
    }

    private void init() {
        // The user ID keys the per-user click ranking read next.
        String currentUser = SystemManager.getInstance().getCurrentUser();

        // 1. 設定分類列表
        ArrayList<String> categoryClickRank = UserPreferencesManager.getInstance().getBlogCategoryClickRank(currentUser);
        // Both extra entries are appended at the end, so they only fill modules 2 and 3 when the
        // ranking has fewer than two other categories. Example: ["1190"] becomes
        // ["88888888","top10"], while ["5","1190","7"] becomes ["5","7","88888888","top10"],
        // giving categories 5 and 7.
        categoryClickRank.add("88888888");
        categoryClickRank.add("top10");
        // Dropped so modules 2 and 3 do not repeat the fixed module 1 category;
        // List.remove(Object) removes only the first occurrence.
        categoryClickRank.remove("1190");

        // 2. 決定分類 ID
        category1 = "1190"; // 固定第一個

        // 動態模組 (根據點擊排序)
        category2 = categoryClickRank.get(0);
        // get(0) and get(1) cannot go out of range: two entries were added and at most one
        // removed, and an empty ranking has no "1190" to remove, so the size is always at least
        // two.
        category3 = categoryClickRank.get(1);

        // 3. 設定按鈕事件
        setupViewAll(module1, category1);
        // Each View All listener captures the category string at this moment.
        setupViewAll(module2, category2);
        setupViewAll(module3, category3);

        // 4. 初始化 Loader
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // initLoader reuses an existing loader with the same ID and does not call onCreateLoader
        // again. Module 1 has a fixed category, so it reuses its loader. Modules 2 and 3 are
        // restarted so that onCreateLoader reads their current categories.
        loaderManager.initLoader(LOADER_ID_MODULE1, null, this);
        loaderManager.restartLoader(LOADER_ID_MODULE2, null, this);
        loaderManager.restartLoader(LOADER_ID_MODULE3, null, this);

        // 5. 發送 API 請求
        fetchApiData(category1, module1);
        fetchApiData(category2, module2);
        fetchApiData(category3, module3);
    }

    /**
     * Builds a request for the category, runs executeHttpOnly on a new thread and posts a
     * successful result to the main thread; a failure or non-success response is only printed, and
     * the module keeps its current content.
     */
    private void fetchApiData(String category, ModuleViews views) {
        String currentUser = SystemManager.getInstance().getCurrentUser();

        // "omia01" uses a separate request and response type, and is updated by
        // updateModuleUIForOMIA instead.
        if ("omia01".equals(category)) {  // 檢查是不是 OMIA
                String session = UserPreferencesManager.getInstance().getSessionId();
                // The Wi-Fi flag is derived solely from whether the user is a trial user.
                boolean isWiFiOK = !PersonalLogic.getInstance().isTrialUser();
                boolean isStoreBookshelf = true;
                GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(
                        session,
                        currentUser,
                        isWiFiOK,
                        isStoreBookshelf
                );

                GetOMIAEventArticleRequest request = new GetOMIAEventArticleRequest(
                        Request.generateRequestId(GetOMIAEventArticleRequest.class, true),
                        param
                );

                // The posted update checks isAdded and getActivity first, so a response that
                // arrives after the fragment has been detached changes nothing.
                new Thread(() -> {
                    try {
                        ServerOMIAEventArticle response = request.executeHttpOnly();
                        // This response's code is compared as the string "200", while the general
                        // path below compares an int.
                        if (response != null && response.getCode().equals("200") && response.getData() != null) {
                            mHandler.post(() -> updateModuleUIForOMIA(views, response.getData()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();

                return;  // OMIA 用自己的更新，不走一般的 updateModuleUI
            }

        // 一般 category API
        BlogCategoryDataRequestParam param = new BlogCategoryDataRequestParam(currentUser, category, true);
        GetBlogCategoryDataRequestV5 request = new GetBlogCategoryDataRequestV5(
                Request.generateRequestId(GetBlogCategoryDataRequestV5.class, true), param);

        new Thread(() -> {
            try {
                ServerBlogCategoryData response = request.executeHttpOnly();
                // Success means an int code of 200 and non-null data; anything else leaves the
                // module untouched.
                if (response != null && response.getCode() == 200 && response.getData() != null) {
                    mHandler.post(() -> updateModuleUI(views, response.getData()));
                }
            } catch (Exception e) { e.printStackTrace(); }
        }).start();
    }

    /**
     * Does nothing when the module or its View All view is missing; otherwise clicks forward the
     * captured category to the host.
     */
    private void setupViewAll(ModuleViews views, String category) {
        if (views == null || views.tvViewAll == null) return;

        views.tvViewAll.setOnClickListener(v -> {
            if (blogHomeListener != null) {
                blogHomeListener.onClickViewAll(category);
            }
        });
    }

    /**
     * Returns early when the fragment is detached or any level of the nested OMIA data is null;
     * otherwise index 0 fills the feature slot and indices 1 to 6 fill small items 1 to 6.
     */
    private void updateModuleUIForOMIA(ModuleViews views, ServerOMIAEventArticle.Data omiaData) {
        if (!isAdded() || getActivity() == null || views == null || omiaData == null || omiaData.getNew_list() == null || omiaData.getNew_list().getData() == null) {
            return;
        }

        List<ServerOMIAEventArticle.ArticleData> dataList = omiaData.getNew_list().getData();
        if (dataList.isEmpty()) return;

        boolean isPad = SystemManager.getInstance().isPad();
        // Example: on a phone maxItems is 5, so indices 0 to 4 fill the feature and items 1 to 4,
        // and cases 5 and 6 are never reached; on a pad 7 fills the feature and all six items.
        int maxItems = isPad ? 7 : 5;  // PAD 只預留到 index 6

        // Example: three articles give count 3, filling the feature, item 1 and item 2; slots
        // beyond count are not cleared and keep whatever they showed before.
        int count = Math.min(dataList.size(), maxItems);

        for (int i = 0; i < count; i++) {
            ServerOMIAEventArticle.ArticleData item = dataList.get(i);

            // 大图 Banner
            if (i == 0) {
                setModuleItemOMIA(views.ivFeatureImg, views.tvFeatureTitle, item);

                // 加點击事件
                if (views.ivFeatureImg != null) {
                    views.ivFeatureImg.setOnClickListener(v -> openArticleOMIA(item));
                }


                if (views.tvFeatureTitle != null) {
                    views.tvFeatureTitle.setOnClickListener(v -> openArticleOMIA(item));
                }

                if (views.tvFeatureInfo != null) {
                    // The feature info and description lines both show the article's project
                    // title.
                    views.tvFeatureInfo.setText(item.getProject_title());
                    views.tvFeatureInfo.setOnClickListener(v -> openArticleOMIA(item));
                }
                if (views.tvFeatureDesc != null) {
                    views.tvFeatureDesc.setText(item.getProject_title());
                    views.tvFeatureDesc.setOnClickListener(v -> openArticleOMIA(item));
                }
            } else {
                // 小项对应
                int smallIndex = i;  // 0是feature, 小项从1开始
                switch (smallIndex) {
                    case 1:
                        setModuleItemOMIA(views.ivItem1Img, views.tvItem1Title, item);
                        if (views.ivItem1Img != null) {
                            views.ivItem1Img.setOnClickListener(v -> openArticleOMIA(item));
                        }

                        if (views.tvItem1Title != null) {
                            views.tvItem1Title.setOnClickListener(v -> openArticleOMIA(item));
                        }
                        break;

                    case 2:
                        setModuleItemOMIA(views.ivItem2Img, views.tvItem2Title, item);
                        if (views.ivItem2Img != null) {
                            views.ivItem2Img.setOnClickListener(v -> openArticleOMIA(item));
                        }
                        if (views.tvItem2Title != null) {
                            views.tvItem2Title.setOnClickListener(v -> openArticleOMIA(item));
                        }
                        break;
                    case 3:
                        setModuleItemOMIA(views.ivItem3Img, views.tvItem3Title, item);

                        if (views.ivItem3Img != null) {
                            views.ivItem3Img.setOnClickListener(v -> openArticleOMIA(item));
                        }

                        if (views.tvItem3Title != null) {
                            views.tvItem3Title.setOnClickListener(v -> openArticleOMIA(item));
                        }
                        break;

                    case 4:
                        setModuleItemOMIA(views.ivItem4Img, views.tvItem4Title, item);
                        if (views.ivItem4Img != null) {
                            views.ivItem4Img.setOnClickListener(v -> openArticleOMIA(item));
                        }

                        if (views.tvItem4Title != null) {
                            views.tvItem4Title.setOnClickListener(v -> openArticleOMIA(item));
                        }
                        break;

                    case 5:
                        if (isPad) {  // PAD 才顯示 item5
                            setModuleItemOMIA(views.ivItem5Img, views.tvItem5Title, item);
                            if (views.ivItem5Img != null) {
                                views.ivItem5Img.setOnClickListener(v -> openArticleOMIA(item));
                            }
                            if (views.tvItem5Title != null) {
                                views.tvItem5Title.setOnClickListener(v -> openArticleOMIA(item));
                            }
                        }
                        break;

                    case 6:
                        if (isPad) {  // PAD 才顯示 item6
                            setModuleItemOMIA(views.ivItem6Img, views.tvItem6Title, item);
                            if (views.ivItem6Img != null) {
                                views.ivItem6Img.setOnClickListener(v -> openArticleOMIA(item));
                            }
                            if (views.tvItem6Title != null) {
                                views.tvItem6Title.setOnClickListener(v -> openArticleOMIA(item));
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Passes article ID, URL and book ID into the host's aid, bkid and guid parameters in that
     * order, tagged as OMIA.
     */
    private void openArticleOMIA(ServerOMIAEventArticle.ArticleData item) {
        if (blogHomeListener != null) {
            blogHomeListener.onOpenArticle(
                    item.getArticle_id(),           // 文章 ID
                    item.getUrl(),          // 文章 URL
                    item.getBook_id(),              // book ID
                    BlogArticleFragment.ArticleIntent.OMIA  // 標記為 OMIA 文章
            );
        }
    }

    /**
     * Passes book ID, guid and book ID into the aid, bkid and guid parameters, tagged as BLOG.
     */
    private void openArticleBLOG(ServerBlogCategoryData.CategoryData item) {
        if (blogHomeListener != null) {
            blogHomeListener.onOpenArticle(
                    item.getBook_id(),           // book ID
                    item.getGuid(),          // guid
                    item.getBook_id(),              // book ID
                    BlogArticleFragment.ArticleIntent.BLOG  // 標記為 BLOG 文章
            );
        }
    }


    // OMIA用的item設定
    private void setModuleItemOMIA(ImageView iv, TextView tvTitle, ServerOMIAEventArticle.ArticleData item) {
        // The title comes from article_title. The image is centre-cropped through Glide bound to
        // this fragment, and a null or empty image URL loads cover_white_bg so the view does not
        // keep an earlier cover.
        if (tvTitle != null) {
            tvTitle.setText(item.getArticle_title());
        }
        if (iv != null) {
            String imgUrl = item.getImage_url();
            if (imgUrl != null && !imgUrl.isEmpty()) {
                Glide.with(this)
                        .load(imgUrl)
                        .centerCrop()
                        .into(iv);
            } else {
                Glide.with(this)
                        .load(R.drawable.cover_white_bg)  // placeholder
                        .centerCrop()
                        .into(iv);
            }
        }
    }

    // 一般分類的模組更新，並加上點擊事件
    private void updateModuleUI(ModuleViews views, List<ServerBlogCategoryData.CategoryData> dataList) {
        // A detached fragment, a missing module or a null or empty list returns without changes,
        // so the previous content stays on screen.
        if (!isAdded() || getActivity() == null || views == null || dataList == null || dataList.isEmpty()) {
            return;
        }

        boolean isPad = SystemManager.getInstance().isPad();
        // Same slot limits as the OMIA path: five items on a phone (feature plus items 1 to 4),
        // seven on a pad.
        int maxItems = isPad ? 7 : 5;

        int count = Math.min(dataList.size(), maxItems);

        for (int i = 0; i < count; i++) {
            ServerBlogCategoryData.CategoryData item = dataList.get(i);

            if (i == 0) {
                // Feature (大圖區) - setup clicks
                setModuleItem(views.ivFeatureImg, views.tvFeatureTitle, item);
                if (views.ivFeatureImg != null) {
                    views.ivFeatureImg.setOnClickListener(v -> openArticleBLOG(item));
                }
                if (views.tvFeatureTitle != null) {
                    views.tvFeatureTitle.setOnClickListener(v -> openArticleBLOG(item));
                }
                if (views.tvFeatureInfo != null) {
                    // Both the info and description lines show the post excerpt.
                    views.tvFeatureInfo.setText(item.getPost_excerpt());
                    views.tvFeatureInfo.setOnClickListener(v -> openArticleBLOG(item));
                }
                if (views.tvFeatureDesc != null) {
                    views.tvFeatureDesc.setText(item.getPost_excerpt());
                    views.tvFeatureDesc.setOnClickListener(v -> openArticleBLOG(item));
                }
            }else{

                // Case N fills small item N; index 0 was handled as the feature above.
                int smallIndex = i;  // 0是feature, 小项从1开始
                switch (smallIndex) {
                    case 1:
                        setModuleItem(views.ivItem1Img, views.tvItem1Title, item);
                        if (views.ivItem1Img != null) {
                            views.ivItem1Img.setOnClickListener(v -> openArticleBLOG(item));
                        }

                        if (views.tvItem1Title != null) {
                            views.tvItem1Title.setOnClickListener(v -> openArticleBLOG(item));
                        }
                        break;

                    case 2:
                        setModuleItem(views.ivItem2Img, views.tvItem2Title, item);
                        if (views.ivItem2Img != null) {
                            views.ivItem2Img.setOnClickListener(v -> openArticleBLOG(item));
                        }
                        if (views.tvItem2Title != null) {
                            views.tvItem2Title.setOnClickListener(v -> openArticleBLOG(item));
                        }
                        break;
                    case 3:
                        setModuleItem(views.ivItem3Img, views.tvItem3Title, item);

                        if (views.ivItem3Img != null) {
                            views.ivItem3Img.setOnClickListener(v -> openArticleBLOG(item));
                        }

                        if (views.tvItem3Title != null) {
                            views.tvItem3Title.setOnClickListener(v -> openArticleBLOG(item));
                        }
                        break;

                    case 4:
                        setModuleItem(views.ivItem4Img, views.tvItem4Title, item);
                        if (views.ivItem4Img != null) {
                            views.ivItem4Img.setOnClickListener(v -> openArticleBLOG(item));
                        }

                        if (views.tvItem4Title != null) {
                            views.tvItem4Title.setOnClickListener(v -> openArticleBLOG(item));
                        }
                        break;

                    case 5:
                        if (isPad) {  // PAD 才顯示 item5
                            setModuleItem(views.ivItem5Img, views.tvItem5Title, item);
                            if (views.ivItem5Img != null) {
                                views.ivItem5Img.setOnClickListener(v -> openArticleBLOG(item));
                            }
                            if (views.tvItem5Title != null) {
                                views.tvItem5Title.setOnClickListener(v -> openArticleBLOG(item));
                            }
                        }
                        break;

                    case 6:
                        if (isPad) {  // PAD 才顯示 item6
                            setModuleItem(views.ivItem6Img, views.tvItem6Title, item);
                            if (views.ivItem6Img != null) {
                                views.ivItem6Img.setOnClickListener(v -> openArticleBLOG(item));
                            }
                            if (views.tvItem6Title != null) {
                                views.tvItem6Title.setOnClickListener(v -> openArticleBLOG(item));
                            }
                        }
                        break;
                }

            }
        }
    }

    // 一般分類用的item設定，無圖時使用 placeholder
    private void setModuleItem(ImageView iv, TextView tvTitle, ServerBlogCategoryData.CategoryData item) {
        // Uses post_title for the title and pic for the image, with the same cover_white_bg
        // fallback for a null or empty URL.
        if (tvTitle != null) {
            tvTitle.setText(item.getPost_title());
        }
        if (iv != null) {
            String imgUrl = item.getPic();
            if (imgUrl != null && !imgUrl.isEmpty()) {
                Glide.with(this)
                        .load(imgUrl)
                        .centerCrop()
                        .into(iv);
            } else {
                Glide.with(this)
                        .load(R.drawable.cover_white_bg)  // placeholder
                        .centerCrop()
                        .into(iv);
            }
        }
    }

    // ==========================================
    // LoaderManager
    // ==========================================

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The category is read from the fields when the loader is created, so init must set them
        // first; an unknown ID falls through and asks for the empty category.
        String currentUser = SystemManager.getInstance().getCurrentUser();
        String category = "";
        switch (id) {
            case LOADER_ID_MODULE1: category = category1; break;
            case LOADER_ID_MODULE2: category = category2; break;
            case LOADER_ID_MODULE3: category = category3; break;
        }
        return BookShelfLogic.getInstance().getBlogCategoryDataLoader(currentUser, category);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor returns early, leaving the module as it was.
        if (data == null || data.getCount() == 0) return;

        List<ServerBlogCategoryData.CategoryData> list = new ArrayList<>();
        if (data.moveToFirst()) {
            do {
                // CategoryData is a non-static inner class, so each row needs a fresh outer
                // ServerBlogCategoryData instance to create it.
                ServerBlogCategoryData.CategoryData post = new ServerBlogCategoryData().new CategoryData();
                // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of
                // these five columns.
                post.setBook_id(data.getString(data.getColumnIndexOrThrow("book_id")));
                post.setPost_title(data.getString(data.getColumnIndexOrThrow("post_title")));
                post.setPost_excerpt(data.getString(data.getColumnIndexOrThrow("post_excerpt")));
                post.setPic(data.getString(data.getColumnIndexOrThrow("pic")));
                post.setGuid(data.getString(data.getColumnIndexOrThrow("guid")));

                list.add(post);
            } while (data.moveToNext());
        }

        // The loader ID selects the module, in the same ID-to-module mapping as onCreateLoader.
        switch (loader.getId()) {
            case LOADER_ID_MODULE1: updateModuleUI(module1, list); break;
            case LOADER_ID_MODULE2: updateModuleUI(module2, list); break;
            case LOADER_ID_MODULE3: updateModuleUI(module3, list); break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {}
}
