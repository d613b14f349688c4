/*
 * Builds the local sort and filter panel from static state. Each option row's check icon is stored
 * in one SparseArray per group, keyed by the hash code of the row's display name.
 * setSortViewLayout must run first, because it creates those arrays and records the fragment that
 * every click reloads. A click moves or toggles the check in its group, saves the choice through
 * PersonalLogic, and calls the fragment's startLoader. On setup, the saved format, package and
 * order names are hashed to put the check back on the matching rows.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;

import java.util.Map;

public class LocalSortLayout
{
   public static final int ACTION_LOCAL_ORDER = 2;

   public static final int ACTION_LOCAL_PACKAGE = 4;

   public static final int ACTION_LOCAL_FOMAT = 3;

   public static final int ACTION_LOCAL_DOWNLOAD = 5;

   public static final int ACTION_LOCAL_CATEGORY = 6;
   
   /**
    * The fragment whose startLoader runs after every click; each setSortViewLayout call replaces
    * it.
    */
   private static BaseLocalFragment localFragment;

   private static SparseArray<ImageView> localFormatChk;

   private static SparseArray<ImageView> localOrderChk;

   private static SparseArray<ImageView> localPkgChk;

   private static SparseArray<ImageView> localDownloadChk;
   
   private static SparseArray<ImageView> localCategoryChk;
   
   public static void setSortViewLayout(BaseLocalFragment fragment, View view,boolean isLogin,boolean unCategoryIsDisplay)
   {
      // Each call creates new arrays, so icons from an earlier panel are not toggled.
      localFormatChk = new SparseArray<ImageView>();
      localPkgChk = new SparseArray<ImageView>();
      localOrderChk = new SparseArray<ImageView>();

      localCategoryChk = new SparseArray<ImageView>();
      localDownloadChk = new SparseArray<ImageView>();
      localFragment = fragment;
      
      Map<String, String> packages = BookShelfLogic.getInstance().getUserRentPackages();
      
      View sortOrder = view.findViewById(R.id.sort_order_download);
      View sortReadOrder = view.findViewById(R.id.sort_order_read);
      View sortFormatAll = view.findViewById(R.id.sort_format_all);
      View sortFormatPdf = view.findViewById(R.id.sort_format_pdf);
      View sortFormatEpub = view.findViewById(R.id.sort_format_epub);
      View sortNotDownload = view.findViewById(R.id.sort_not_download);
      View sortNotCategory = view.findViewById(R.id.sort_not_category);
      
      // Name of the all-formats row. When the saved format matches no row, showLocalSortChk falls
      // back to the key of this same empty name, so this row gets the default check.
      String formatAll = "";
      String formatPdf = HBApplication.getAppContext().getResources().getString(R.string.sort_pdf);
      String formatEpub = HBApplication.getAppContext().getResources().getString(R.string.sort_epub);
      String orderLocal = HBApplication.getAppContext().getResources().getString(R.string.sort_download_time);
      String orderRead = HBApplication.getAppContext().getResources().getString(R.string.sort_read_time);
      String notCategory = HBApplication.getAppContext().getResources().getString(R.string.sort_no_category);
      String notDownload = HBApplication.getAppContext().getResources().getString(R.string.sort_no_download);
      String all = HBApplication.getAppContext().getResources().getString(R.string.pkg_all);
      String normal = HBApplication.getAppContext().getResources().getString(R.string.pkg_normal);
      
      // Both order rows are in one group, so choosing one clears the check on the other.
      setLocalSortOption(sortOrder, orderLocal, ACTION_LOCAL_ORDER);
      setLocalSortOption(sortReadOrder, orderRead, ACTION_LOCAL_ORDER);
      setLocalSortOption(sortFormatAll, formatAll, ACTION_LOCAL_FOMAT);
      setLocalSortOption(sortFormatPdf, formatPdf, ACTION_LOCAL_FOMAT);
      setLocalSortOption(sortFormatEpub, formatEpub, ACTION_LOCAL_FOMAT);
      // The not-downloaded and not-categorized rows are single toggles: a click flips their state
      // instead of choosing within a group.
      setLocalSortOption(sortNotDownload, notDownload, ACTION_LOCAL_DOWNLOAD);
      setLocalSortOption(sortNotCategory, notCategory, ACTION_LOCAL_CATEGORY);
      
      View separate = view.findViewById(R.id.sort_separate);
      View sortPkgAll = view.findViewById(R.id.sort_pkg_all);
      View sortPkgNormal = view.findViewById(R.id.sort_pkg_normal);
      
      // The two rows carry the package names that the local content loader maps to "-1" and "0".
      setLocalSortOption(sortPkgAll, all, ACTION_LOCAL_PACKAGE);
      setLocalSortOption(sortPkgNormal, normal, ACTION_LOCAL_PACKAGE);
      if (isLogin)
      {
         LinearLayout sortLayout = (LinearLayout) view.findViewById(R.id.sort_layout);
         int i = 0;
         // Each rented package gets an inflated row placed at child index 9, 10, 11 and so on of
         // sort_layout, in map iteration order. The rows are keyed by package name, so two
         // packages with the same name share one entry and only the later icon is tracked.
         for (String pkgId : packages.keySet())
         {
            String pkgName = packages.get(pkgId);
            View pkgView = LayoutInflater.from(view.getContext()).inflate(R.layout.item_sort_action, null);
            sortLayout.addView(pkgView, i + 9);
            i++;
            setLocalSortOption(pkgView, pkgName, ACTION_LOCAL_PACKAGE);
         }
      }
      else
      {
         // When not logged in, the package section and its separator are hidden, but the all and
         // normal rows stay registered in localPkgChk.
         separate.setVisibility(View.GONE);
         sortPkgAll.setVisibility(View.GONE);
         sortPkgNormal.setVisibility(View.GONE);
      }
      
      View secSeparate = view.findViewById(R.id.category_separate);
      // The not-categorized row and its separator are shown only when unCategoryIsDisplay is true.
      secSeparate.setVisibility(unCategoryIsDisplay ? View.VISIBLE : View.GONE);
      sortNotCategory.setVisibility(unCategoryIsDisplay ? View.VISIBLE : View.GONE);
      
      String lastFormatId = PersonalLogic.getInstance().getLastLocalFormat();
      String lastPkgId = PersonalLogic.getInstance().getLastLocalPackage();
      String lastOrderId = PersonalLogic.getInstance().getLastLocalOrder();
      // The click handlers save display names, so hashing a saved name finds the same key the row
      // was registered under.
      showLocalSortChk(ACTION_LOCAL_FOMAT, lastFormatId.hashCode());
      showLocalSortChk(ACTION_LOCAL_PACKAGE, lastPkgId.hashCode());
      showLocalSortChk(ACTION_LOCAL_ORDER, lastOrderId.hashCode());
      // The toggle rows are looked up by the hash of their own label, and their icon then follows
      // the saved boolean flag.
      showLocalSortChk(ACTION_LOCAL_DOWNLOAD, HBApplication.getAppContext().getResources().getString(R.string.sort_no_download).hashCode());
      showLocalSortChk(ACTION_LOCAL_CATEGORY, HBApplication.getAppContext().getResources().getString(R.string.sort_no_category).hashCode());
   }
   
   /**
    * Sets the row's label, registers its check icon in the group for action under the hash of
    * name, and attaches the click handler; an action outside the five constants gets a label and a
    * handler but no icon.
    */
   private static void setLocalSortOption(View view, final String name, int action)
   {
      final TextView actionTV = (TextView)view.findViewById(R.id.action_tv);
      
      actionTV.setText(name);
      
      if (ACTION_LOCAL_FOMAT == action)
      {
         localFormatChk.put(name.hashCode(), (ImageView)view.findViewById(R.id.action_iv));
      }
      else if (ACTION_LOCAL_PACKAGE == action)
      {
         localPkgChk.put(name.hashCode(), (ImageView)view.findViewById(R.id.action_iv));
      }
      else if (ACTION_LOCAL_ORDER == action)
      {
         localOrderChk.put(name.hashCode(), (ImageView)view.findViewById(R.id.action_iv));
      }
      else if (ACTION_LOCAL_DOWNLOAD == action)
      {
         localDownloadChk.put(name.hashCode(), (ImageView)view.findViewById(R.id.action_iv));
      }
      else if (ACTION_LOCAL_CATEGORY == action)
      {
         localCategoryChk.put(name.hashCode(), (ImageView)view.findViewById(R.id.action_iv));
      }

      // Copied into a final local so the anonymous listener can read it.
      final int actionid = action;
      view.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            showLocalSortChk(actionid, name.hashCode());
            if (ACTION_LOCAL_FOMAT == actionid)
            {
               PersonalLogic.getInstance().setLastLocalFormat(name);
            }
            else if (ACTION_LOCAL_PACKAGE == actionid)
            {
               PersonalLogic.getInstance().setLastLocalPackage(name);
            }
            else if (ACTION_LOCAL_ORDER == actionid)
            {
               PersonalLogic.getInstance().setLastLocalOrder(name);
            }
            else if (ACTION_LOCAL_DOWNLOAD == actionid)
            {
               // Flips the saved flag, so each click turns the not-downloaded filter on or off.
               PersonalLogic.getInstance().setLastLocalUnDownload(!PersonalLogic.getInstance().getLastLocalUnDownload());
               // Shows the icon again after the flag flips; the call at the top of onClick ran
               // with the value from before the toggle.
               showLocalSortChk(actionid, name.hashCode());
            }
            else if (ACTION_LOCAL_CATEGORY == actionid)
            {
               PersonalLogic.getInstance().setLastLocalUnCategory(!PersonalLogic.getInstance().getLastLocalUnCategory());
               showLocalSortChk(actionid, name.hashCode());
            }
            // Every click reloads the fragment, including clicks on the toggle rows.
            localFragment.startLoader();
         }
      });
   }
   
   /**
    * For the format, package and order groups, hides every icon and then shows the one keyed by
    * nameHashCode, or a default row when that key is missing. If neither key matches, all icons in
    * the group stay hidden. For the two toggle rows, only the matched icon is shown or hidden,
    * according to its saved flag.
    */
   private static void showLocalSortChk(int action, int nameHashCode)
   {
      String defautName = "";
      if (action == ACTION_LOCAL_FOMAT)
      {
         for (int i = 0; i < localFormatChk.size(); i++)
         {
            localFormatChk.get(localFormatChk.keyAt(i)).setVisibility(View.INVISIBLE);
         }
         
         if (localFormatChk.get(nameHashCode) != null)
         {
            localFormatChk.get(nameHashCode).setVisibility(View.VISIBLE);
         }
         else if (localFormatChk.get(defautName.hashCode()) != null)
         {
            localFormatChk.get(defautName.hashCode()).setVisibility(View.VISIBLE);
         }
      }
      else if (action == ACTION_LOCAL_PACKAGE)
      {
         for (int i = 0; i < localPkgChk.size(); i++)
         {
            localPkgChk.get(localPkgChk.keyAt(i)).setVisibility(View.INVISIBLE);
         }
         
         if (localPkgChk.get(nameHashCode) != null)
         {
            localPkgChk.get(nameHashCode).setVisibility(View.VISIBLE);
         }
         else if (localPkgChk.get(defautName.hashCode()) != null)
         {
            localPkgChk.get(defautName.hashCode()).setVisibility(View.VISIBLE);
         }
      }
      else if (action == ACTION_LOCAL_ORDER)
      {
         for (int i = 0; i < localOrderChk.size(); i++)
         {
            localOrderChk.get(localOrderChk.keyAt(i)).setVisibility(View.INVISIBLE);
         }
         
         // The order fallback is the download-time row, so a saved order name that no row carries
         // puts the check on download time.
         String orderName = HBApplication.getAppContext().getResources().getString(R.string.sort_download_time);
         if (localOrderChk.get(nameHashCode) != null)
         {
            localOrderChk.get(nameHashCode).setVisibility(View.VISIBLE);
         }
         else if (localOrderChk.get(orderName.hashCode()) != null)
         {
            localOrderChk.get(orderName.hashCode()).setVisibility(View.VISIBLE);
         }
      }
      else if (action == ACTION_LOCAL_DOWNLOAD)
      {
         ImageView chk = localDownloadChk.get(nameHashCode);
         if (chk != null)
         {
            // Visible only while the saved not-downloaded flag is true.
            chk.setVisibility(PersonalLogic.getInstance().getLastLocalUnDownload() ? View.VISIBLE : View.INVISIBLE);
         }
      }
      else if (action == ACTION_LOCAL_CATEGORY)
      {
         ImageView chk = localCategoryChk.get(nameHashCode);
         if (chk != null)
         {
            chk.setVisibility(PersonalLogic.getInstance().getLastLocalUnCategory() ? View.VISIBLE : View.INVISIBLE);
         }
      }
   }
}
