/*
 * Shows one banner page: it loads the banner picture and, on tap, opens the banner's link in the
 * store with UTM tracking parameters and logs the click. The "extra" argument chooses the source.
 * Mission banners take their type from the arguments, while home banners are always type "0" (open
 * the link). onCreateView reads the arguments and sets up the click handler, and onViewCreated
 * loads the picture with Glide. With no arguments, a bare layout is returned that has no click
 * handling and no image.
 */
package com.cyvoria.eReader.fragment.recommend;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;

public class BannerItemFragment extends BaseFragment {
    private static final String TAG = "BannerItemFragment";

    private View rootView;
    private ImageView bannerImg;
    private String extra = "";
    private String type = "", pic_url, web_url, bannerId, bannerTitle;
    /**
     * ga_category stays empty unless extra contains "mission" or "home" and a context is present
     * when the view is created.
     */
    private String ga_category = "";
    private String ga_action = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null) {
            // With no arguments, bannerImg stays null, so onViewCreated skips loading the image.
            return inflater.inflate(R.layout.banner_pager_item_v5, container, false);
        } else {
            extra = bundle.getString("extra", "");

            if (getContext() != null) {
                // "mission" is checked before "home", so an extra containing both is treated as a
                // mission banner.
                if (extra.contains("mission"))
                    ga_category = getString(R.string.category_recommend) + "_banner";
                else if (extra.contains("home"))
                    ga_category = getString(R.string.category_booklist) + "_banner";
                ga_action = getContext().getString(R.string.action_click);
            }

            rootView = inflater.inflate(R.layout.banner_pager_item_v5, container, false);
            bannerImg = (ImageView) rootView.findViewById(R.id.banner_image);

            if (extra.contains("mission")) {
                // type "0": open the link
                type = bundle.getString("type", null);
                // Any type other than "0", including a missing one, makes the tap do nothing,
                // because the click handler only acts on "0".
                pic_url = bundle.getString("pic", null);
                web_url = bundle.getString("url", null);
                bannerId = bundle.getString("dataId", null);
                bannerTitle = bundle.getString("title", null);
            }
            else if (extra.contains("home")) {
                // Home banners are always given type "0", so a tap on them always tries to open
                // their link.
                type = "0";
                pic_url = bundle.getString("pic", null);
                web_url = bundle.getString("url", null);
                bannerId = bundle.getString("dataId", null);
                bannerTitle = bundle.getString("title", null);
            }

            bannerImg.setOnClickListener((view) -> {
                // The tap does anything only for type "0", with the demo limit off, the fragment
                // attached and the network check passing; otherwise nothing opens and nothing is
                // logged.
                if ("0".equals(type) && !BuildFlag.IS_DEMO_LIMIT_ON && isAdded() && getActivity() != null && SystemManager.checkNetWorkState(getActivity())) {
                    try {
                        // Returning here still runs the finally block, so an invalid link is
                        // logged as a click.
                        if (!URLUtil.isValidUrl(web_url)) {
                            // This is not a valid link
                            Log.d(TAG, "This is not a valid link: " + web_url);
                            return;
                        }

                        // 判斷是 pad or phone
                        boolean isPad = SystemManager.getInstance().isPad();

                        String utm = "";
                        try {
                            Uri webUri = Uri.parse(web_url);
                            String webUrlHost = webUri.getHost();
                            String webUrlPath = webUri.getPath(); if(webUrlPath==null) webUrlPath="";  //ThemeBook/DE99D56018487635

                            // Build the utm campaign from the link's path, e.g. ThemeBook_DE99D56018487635
                            String utmCampaign = "";
                            if(!webUrlPath.isEmpty()) {
                                // One leading and one trailing slash are removed; for example
                                // "/Series/42/" becomes "Series/42".
                                if(webUrlPath.startsWith("/")) webUrlPath = webUrlPath.substring(1);
                                if(webUrlPath.endsWith("/")) webUrlPath = webUrlPath.substring(0, webUrlPath.length()-1);
                            }
                            // Checked again because a path of only "/" becomes empty after
                            // trimming and then gets no campaign.
                            if(!webUrlPath.isEmpty()) {
                                // On the event host any path gets a campaign, on the store host
                                // only the listed section prefixes do, and any other host gets
                                // none, which leaves utm empty.
                                if("event.bookstore.example".equals(webUrlHost)) {
                                    // every event page path gets "/" replaced by "_"
                                    utmCampaign = webUrlPath.replace("/", "_"); //ex.ThemeBook_DE99D56018487635
                                }
                                else if("www.bookstore.example".equals(webUrlHost)) {
                                    // only these store sections get a campaign, "/" replaced by "_"
                                    if(webUrlPath.startsWith("ThemeBook/") || webUrlPath.startsWith("TopRanks/") || webUrlPath.startsWith("Series/") || webUrlPath.startsWith("Pool/") || webUrlPath.startsWith("book/") || webUrlPath.startsWith("Homes/action/")) {
                                        utmCampaign = webUrlPath.replace("/", "_");
                                    }
                                }
                            }

                            if(!utmCampaign.isEmpty()) {
                                // For example, on a phone with path "Series/42" the campaign is
                                // "Series_42" and the medium is "app_phone"; on a tablet the
                                // medium becomes "app_pad".
                                utm = String.format("utm_source=ReaderApp&utm_medium=%s&utm_campaign=%s&utm_content=banner", isPad ? "app_pad" : "app_phone", utmCampaign);
                            }
                        } catch (Exception e) {
                            // Any failure while building the parameters falls back to no UTM
                            // instead of cancelling the tap.
                            utm = "";
                        }

                        // The link is passed unchanged, with the UTM string given separately, and
                        // that string may be empty.
                        SystemManager.getInstance().gotoBookStore(getActivity(), web_url, utm);

                    } catch (ActivityNotFoundException e) {
                        // Thrown when no app can open the link; the user is shown a long toast
                        // instead.
                        Toast.makeText(getActivity(), "系統沒有適當的瀏覽器可以開啟這個網頁。", Toast.LENGTH_LONG).show();
                    } finally {
                        // These logs run on every tap that passes the guard, including the
                        // invalid-link return and the case where no app could open the link. The
                        // banner log entry has the form id/title/url.
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, bannerId, "");
                        BookLogManager.getInstance().saveLogBanner(bannerId + "/" + bannerTitle + "/" + web_url);
                    }
                }
            });
            return rootView;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists and only runs while the fragment is attached.
        if (isAdded() && getContext() != null) {
            if (bannerImg != null && pic_url != null && !pic_url.isEmpty()) {
                // Glide.with(this) ties the request to this fragment's lifecycle; the placeholder
                // shows until the image arrives, and centerInside scales it down to fit without
                // cropping.
                Glide
                        .with(this)
                        .load(pic_url)
                        .placeholder(R.drawable.cover_white_bg)
                        .centerInside()
                        .into(bannerImg);
            }
        }
    }

}
