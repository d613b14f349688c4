/*
 * Shows a small menu for one book or one audio product that lets the user add it to, or remove it
 * from, their follows. newInstance packs two book values or four audio values into the arguments.
 * onCreate unpacks them, sets openMenuFrom and stores in isSubscription whether checkBooOrder
 * finds an existing order; findView then fills the title and follow label from that state. Click
 * listeners exist only between onStart and onStop. A follow click logs an event, builds an
 * OrderBookNotificationParam, calls buyOrJoinOrSubscribe to remove or add, and then posts
 * NotifyCloseModuleEditMenuEvent, the same event the close icon posts.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCloseModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.List;

/**
 * The host activity must implement OnFragmentAction, or attaching fails with a ClassCastException.
 */
public class ModuleEditMenuFragmentV5 extends BaseFragment implements View.OnClickListener {
    protected OnFragmentAction onFragmentAction;
    private View rooView;
    /**
     * Only one group is filled, chosen by openMenuFrom: bookId and bookName for a book, the other
     * four for audio; the rest stay null.
     */
    private String bookId, bookName, categoryId, productId, productName, packageId;
    /**
     * Stays null when the fragment has no arguments; findView then takes the non-book branch and
     * shows productName, which is also null.
     */
    private NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM openMenuFrom;
    /**
     * A snapshot taken once in onCreate that only picks the label text; onFollowBook and
     * onFollowAudio check the order again at click time instead of reading this field.
     */
    private boolean isSubscription = false;

    private ConstraintLayout fullContainer, mainContainer;
    private TextView txName, txEditFollow, txEditRecord;
    private ImageView imgClose, imgEditFollow, imgEditRecord;
    private RelativeLayout rlEditFollow, rlEditRecord;

    /**
     * data is read by position and must hold at least two entries for BOOK and four otherwise, or
     * get() throws IndexOutOfBoundsException. The source is stored as its toString() and matched
     * back in onCreate.
     */
    public static ModuleEditMenuFragmentV5 newInstance(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM from, List<String> data) {
        ModuleEditMenuFragmentV5 fg = new ModuleEditMenuFragmentV5();
        Bundle bundle = new Bundle();
        bundle.putString("from", from.toString());
        if (from == NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK) {
            bundle.putString("bookId", data.get(0));
            bundle.putString("bookName", data.get(1));
        } else {
            bundle.putString("categoryId", data.get(0));
            bundle.putString("productId", data.get(1));
            bundle.putString("productName", data.get(2));
            bundle.putString("packageId", data.get(3));
        }
        fg.setArguments(bundle);
        return fg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to its former activity.
        onFragmentAction = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The match ignores case, and every source other than BOOK is handled as audio.
            if (bundle.getString("from").equalsIgnoreCase(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK.toString())) {
                openMenuFrom = NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK;
                bookId = bundle.getString("bookId");
                bookName = bundle.getString("bookName");

                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                // When no BookInfo is found, isSubscription stays false, so the label offers to
                // add.
                if (bookInfo != null) {
                    isSubscription = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                }
            } else {
                openMenuFrom = NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.AUDIO;
                categoryId = bundle.getString("categoryId");
                productId = bundle.getString("productId");
                productName = bundle.getString("productName");
                packageId = bundle.getString("packageId");

                // The key is plain concatenation with no separator, as in onFollowAudio. For
                // example, user "u1", package "p" and product "9" give "u1p9".
                String orderKey = SystemManager.getInstance().getCurrentUser() + packageId + productId;
                // The same "1" is passed first to OrderBookNotificationParam in onFollowAudio,
                // while the book path uses the ISBN overload here and "0" there.
                isSubscription = BookLogic.getInstance().checkBooOrder("1", orderKey);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rooView = inflater.inflate(R.layout.module_edit_menu, container, false);
        return rooView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must come after onCreate, since it reads openMenuFrom, bookName or productName,
        // and isSubscription.
        findView();
        init();
    }

    private void findView() {
        fullContainer = rooView.findViewById(R.id.fullContainer);
        mainContainer = rooView.findViewById(R.id.mainContainer);
        txName = rooView.findViewById(R.id.txName);
        imgClose = rooView.findViewById(R.id.imgClose);
        rlEditFollow = rooView.findViewById(R.id.rlEditFollow);
        imgEditFollow = rooView.findViewById(R.id.imgEditFollow);
        txEditFollow = rooView.findViewById(R.id.txEditFollow);
        rlEditRecord = rooView.findViewById(R.id.rlEditRecord);
        imgEditRecord = rooView.findViewById(R.id.imgEditRecord);
        txEditRecord = rooView.findViewById(R.id.txEditRecord);

        txName.setText(openMenuFrom == NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK ? bookName : productName);
        // The record row is always hidden, so only the close icon and the follow row can be
        // tapped.
        rlEditRecord.setVisibility(View.GONE);

        txEditFollow.setText(isSubscription ? "移除我的關注" : "收藏到我的關注");

        // On a pad the panel takes 430/770 of the screen width, for example 1540 px gives 1540 *
        // 430 / 770 = 860 px. On a phone it takes the full width.
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        if (SystemManager.getInstance().isPad()) {
            layoutParams.width = (int) (screenWidth * 430f/770f);
        } else {
            layoutParams.width = screenWidth;
        }
        mainContainer.setLayoutParams(layoutParams);

        //攔截觸控，避免點擊穿透到下層畫面
        fullContainer.setOnTouchListener((view, motionEvent) -> true);
    }

    /**
     * Passing null removes the listeners, so a stopped fragment ignores taps. The null checks
     * cover a fragment whose views were never looked up.
     */
    private void setupListener(boolean isStart) {
        if (imgClose != null) {
            imgClose.setOnClickListener(isStart ? this : null);
        }

        if (rlEditFollow != null) {
            rlEditFollow.setOnClickListener(isStart ? this : null);
        }

        if (rlEditRecord != null) {
            rlEditRecord.setOnClickListener(isStart ? this : null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    @Override
    public void onClick(View view) {
        // The fragment does not remove itself; whatever receives NotifyCloseModuleEditMenuEvent on
        // the bus has to close it.
        if (view.getId() == R.id.imgClose) {
            BusProvider.getInstance().post(new NotifyCloseModuleEditMenuEvent());
        } else if (view.getId() == R.id.rlEditFollow) {
            if (openMenuFrom == NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK) {
                onFollowBook(bookId);
            } else {
                onFollowAudio(categoryId, productId, packageId, productName);
            }
            // The close event is posted whatever the follow method did, including its early
            // returns. The ticket callbacks can therefore arrive after the menu is gone, which is
            // why they check getActivity() before showing a toast.
            BusProvider.getInstance().post(new NotifyCloseModuleEditMenuEvent());
        } else if (view.getId() == R.id.rlEditRecord) {

        }
    }

    private long deleteTicket, orderTicket;
    private void onFollowBook(String bookId) {
        // Only a logged-in user in experience mode is stopped here, with a toast; a user who is
        // not logged in continues.
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5)activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        // With no network the method returns without logging or sending anything.
        if(!SystemManager.checkNetWorkState(getActivity())) {
            return;
        }

        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        // Only a book whose order type is 1 can be followed here; a missing BookInfo or any other
        // order type opens the book store instead.
        if (bookInfo != null && bookInfo.getOrderType() == 1) {
            // The order is checked again at click time, so the action matches the current state
            // even if the isSubscription field is stale.
            boolean isSubscription = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

            // The log entry is written before the token check, so it is recorded even when no
            // request is sent.
            BookLogManager.getInstance().saveLogNewHomeFollowEvent(
                    "繼續閱讀",
                    isSubscription ? "remove_follow_book" : "add_follow_book",
                    bookId
            );

            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            // Without a mission token for the current user, nothing is sent and no toast appears.
            if (token != null) {
                String cpoId = SystemManager.getInstance().getCurrentUser();

                OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                        token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                        "0", bookInfo.getBook_ISBN(), bookId,
                        bookInfo.getBookPackageId(), cpoId, bookInfo.getBook_name()
                );

                if (isSubscription) {
                    // The fourth argument is true for removal and false for adding; the book's
                    // order type, here always 1, is passed through.
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                            false, true, bookInfo.getOrderType(),
                            new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    // The ticket is kept, and the toast appears only while the
                                    // fragment is still attached to a MainActivityV5; after detach
                                    // getActivity() is null and the instanceof check fails.
                                    deleteTicket = ticket;

                                    FragmentActivity activity = getActivity();
                                    if (activity instanceof MainActivityV5) {
                                        ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                                    }
                                }
                            });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                            false, false, bookInfo.getOrderType(),
                            new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    orderTicket = ticket;

                                    FragmentActivity activity = getActivity();
                                    if (activity instanceof MainActivityV5) {
                                        ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                                    }
                                }
                            });
                }
            }
        } else {
            SystemManager.getInstance().gotoBookStore(getActivity());
        }
    }

    /**
     * Unlike onFollowBook there is no network check and no order-type check, so any non-experience
     * user reaches the token step.
     */
    private void onFollowAudio(String categoryId, String productId, String packageId, String productName) {
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5)activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        String cpoId = SystemManager.getInstance().getCurrentUser();
        // Built exactly as in onCreate, so the label shown and the action taken depend on the same
        // order lookup.
        String orderKey = cpoId + packageId + productId;
        boolean isSubscription = BookLogic.getInstance().checkBooOrder("1", orderKey);

        BookLogManager.getInstance().saveLogNewHomeFollowEvent(
                "繼續聽書",
                isSubscription ? "remove_follow_audio" : "add_follow_audio",
                productId
        );

        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (token != null) {
            // orderKey takes the place of the ISBN that the book path passes, and packageId takes
            // the place of the book's package id.
            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                    token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                    "1", orderKey, productId,
                    packageId, cpoId, productName
            );

            if (isSubscription) {
                // The order type is passed as 0 on both audio paths; true again selects removal.
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                        false, true, 0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;

                                FragmentActivity activity = getActivity();
                                if (activity instanceof MainActivityV5) {
                                    ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                                }
                            }
                        });
            } else {
                // Adding follows the same pattern, storing the ticket in orderTicket and showing
                // the subscribe toast only while attached.
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                        false, false, 0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;

                                FragmentActivity activity = getActivity();
                                if (activity instanceof MainActivityV5) {
                                    ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                                }
                            }
                        });
            }
        }
    }

    private void init() {
    }
}
