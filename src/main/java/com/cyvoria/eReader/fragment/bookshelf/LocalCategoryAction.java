/*
 * Callbacks for a local category view: close its block; add, delete or rename a category; and
 * start a rename from a row's view holder.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.view.View;

import com.cyvoria.eReader.adapter.LocalCategoryAdapter;

public interface LocalCategoryAction
{
   public void closeBlock();

   public void add(String catId);

   public void delete(String catName, String deletedCatId);

   public void rename(String newName, String oldName);

   //TODO 考虑返回值
   public boolean reNameBlock(LocalCategoryAdapter.ViewHolder viewHolder,View rename);
}
