/*
 * Shows the bookshelf's confirmation dialogs and runs the chosen action when the user confirms.
 * The dialogs are for moving books between custom categories, deleting a custom category, deleting
 * books and leaving for the external book store. Each method builds a MoveBookFragment or
 * Title2ButtonFragment and attaches click listeners, which the fragment binds to its buttons when
 * its view is created. The confirm listeners update book rows through BookDBManager or BookLogic,
 * then call ContentResolver.update on BookMutliCmdProvider URIs so the local shelf reloads. Where
 * a BaseLocalFragment is passed, its edit mode is switched back after the dialog closes.
 */
package com.cyvoria.eReader.manager;

import android.app.ProgressDialog;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.DeleteBookListener;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.SheDialogFragment;
import com.cyvoria.eReader.fragment.bookshelf.BaseLocalFragment;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {
    private static final String TAG = DialogManager.class.getSimpleName();

    /**
     * Lazily created single instance, so the delete counters below are shared by every caller.
     */
    private static DialogManager dialogMgr = null;

    /**
     * Synchronized so that two threads calling at once cannot each create their own instance.
     */
    public static synchronized DialogManager getInstance() {
        if (dialogMgr == null) {
            dialogMgr = new DialogManager();
        }

        return dialogMgr;
    }

    private DialogManager() {
    }

    /**
     * Shows the move dialog for the selected book ids; fromId is the category the books are shown
     * from, and MoveBookFragment uses it to decide whether "move out" is offered.
     */
    public void showMoveBooks(final BaseLocalFragment fragment, final String fromId, final ArrayList<String> selectIds) {
        // Only the count goes into the dialog, where it is used for the title; the listeners below
        // read the ids themselves.
        final MoveBookFragment dialogFragment = MoveBookFragment.newInstance(fromId, selectIds.size());
        OnClickListener oclCancel = new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                fragment.switchEditMode();
            }
        };

        OnClickListener oclOk = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the category the adapter has checked as an id/name pair; the id becomes
                // each book's new custom category.
                Pair<String, String> checkedCategory = dialogFragment.getCheckedCategory();

                String userId = SystemManager.getInstance().getCurrentUser();

                Log.v(TAG, "userId:" + userId + ",toId:" + checkedCategory.first + ",toName:" + checkedCategory.second + ",size:" + selectIds.size());
                // Each selected book is reassigned for the current user one at a time, so with 3
                // ids this makes 3 updateCustomCategoryId calls.
                for (String bookId : selectIds) {
                    BookDBManager.getInst().updateCustomCategoryId(bookId, userId, checkedCategory.first);
                }

                // Remembers the target category, so the move leaves that category as the last
                // local category.
                PersonalLogic.getInstance().setLastLocalCategory(checkedCategory);

                // An update with no values is used as a refresh signal to the category provider,
                // before the shelf loader is restarted.
                HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);
                fragment.startLoader();

                // Closing the dialog and leaving edit mode happen after the data is written, so
                // the reloaded list already reflects the move.
                dialogFragment.dismiss();
                fragment.switchEditMode();
            }
        };

        OnClickListener oclOut = new OnClickListener() {

            @Override
            public void onClick(View v) {
                String userId = SystemManager.getInstance().getCurrentUser();

                // moving out clears the custom category
                String toId = null;

                // Same loop as the OK path but with a null category, so the books end up with no
                // custom category.
                for (String bookId : selectIds) {
                    BookDBManager.getInst().updateCustomCategoryId(bookId, userId, toId);
                }

                HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);
                fragment.startLoader();

                dialogFragment.dismiss();
                fragment.switchEditMode();
            }
        };

        // Listeners must be set before show, because MoveBookFragment binds them to its buttons
        // only in onCreateView.
        dialogFragment.setCancelListener(oclCancel);
        dialogFragment.setOKListener(oclOk);
        dialogFragment.setOutListener(oclOut);

        // The fragment tag reuses Title2ButtonFragment's class name, so both dialog types share
        // the same tag.
        dialogFragment.show(fragment.getFragmentManager(), Title2ButtonFragment.class.getSimpleName());
    }

    /**
     * Builds a delete-category confirmation but does not show it; the caller must show the
     * returned fragment.
     */
    public SheDialogFragment showDeleteCustomCategory(final String categoryId, String categoryName) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        String title = "刪除分類-" + categoryName + "？";
        final Title2ButtonFragment dialogFragment = Title2ButtonFragment.newInstance(title);

        OnClickListener oclOk = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current category is read before anything is deleted, so it can be compared
                // with the removed one afterwards.
                String nowCategoryId = PersonalLogic.getInstance().getLastLocalCategory().first;

                BookDBManager.getInst().deleteCustomCategoryById(userId, categoryId);

                // Books still pointing at the deleted category are found by its id and set to no
                // category, so none keep a dangling category id.
                List<String> bookIds = BookManager.getInstance().getBookIdsByCustomCategoryId(categoryId);
                for (String bookId : bookIds) {
                    BookDBManager.getInst().updateCustomCategoryId(bookId, userId, null);
                }

                HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);

                // the deleted category was selected: fall back to the "all" category
                if (nowCategoryId.equals(categoryId)) {
                    // Same "-4" id that MoveBookFragment checks to hide the move-out button.
                    Pair<String, String> categoryData = new Pair<String, String>("-4", "全部");
                    PersonalLogic.getInstance().setLastLocalCategory(categoryData);
                }

                dialogFragment.dismiss();
            }
        };
        dialogFragment.setOKListener(oclOk);


        OnClickListener oclCancel = new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
            }
        };
        dialogFragment.setCancelListener(oclCancel);

        return dialogFragment;
    }

    /**
     * Shared counters for the running book delete; each callback adds to one of them, and the sum
     * tells when every book has reported.
     */
    int deleteSuccess = 0;
    int deleteFail = 0;

    /**
     * Confirms deletion of the selected books, then shows a progress dialog until BookLogic has
     * reported on each book.
     */
    public void showDeleteBooks(final BaseLocalFragment fragment, final ArrayList<String> selectIds) {
        String title = "刪除選取書籍(" + selectIds.size() + ")？";

        final Title2ButtonFragment dialogFragment = Title2ButtonFragment.newInstance(title);

        OnClickListener oclCancel = new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                fragment.switchEditMode();
            }
        };

        OnClickListener oclOk = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The progress dialog needs a context from the shelf fragment's view, so the
                // fragment must have a view when OK is clicked.
                final ProgressDialog mLoadingDialog = new ProgressDialog(fragment.getView().getContext());
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setMessage("檔案刪除中,請稍候");
                mLoadingDialog.show();


                // A separate list of the ids, whose size is the target count that the callbacks
                // compare against.
                final ArrayList<String> deleteBookIds = new ArrayList<String>();
                deleteBookIds.addAll(selectIds);

                // counters are per delete run
                deleteSuccess = 0;
                deleteFail = 0;

                // Success and failure callbacks each count one book; whichever brings the total up
                // to the list size closes the progress dialog and refreshes both category and
                // content providers.
                BookLogic.getInstance().moveBookList(deleteBookIds,
                        new DeleteBookListener() {

                            @Override
                            public void deleteSuccess(String bookId) {

                                deleteSuccess++;

                                SystemManager.dbgLog(TAG, "deleteSuccess.." + "deleteTotal: " + (deleteSuccess + deleteFail));
                                // Example: with 3 books, 2 successes and 1 failure in any order,
                                // the third callback sees 3 >= 3 and does the final refresh.
                                if (deleteSuccess + deleteFail >= deleteBookIds.size()) {
                                    mLoadingDialog.dismiss();
                                    HBApplication.getAppContext()
                                            .getContentResolver()
                                            .update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);
                                    HBApplication.getAppContext()
                                            .getContentResolver()
                                            .update(BookMutliCmdProvider.URI_GetLocalContent, null, null, null);
                                }
                            }

                            @Override
                            public void deleteFail(String bookId) {
                                // Logs the total before this failure is counted.
                                SystemManager.dbgLog(TAG, "deleteFail.." + "deleteTotal: " + (deleteSuccess + deleteFail));
                                deleteFail++;
                                if (deleteSuccess + deleteFail >= deleteBookIds.size()) {
                                    mLoadingDialog.dismiss();
                                    HBApplication.getAppContext()
                                            .getContentResolver()
                                            .update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);
                                    HBApplication.getAppContext()
                                            .getContentResolver()
                                            .update(BookMutliCmdProvider.URI_GetLocalContent, null, null, null);
                                }
                            }
                        });

                // nothing to delete: close the progress dialog shortly
                if (deleteBookIds.size() == 0 && mLoadingDialog.isShowing()) {

                    // The Handler is created on the click's thread; the progress dialog closes
                    // after 500 ms when there are no ids.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingDialog.dismiss();

                        }
                    }, 500);


                }
                SystemManager.dbgLog(TAG, "deleteTotalCount: " + selectIds.size());


                // The confirmation closes and edit mode switches right after the delete is
                // started, without waiting for the callbacks.
                dialogFragment.dismiss();
                fragment.switchEditMode();
            }
        };


        dialogFragment.setCancelListener(oclCancel);
        dialogFragment.setOKListener(oclOk);

        dialogFragment.show(fragment.getFragmentManager(), Title2ButtonFragment.class.getSimpleName());
    }

    /**
     * Asks before opening the external book store, with explicit OK and cancel button texts.
     */
    public void showBookStore(final Fragment fragment) {
        String title = "即將開啟外部連結,\n離開HamiBook?  ";
        String ok = "確定";
        String cancel = "取消";
        final Title2ButtonFragment dialogFragment = Title2ButtonFragment.newInstance(title, ok, cancel);

        OnClickListener oclCancel = new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();

            }
        };

        OnClickListener oclOk = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog closes first; if the network check fails, nothing else happens.
                dialogFragment.dismiss();

                // The network check uses the clicked button's context.
                if (SystemManager.checkNetWorkState(view.getContext())) {
                    Log.d("Log", "showBookStore....");
                    SystemManager.getInstance().gotoBookStore(dialogFragment.getActivity());
                }
            }
        };

        dialogFragment.setOKListener(oclOk);
        dialogFragment.setCancelListener(oclCancel);

        dialogFragment.show(fragment.getFragmentManager(), Title2ButtonFragment.class.getSimpleName());

    }
}
