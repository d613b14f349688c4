/*
 * Builds a package chooser panel: an all row with id "-1", plus one divider and one 45dp row for
 * each bookshelf package. Each row's icon is kept in a static SparseArray keyed by the hash of the
 * package id. Setup checks the row for the given pkg and at once reports that pkg to the listener,
 * and each row click re-checks and reports its own pair. setPkgLayout must run before any click,
 * because it creates the array and stores the listener.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.PackageAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

import java.util.ArrayList;

public class PkgLayout
{
   private static SparseArray<ImageView> pkgChk;
   
   /**
    * Kept statically for the click handlers; each setPkgLayout call replaces it.
    */
   private static PackageAdapter.PackageListener lisetener;
   
   public static void setPkgLayout(PackageAdapter.PackageListener listener, View view, ShePair pkg)
   {
      // A new array on each call, so icons from an earlier panel are not toggled.
      pkgChk = new SparseArray<ImageView>();
      
      lisetener = listener;
      
      ArrayList<ShePair> packages = BookShelfLogic.getInstance().getBookshelfUserPackages();
      
      View pkgAll = view.findViewById(R.id.sort_pkg_all);
      
      ShePair p = new ShePair("-1", BookShelfLogic.PKG_ALL);
      
      setPkgOption(pkgAll, p);

      //SEE CategoryLayout
      LinearLayout sortLayout = (LinearLayout) view.findViewById(R.id.sort_layout);
      // Fixed 45dp height for each added package row, converted to pixels for the current screen.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SystemManager.getInstance().convertDpToPixel(45.0F));
      
      for (int i = 0; i < packages.size(); i++)
      {
         View separate = LayoutInflater.from(view.getContext()).inflate(R.layout.category_divide_layout, null);
         // Adding at getChildCount appends each divider and then its row after all existing
         // children, which keeps the list order of the packages.
         sortLayout.addView(separate, sortLayout.getChildCount());
         View pkgView = LayoutInflater.from(view.getContext()).inflate(R.layout.item_sort_action, null);
         sortLayout.addView(pkgView, sortLayout.getChildCount(), params);
         setPkgOption(pkgView, packages.get(i));
      }
      
      showPkgChk(pkg.first.hashCode());
      
      // Reports the initial selection at once, so the listener sees the current pkg without a
      // click; pkg must be non-null, since its id is hashed above.
      lisetener.onPackageClick(pkg);
   }
   
   private static void setPkgOption(View view, final ShePair data)
   {
      TextView findViewById = (TextView)view.findViewById(R.id.action_tv);
      findViewById.setText(data.second);
      
      // Keyed by the hash of the id, not the name; two pairs with the same id share one entry, and
      // only the later icon is tracked.
      pkgChk.put(data.first.hashCode(), (ImageView)view.findViewById(R.id.action_iv));

      view.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // The check moves before the listener is told about the new package.
            showPkgChk(data.first.hashCode());
            
            lisetener.onPackageClick(data);
         }
      });
   }
   
   /**
    * If the id matches no row, the fallback key is the hash of the "-1" id used
    * for the all row.
    */
   private static void showPkgChk(int nameHashCode)
   {
      String defaultName = "-1";
      
      for (int i = 0; i < pkgChk.size(); i++)
      {
         pkgChk.get(pkgChk.keyAt(i)).setVisibility(View.INVISIBLE);
      }
      
      if (pkgChk.get(nameHashCode) != null)
      {
         pkgChk.get(nameHashCode).setVisibility(View.VISIBLE);
      }
      else if (pkgChk.get(defaultName.hashCode()) != null)
      {
         pkgChk.get(defaultName.hashCode()).setVisibility(View.VISIBLE);
      }
   }
}
