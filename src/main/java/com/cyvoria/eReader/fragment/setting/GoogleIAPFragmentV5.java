/*
 * Shows an in-app purchase page for two plans, the normal package PKG_10001 and the fiction
 * package PKG_10058, and runs purchases through the Play Billing library. Product rows come from
 * the server through SyncDataLogic and an event-bus callback. Each row is checked against Play as
 * a subscription and as a one-time product, repriced, merged and then filtered by the selected
 * package into the list adapter. A row tap passes account, duplicate, lock and rental checks
 * before a new BillingClient opens the purchase screen. Purchase tokens are queued as unsent and
 * sent to the server one index at a time, with onSendIapReceipt moving the chain forward.
 */
package com.cyvoria.eReader.fragment.setting;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.adapter.IapProductListAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.IapProductItem;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerIapInfo;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetIapInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSendIapReceipt;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSessionKey2OTP;
import com.google.android.gms.common.AccountPicker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This instance is the click listener for the page's buttons and is also passed to every
 * BillingClient it builds, so all purchase results arrive in onPurchasesUpdated whichever client
 * started the flow.
 */
public class GoogleIAPFragmentV5 extends BaseDialogFragment implements View.OnClickListener, PurchasesUpdatedListener {

    private static final String TAG = GoogleIAPFragmentV5.class.getSimpleName();

    /**
     * These request codes are shared by the permission request, the account picker and their
     * callbacks. 0 reloads through init(). 1 and 2 open the account picker. On return from the
     * picker, only 1 fetches the product list again.
     */
    private final int REQUEST_CODE_LOGIN_GOOGLE_INIT = 0;
    private final int REQUEST_CODE_LOGIN_GOOGLE_GET_LIST = 1;
    private final int REQUEST_CODE_LOGIN_GOOGLE_BUY = 2;

    private View rootLayout;
    private TextView mHeaderTitle;
    private LinearLayout btnBack;

    private View btnMore;

    private View introViewTitle1;
    private View introViewTitle2;
    private View introViewTitle3;
    private View introViewTitle4;

    private View introViewContents1;
    private View introViewContents2;

    private ImageView introArrow1;
    private ImageView introArrow2;

    private ImageView bottomBanner;

    private TextView introTextTitle1;
    private TextView introTextContents1;
    private TextView introTextContents2;

    private TextView introBtnGoogle;
    private TextView introBtnUpdate;
    private ImageView introUpdateLoadingView;

    private ImageView mListLoadingView;
    private ListView mListView;
    private IapProductListAdapter mAdapter;

    /**
     * The selected plan drives most lookups. NORMAL_PKG maps to "PKG_10001" and FICTION_PKG maps
     * to "PKG_10058" in onItemClick, isRented, getChargesData, handlePurchase and
     * syncDataToServer.
     */
    enum PACKAGE {NORMAL_PKG, FICTION_PKG}
    private PACKAGE mPackage = PACKAGE.NORMAL_PKG;

    /**
     * This holds the server's product data for both packages. It stays null until initData
     * receives a non-empty charge list, and every reader checks for null first.
     */
    private ServerIapInfo.IapInfoData mInfoData;

    // Google Play
    private String BuyingType = "";
    /**
     * This is replaced by a new client in checkProductIsExists and again in startIap.
     * getIapHistory, consumption and the billing flow all use whichever client was built most
     * recently.
     */
    private BillingClient mBillingClient;
    /**
     * This is kept in memory only. A package id is added after a one-time purchase is consumed, so
     * a second one-time buy of the same package is refused while this fragment lives.
     */
    private List<String> inappPurchasedPkgList = new ArrayList<>();

    // Handler
    private Handler mHandler;

    // EventBus
    private final Object mEventBusHandler = new Object() {
        // Each subscriber only forwards to a method of the fragment. The object is registered in
        // onResume and unregistered in onPause, so events posted while the page is paused do not
        // reach these handlers.
        @Subscribe
        public void onGetIapInfo(RequestEventGetIapInfo event) {
            GoogleIAPFragmentV5.this.onGetIapInfo(event);
        }

        @Subscribe
        public void onSendIapReceipt(RequestEventSendIapReceipt event) {
            GoogleIAPFragmentV5.this.onSendIapReceipt(event);
        }

        @Subscribe
        public void onGetDefaultOTPEvent(RequestEventSessionKey2OTP event) {
            GoogleIAPFragmentV5.this.onGetDefaultOTPEvent(event);
        }
    };

    /**
     * The adapter calls this on a row tap with the row's id, its Play item id and the type that
     * the product-details responses assigned ("SUBS" or "INAPP").
     */
    private IapProductListAdapter.IapProductListAdapterListener mIapListener = new IapProductListAdapter.IapProductListAdapterListener() {
        @Override
        public void onItemClick(String id, String itemId, String type) {
            String[] iapLockedPkg = UserPreferencesManager.getInstance().getIapLockedPkg();
            // The target package comes from the selected plan, not from the tapped row. Every row
            // on the page is therefore treated as belonging to the current package.
            String pkgId = (mPackage == PACKAGE.NORMAL_PKG)? "PKG_10001" : "PKG_10058";

            // A one-time product whose package was already consumed in this session is refused
            // with a package-specific message. Subscriptions skip this check.
            if (type.equalsIgnoreCase("INAPP") && inappPurchasedPkgList.size() > 0) {
                for (String p : inappPurchasedPkgList) {
                    if (p.equalsIgnoreCase(pkgId)) {
                        if (p.equalsIgnoreCase("PKG_10001")) {
                            showToast(getString(R.string.iap_error_msg_is_bought_default_pkg));
                            return;
                        } else if (p.equalsIgnoreCase("PKG_10058")) {
                            showToast(getString(R.string.iap_error_msg_is_bought_fiction_pkg));
                            return;
                        }
                    }
                }
            }

            // A locked package blocks buying unless the user is currently renting it. In that case
            // the lock is removed and the code falls through to the rental message below.
            if (iapLockedPkg != null && iapLockedPkg.length > 0) {
                boolean isGiftPkgLocked = false;

                for (String lockedPkg : iapLockedPkg) {
                    if (lockedPkg.equals(pkgId)) {
                        isGiftPkgLocked = true;
                        break;
                    }
                }

                if (isGiftPkgLocked) {
                    if(isRented()){
                        UserPreferencesManager.getInstance().delIapLockedPkg(pkgId);
                    }else{
                        showToast(getString(R.string.iap_error_msg_is_locked));
                        return;
                    }
                }
            }

           // Buying needs a non-null item id and no active rental of the package. If no Google
           // account is on the device, the login dialog is shown with the buy request code
           // instead.
           if(itemId != null && !isRented()  ) {
                if (isLoginGoogle()) {
                    startIap(itemId, type);
                } else {
                    showLoginTipsDialog(REQUEST_CODE_LOGIN_GOOGLE_BUY);
                }
            } else {
                showToast(getString((mPackage == PACKAGE.NORMAL_PKG) ? R.string.iap_error_msg_is_rent_default_pkg : R.string.iap_error_msg_is_rent_fiction_pkg));
            }
        }
    };

    public GoogleIAPFragmentV5() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mHandler = new Handler(Looper.getMainLooper());

        // The root view consumes every touch that reaches it, so taps on empty areas do not fall
        // through to views underneath this page.
        rootLayout = inflater.inflate(R.layout.fragment_google_iap_v5, null);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // This forces the inner constraint layout to fill its parent. The view was inflated with a
        // null parent, so its layout parameters from XML are not applied.
        ConstraintLayout layout = rootLayout.findViewById(R.id.layout);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The views must be found before listeners are attached. changePackeg then fills the
        // banner, the texts and an empty product list for the normal package.
        getViews();
        setListener(true);
        changePackeg(PACKAGE.NORMAL_PKG);

        return rootLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without the accounts permission, the method returns before the back callback and the
        // delayed expand are set up. On grant, onRequestPermissionsResult runs only init() for
        // code 0.
        if (!isGrantedPermission(Manifest.permission.GET_ACCOUNTS)) {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_LOGIN_GOOGLE_INIT);
            return;
        }

        init();

        // The back callback is tied to the view lifecycle, so it is removed when the view is
        // destroyed. It leaves through the same path as the header back button.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitFragment();
            }
        });

        // Section 2 is expanded half a second after creation, on the main handler.
        mHandler.postDelayed(() -> setContentsShown(2, true), 500);
    }

    /**
     * When this page is hosted by DialogActivity, leaving closes the whole activity. Otherwise the
     * page is popped from the activity's fragment back stack.
     */
    private void exitFragment() {
        if (requireActivity() instanceof DialogActivity) {
            requireActivity().finish();
        } else {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * With an account present, this starts the loading spinner and asks the server for product
     * data, which comes back through onGetIapInfo. Otherwise it asks the user to log in, using the
     * list request code.
     */
    private void init() {
        if (isLoginGoogle()) {
            setListLoadingView(true);
            SyncDataLogic.getInstance().getIapInfo();
        } else {
            showLoginTipsDialog(REQUEST_CODE_LOGIN_GOOGLE_GET_LIST);
        }
    }

    /**
     * Event-bus delivery can happen off the main thread, so the handling is posted to the main
     * handler. The spinner is hidden on both success and failure.
     */
    public void onGetIapInfo(final RequestEventGetIapInfo event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event.type == RequestEventGetIapInfo.EventType.SUCCESS) {
                    initData(event.infoData);
                } else {
                    showToast(getString(R.string.iap_error_msg_get_product_fail));
                }

                setListLoadingView(false);
            }
        });
    }

    /**
     * An empty or null charge list is ignored, which leaves earlier data and the list as they
     * were.
     */
    private void initData(ServerIapInfo.IapInfoData infoData) {
        if (infoData.getCharges() == null || infoData.getCharges().size() == 0) {
            return;
        }

        mInfoData = infoData;
        // The charges are sorted in place using the charge type's own ordering. The list order
        // shown to the user follows that ordering.
        Collections.sort(mInfoData.getCharges());
        checkProductIsExists();
    }

    /**
     * This rebuilds the visible rows from the charges of the selected package. The first call
     * creates the adapter, and later calls only swap its data. If the product data has not loaded
     * yet, nothing changes.
     */
    private void setProList() {
        List<ServerIapInfo.IapInfoData.IapCharge> charges = getChargesData();
        if (charges == null) {
            return;
        }

        ArrayList<IapProductItem> list = new ArrayList<>();

        for (ServerIapInfo.IapInfoData.IapCharge charge : charges) {
            IapProductItem item = new IapProductItem();
            item.id = charge.getId();
            item.iap_item_id = charge.getIap_item_id();
            item.name = charge.getName();
            item.subtitle = charge.getSubtitle();
            item.price = charge.getPrice();
            item.type = charge.getType();
            item.currency_code = charge.getCurrency_code();

            list.add(item);
        }

        if (mAdapter == null) {
            mAdapter = new IapProductListAdapter(getActivity(), list, mIapListener);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.resetData(list);
        }
    }

    /**
     * This returns true when the current package id is one of the user's rented packages and, for
     * the normal package, the user is not a 7-day evaluation user. For example, a rented PKG_10058
     * returns true, while a rented PKG_10001 held by an evaluation user returns false.
     */
    private boolean isRented() {
        String pkgId = (mPackage == PACKAGE.NORMAL_PKG)? "PKG_10001" : "PKG_10058";
        boolean isRevaluationUser = false;

        // Only the keys of the rent map are compared. The loop stops at the first match.
        for (String pid : BookShelfLogic.getInstance().getUserRentPackages().keySet()) {
            if (pid.equals(pkgId)) {

                if(mPackage == PACKAGE.NORMAL_PKG){

                    if (PersonalLogic.getInstance().is7DaysEvaluationUser(SystemManager.getInstance().getCurrentUser())) {
                        //7天試用用戶
                        isRevaluationUser = false;

                    } else {
                        //非試用用戶
                        isRevaluationUser = true;
                    }
                }else{

                    //書包中含有月租書
                    isRevaluationUser = true;

                }
                break;
            }
        }

        return isRevaluationUser;
    }

    /**
     * This finds the package record for the selected plan through the iap_pkg_id of its first
     * charge. It returns null when data is missing, no charge matches, or no package has that id.
     */
    @Nullable
    private ServerIapInfo.IapInfoData.IapPackage getPackageData() {
        if (mInfoData == null) {
            return null;
        }

        List<ServerIapInfo.IapInfoData.IapCharge> charges = getChargesData();
        if (charges == null || charges.size() == 0) {
            return null;
        }

        String pkgId = charges.get(0).getIap_pkg_id();
        for (int i = 0; i < mInfoData.getPackages().size(); i++) {
            ServerIapInfo.IapInfoData.IapPackage packageData = mInfoData.getPackages().get(i);
            if (packageData.getId().equals(pkgId)) {
                return packageData;
            }
        }

        return null;
    }

    /**
     * This filters all charges by pkg_id against the selected plan. The result is null only when
     * there is no data at all. When data exists but nothing matches, it is an empty list and the
     * adapter shows no rows.
     */
    @Nullable
    private List<ServerIapInfo.IapInfoData.IapCharge> getChargesData() {
        if (mInfoData == null || mInfoData.getCharges() == null || mInfoData.getCharges().size() == 0) {
            return null;
        }

        List<ServerIapInfo.IapInfoData.IapCharge> list = new ArrayList<>();
        for (int i = 0; i < mInfoData.getCharges().size(); i++) {
            ServerIapInfo.IapInfoData.IapCharge charge = mInfoData.getCharges().get(i);

            if (mPackage == PACKAGE.NORMAL_PKG && charge.getPkg_id().equals("PKG_10001")) {
                list.add(charge);
            } else if (mPackage == PACKAGE.FICTION_PKG && charge.getPkg_id().equals("PKG_10058")) {
                list.add(charge);
            }

        }

        return list;
    }

    private boolean isGrantedPermission(String permission) {
        int i = ActivityCompat.checkSelfPermission(getActivity(), permission);
        return i == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This counts as logged in when at least one account of type "com.google" is on the device.
     */
    private boolean isLoginGoogle() {
        Account[] accountsByType = AccountManager.get(getActivity())
                .getAccountsByType("com.google");
        return accountsByType.length > 0;
    }

    /**
     * The dialog is built on the main handler, so it can be triggered from callbacks on other
     * threads. Its login button requests the accounts permission again with the caller's code, so
     * the flow continues in onRequestPermissionsResult.
     */
    private void showLoginTipsDialog(final int requestCode) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    dialogFragment.setTitle(getString(R.string.iap_error_msg_un_login_google));

                    dialogFragment.setLeftButton(getString(R.string.iap_dialog_btn_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
                        }
                    });

                    dialogFragment.setRightButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                        }
                    });
                    dialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
                }
            });
        }
    }

    /**
     * Codes 1 and 2 open the account picker and carry their code through to onActivityResult.
     * Unknown codes do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (SystemManager.isAllPermissionGranted(grantResults)) {
            switch (requestCode) {
                case REQUEST_CODE_LOGIN_GOOGLE_INIT:
                    init();
                    break;
                case REQUEST_CODE_LOGIN_GOOGLE_GET_LIST:
                case REQUEST_CODE_LOGIN_GOOGLE_BUY:
                    loginGoogle(requestCode);
                    break;
                default:

                    break;
            }

        } else {
            // On denial, a fixed message asks the user to grant the permission, and nothing else
            // is retried.
            showToast("請用戶核取此權限\n以利後續登入作業。");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The chooser lists only Google-type accounts. Its result returns to onActivityResult under
     * the same request code.
     */
    private void loginGoogle(int requestCode) {
        String[] accountTypes = new String[]{"com.google"};
        Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, null, null, null, null);
        startActivityForResult(googlePicker, requestCode);
    }

    /**
     * Only the list code is handled. The product data is fetched again only if the user confirmed
     * and an account now exists. Returning with the buy code has no follow-up here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_LOGIN_GOOGLE_GET_LIST: {
                if (resultCode == Activity.RESULT_OK && isLoginGoogle()) {
                    setListLoadingView(true);
                    SyncDataLogic.getInstance().getIapInfo();
                }
            }
        }
    }


    /**
     * This checks each server charge against Play twice, once as a subscription and once as a
     * one-time product, on a new client. The two responses tag matches and merge them. After a
     * delay, the charge list is replaced by the merged list, so charges that Play does not know
     * are dropped from the page.
     */
    private void checkProductIsExists() {
        if (mInfoData == null || mInfoData.getCharges() == null || mInfoData.getCharges().isEmpty()) {
            return;
        }

        // Pending one-time purchases must be enabled on the builder before build(). The fragment
        // is set as the purchase listener, so results from this client also reach
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Both queries use the same item ids, and only the type differs. Each id is
                // expected to be found under at most one type.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<QueryProductDetailsParams.Product> subsList = new ArrayList<>();
                    for (int i = 0; i < mInfoData.getCharges().size(); i++) {
                        subsList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(mInfoData.getCharges().get(i).getIap_item_id())
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());
                    }

                    QueryProductDetailsParams subsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(subsList)
                                    .build();

                    // leverage queryProductDetailsAsync
                    mBillingClient.queryProductDetailsAsync(
                            subsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     QueryProductDetailsResult queryProductDetailsResult) {
                                    onProductDetailsResponseForSUBS(billingResult, queryProductDetailsResult.getProductDetailsList());
                                }
                            }
                    );

                    // The one-time query is sent right after the subscription query without
                    // waiting for it. The two responses can arrive in either order.
                    List<QueryProductDetailsParams.Product> inAppList = new ArrayList<>();
                    for (int i = 0; i < mInfoData.getCharges().size(); i++) {
                        inAppList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(mInfoData.getCharges().get(i).getIap_item_id())
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                    }

                    QueryProductDetailsParams inAppParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(inAppList)
                                    .build();

                    // leverage queryProductDetailsAsync
                    mBillingClient.queryProductDetailsAsync(
                            inAppParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     QueryProductDetailsResult queryProductDetailsResult) {
                                    onProductDetailsResponseForINAPP(billingResult, queryProductDetailsResult.getProductDetailsList());
                                }
                            }
                    );
                } else {

                    showToast(getString(R.string.iap_error_msg_connect_google_fail));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.

            }
        });
    }

    /**
     * For every charge whose Play id matches a returned product, ignoring case, this marks the
     * charge as SUBS, copies the Play price, and collects it in subsList. A failed or empty
     * response leaves the charges unchanged and schedules nothing.
     */
    private void onProductDetailsResponseForSUBS(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty() ) {
            for(ServerIapInfo.IapInfoData.IapCharge v : mInfoData.getCharges()){
                for(ProductDetails p : productDetailsList){
                    if(p.getProductId().equalsIgnoreCase(v.getIap_item_id())){
                        v.setType("SUBS");
                        // The price is taken from the first pricing phase of the first offer. If a
                        // product has no offers, its server price is kept.
                        if (p.getSubscriptionOfferDetails() != null && !p.getSubscriptionOfferDetails().isEmpty()) {
                            ProductDetails.SubscriptionOfferDetails priceDetails = p.getSubscriptionOfferDetails().get(0);
                            if (!priceDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
                                ProductDetails.PricingPhase phase = priceDetails.getPricingPhases().getPricingPhaseList().get(0);
                                v.setCurrency_code(phase.getPriceCurrencyCode());
                                v.setPrice(phase.getFormattedPrice());
                            }
                        }
                        subsList.add(v);
                    }
                }
            }
            updateData();

            // After half a second, the charges are replaced by the merged list and the page is
            // redrawn. This runs on the main handler because changePackeg touches views.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInfoData.setCharges(allList);
                    changePackeg(mPackage);
                }
            }, 500);
        }
    }

    /**
     * This collects charges that the subscription query matched. The one-time query fills
     * inappList, and updateData merges both lists.
     */
    ArrayList<ServerIapInfo.IapInfoData.IapCharge> subsList = new ArrayList<>();

    /**
     * This matches the subscription handler but marks charges as INAPP and takes the price from
     * the one-time offer. Its redraw runs after one second, which is later than the subscription
     * redraw.
     */
    private void onProductDetailsResponseForINAPP(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty() ) {
            for(ServerIapInfo.IapInfoData.IapCharge v : mInfoData.getCharges()){
                for(ProductDetails p : productDetailsList){
                    if(p.getProductId().equalsIgnoreCase(v.getIap_item_id())){
                        v.setType("INAPP");
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = p.getOneTimePurchaseOfferDetails();
                        if(oneTimePurchaseOfferDetails != null){
                            v.setCurrency_code(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                            v.setPrice(oneTimePurchaseOfferDetails.getFormattedPrice());
                        }
                        inappList.add(v);
                    }
                }
            }
            updateData();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInfoData.setCharges(allList);
                    changePackeg(mPackage);
                }
            }, 1000);
        }
    }


    /**
     * allList is the merged result that replaces the server charges when each delayed redraw runs.
     */
    ArrayList<ServerIapInfo.IapInfoData.IapCharge> inappList = new ArrayList<>();
    ArrayList<ServerIapInfo.IapInfoData.IapCharge> allList = new ArrayList<>();

    /**
     * This is synchronized because both product-detail responses call it. It appends both
     * collected lists to allList and then removes repeated item ids, keeping the first occurrence.
     */
    private synchronized void updateData(){
        if(subsList != null && subsList.size() > 0){
            allList.addAll(subsList);
        }

        if(inappList != null && inappList.size() > 0){
            allList.addAll(inappList);
        }

        // drop later entries with an item id already in the list
        if(allList.size()>1){
            // For each index i, this scans from the end down to i+1 and removes matches, so
            // removal does not shift indexes that are still to be checked. For example, ids [A, B,
            // a] with i=0 remove index 2 and leave [A, B].
            for (int i = 0; i < allList.size(); i++) {
                for(int k = allList.size()-1; k > i ; k--){
                    if(allList.get(i).getIap_item_id().equalsIgnoreCase(allList.get(k).getIap_item_id())){
                        allList.remove(k);
                    }
                }
            }
        }
    }

    /**
     * Each purchase builds and connects a new client, replacing mBillingClient. The product query
     * starts only after setup reports OK.
     */
    private void startIap(String itemId, String type) {
        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getIapSkuList(itemId, type);
                } else {
                    showToast(getString(R.string.iap_error_msg_connect_google_fail));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.

            }
        });
    }

    /**
     * This queries the single tapped product under the type its row carries: "SUBS" means a
     * subscription, and anything else means a one-time product. The first returned product is used
     * to open the purchase screen.
     */
    private void getIapSkuList(String itemId, String type) {
        if (mBillingClient == null) {
            showToast(getString(R.string.iap_error_msg_connect_google_fail));
            return;
        }

        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        list.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(itemId)
                        .setProductType(type.equalsIgnoreCase("SUBS") ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(list).build();

        // BuyingType is set before the query so that onPurchasesUpdated knows which branch to
        // take. It is reset to "" on any failure here and after every purchase update.
        BuyingType = type.equalsIgnoreCase("SUBS") ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

        // leverage queryProductDetailsAsync
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                List<ProductDetails> productDetailsList = result.getProductDetailsList();

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty()) {
                    launchBillingFlow(productDetailsList.get(0));
                } else {
                    showToast(getString(R.string.iap_error_msg_get_product_fail));
                    BuyingType = "";
                }
            }
        });
    }

    /**
     * This opens the Play purchase screen for one product. The outcome arrives asynchronously in
     * onPurchasesUpdated, not here.
     */
    private void launchBillingFlow(ProductDetails productDetails) {
        if (mBillingClient == null) {
            showToast(getString(R.string.iap_error_msg_connect_google_fail));
            BuyingType = "";
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);

        // A subscription purchase carries the offer token of the first offer. One-time products
        // are sent without a token.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParamsBuilder.build());

        // Launch the billing flow
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
    }

    /**
     * This acts only on an OK result with at least one purchase. Cancellations and errors just
     * clear BuyingType.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
            // For a subscription, the first product and token of the first purchase go straight to
            // the server. For any other type, the purchase is consumed first by handlePurchase.
            if(BuyingType.equalsIgnoreCase(BillingClient.ProductType.SUBS)){
                Purchase purchase = purchases.get(0);
                String itemId = purchase.getProducts().get(0);
                String token = purchase.getPurchaseToken();
                syncDataToServer(itemId, token);
            }else{
                // The loop breaks after the first purchase, so only purchases.get(0) is handled.
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                    break;
                }
            }
        }

        BuyingType = "";
    }

    /**
     * Only completed purchases go further. A pending purchase does nothing here. Consuming the
     * purchase frees the product so it can be bought again.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            final String itemId = purchase.getProducts().get(0);

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // The purchased package is recorded under the plan selected at response time,
                    // not the one selected when the purchase began. The token sent is the one the
                    // consume response reports.
                    inappPurchasedPkgList.add((mPackage == PACKAGE.NORMAL_PKG)? "PKG_10001" : "PKG_10058");
                    syncDataToServer(itemId, purchaseToken);
                }
            });
        }
    }

    /**
     * The token is queued as unsent before sending starts at index 0. The current package is also
     * locked, so onItemClick refuses it until the lock is cleared or the user is renting it.
     */
    private void syncDataToServer(String itemId, String token) {
        IapUnSendData iap = new IapUnSendData(itemId, token);
        UserPreferencesManager.getInstance().addUnSendIapToken(iap);
        UserPreferencesManager.getInstance().addIapLockedPkg(mPackage == PACKAGE.FICTION_PKG ? "PKG_10058" : "PKG_10001");

        SyncDataLogic.getInstance().sendIapReceipt(0);
    }

    /**
     * A success removes the sent token from the queue and restarts from index 0. When
     * sendIapReceipt(0) returns false, the chain ends: the book list is synced, a success message
     * is shown and the spinner stops.
     */
    public void onSendIapReceipt(final RequestEventSendIapReceipt event) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (event.type == RequestEventSendIapReceipt.EventType.SUCCESS && event.data != null) {
                        UserPreferencesManager.getInstance().delUnSendIapToken(event.data);

                        // The call's return value decides whether another send is now in flight. A
                        // true result leaves the spinner running until the next event arrives.
                        if (!SyncDataLogic.getInstance().sendIapReceipt(0)) {
                            SyncDataLogic.getInstance().syncBookList(false);
                            showToast(getString(R.string.iap_msg_success));
                            setUpdateLoadingView(false);
                        }
                    } else {
                        if (event.data != null && event.data.errorMsg != null && !event.data.errorMsg.isEmpty()) {
                            showToast(event.data.errorMsg);
                        } else {
                            showToast(getString(R.string.iap_error_msg_send_order_fail));
                        }

                        // After a failure, the chain moves to the entry after the failed one, so
                        // one bad receipt does not block the rest. With three entries, a failure
                        // at index 0 sends index 1, and a failure at index 2 stops the spinner.
                        List<IapUnSendData> list = UserPreferencesManager.getInstance().getUnSendIapTokenList();
                        if (event.data != null && list != null && list.size() > 1) {
                            int p = IapUnSendData.GetDataPosition(event.data, list);
                            if (p >= 0 && p + 1 < list.size()) {
                                SyncDataLogic.getInstance().sendIapReceipt(p + 1);
                            } else {
                                setUpdateLoadingView(false);
                            }
                        } else {
                            setUpdateLoadingView(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * This needs a client from an earlier product check or purchase. It clears the unsent queue,
     * then collects subscription purchases, then one-time purchases, and sends them all from index
     * 0.
     */
    private void getIapHistory() {
        if (mBillingClient == null) {
            showToast(getString(R.string.iap_error_msg_connect_google_fail));
            return;
        }

        setUpdateLoadingView(true);
        // The queue is cleared first, so only purchases that Play currently reports are sent
        // again.
        UserPreferencesManager.getInstance().clearUnSendIapToken();
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                onQueryPurchasesResponseForSUBS(billingResult, list);
            }
        });
    }

    /**
     * Each purchase is queued by its first product id and token. The one-time query is chained
     * from here so that both lists are collected before sending.
     */
    private void onQueryPurchasesResponseForSUBS(BillingResult billingResult, List<Purchase> list) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list !=null && !list.isEmpty()){
            for(Purchase purchase : list){
                IapUnSendData iap = new IapUnSendData(purchase.getProducts().get(0), purchase.getPurchaseToken());
                UserPreferencesManager.getInstance().addUnSendIapToken(iap);
            }
        }

        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                onQueryPurchasesResponseForINAPP(billingResult, list);
            }
        });
    }

    /**
     * If neither query produced any token, the spinner stops and nothing is sent. Otherwise the
     * chain runs through onSendIapReceipt.
     */
    private void onQueryPurchasesResponseForINAPP(BillingResult billingResult, List<Purchase> list) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list !=null && !list.isEmpty()){
            for(Purchase purchase : list){
                IapUnSendData iap = new IapUnSendData(purchase.getProducts().get(0), purchase.getPurchaseToken());
                UserPreferencesManager.getInstance().addUnSendIapToken(iap);
            }
        }

        List<IapUnSendData> unsendlist = UserPreferencesManager.getInstance().getUnSendIapTokenList();
        if (unsendlist == null || unsendlist.isEmpty()) {
            setUpdateLoadingView(false);
            return;
        }

        SyncDataLogic.getInstance().sendIapReceipt(0);
    }

    /**
     * This caches every view that the page reads or listens to. It must run before setListener,
     * changePackeg and the loading helpers, which all use these fields.
     */
    private void getViews() {
        mHeaderTitle = rootLayout.findViewById(R.id.fragment_header_title);
        btnBack = rootLayout.findViewById(R.id.btGoBack);
        btnMore = rootLayout.findViewById(R.id.iapBtnMore);

        introViewTitle1 = rootLayout.findViewById(R.id.iapViewIntroTitle1);
        introViewTitle2 = rootLayout.findViewById(R.id.iapViewIntroTitle2);
        introViewTitle3 = rootLayout.findViewById(R.id.iapViewIntroTitle3);
        introViewTitle4 = rootLayout.findViewById(R.id.iapViewIntroTitle4);

        introViewContents1 = rootLayout.findViewById(R.id.iapViewIntroContents1);
        introViewContents2 = rootLayout.findViewById(R.id.iapViewIntroContents2);

        introArrow1 = rootLayout.findViewById(R.id.iapImgIntroArrow1);
        introArrow2 = rootLayout.findViewById(R.id.iapImgIntroArrow2);

        bottomBanner = rootLayout.findViewById(R.id.iapImgBottomBanner);

        introTextTitle1 = rootLayout.findViewById(R.id.iapTextIntroTitle1);
        introTextContents1 = rootLayout.findViewById(R.id.iapTextIntroContents1);
        introTextContents2 = rootLayout.findViewById(R.id.iapTextIntroContents2);

        introBtnGoogle = rootLayout.findViewById(R.id.iapBtnIntroGoogleLinks);
        introBtnUpdate = rootLayout.findViewById(R.id.iapBtnIntroUpdate);
        introUpdateLoadingView = rootLayout.findViewById(R.id.iapUpdateLoading);

        mListLoadingView = rootLayout.findViewById(R.id.iapProListLoading);
        mListView = rootLayout.findViewById(R.id.iapProList);

        setTitle();

        // On tablets, the header back button is hidden unless the SystemManager device-model check
        // returns true.
        if (SystemManager.getInstance().isPad()) {
            if (!SystemManager.getInstance().isASUS_CZ1000()) {
                btnBack.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setTitle() {
        if (mHeaderTitle == null) {
            return;
        }

        mHeaderTitle.setText(getString(R.string.iap_page_title));
    }

    /**
     * The change is posted to the main handler, so billing and bus callbacks can call this from
     * any thread. Showing starts an endless rotation, and hiding clears it.
     */
    private void setListLoadingView(final boolean show) {
        if (mListLoadingView != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        mListLoadingView.setVisibility(View.VISIBLE);
                        Animation rotateAnimation = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
                        mListLoadingView.startAnimation(rotateAnimation);
                    } else {
                        mListLoadingView.setVisibility(View.GONE);
                        mListLoadingView.clearAnimation();
                    }
                }
            });
        }
    }

    private void setUpdateLoadingView(final boolean show) {
        if (introUpdateLoadingView != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        introUpdateLoadingView.setVisibility(View.VISIBLE);
                        Animation rotateAnimation = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
                        introUpdateLoadingView.startAnimation(rotateAnimation);
                    } else {
                        introUpdateLoadingView.setVisibility(View.GONE);
                        introUpdateLoadingView.clearAnimation();
                    }
                }
            });
        }
    }

    /**
     * Passing false detaches every listener, which onDestroyView does before the view is
     * destroyed.
     */
    private void setListener(boolean b) {
        if (btnBack != null) {
            btnBack.setOnClickListener(b ? this : null);
        }
        if (btnMore != null) {
            btnMore.setOnClickListener(b ? this : null);
        }

        if (introViewTitle1 != null) {
            introViewTitle1.setOnClickListener(b ? this : null);
        }
        if (introViewTitle2 != null) {
            introViewTitle2.setOnClickListener(b ? this : null);
        }
        if (introViewTitle3 != null) {
            introViewTitle3.setOnClickListener(b ? this : null);
        }
        if (introViewTitle4 != null) {
            introViewTitle4.setOnClickListener(b ? this : null);
        }

        if (bottomBanner != null) {
            bottomBanner.setOnClickListener(b ? this : null);
        }

        if (introBtnGoogle != null) {
            introBtnGoogle.setOnClickListener(b ? this : null);
        }
        if (introBtnUpdate != null) {
            introBtnUpdate.setOnClickListener(b ? this : null);
        }
    }

    /**
     * Each clickable view is matched by id. The header, more, section, banner and Google-link
     * buttons act immediately, while the update button starts an asynchronous restore.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btGoBack) {
            exitFragment();
        } else if (v.getId() == R.id.iapBtnMore) {
            // The "more" button requests an OTP and sets the target URL. The page opens later in
            // onGetDefaultOTPEvent when the OTP event arrives.
            SyncDataLogic.getInstance().sessionKey2OTP();
            mActionUrl = "https://www.bookstore.example/Homes/monthly";
        }else if (v.getId() == R.id.iapViewIntroTitle1) {
            setContentsShown(1, introViewContents1.getVisibility() == View.GONE);
        } else if (v.getId() == R.id.iapViewIntroTitle2) {
            setContentsShown(2, introViewContents2.getVisibility() == View.GONE);
        } else if (v.getId() == R.id.iapViewIntroTitle3) {
            Uri uri = Uri.parse("https://wp.me/P8cH2t-b0C");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (v.getId() == R.id.iapViewIntroTitle4) {
            Uri uri = Uri.parse("https://wp.me/P8cH2t-b0S");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (v.getId() == R.id.iapImgBottomBanner) {
            // The bottom banner switches between the two plans. changePackeg then redraws the
            // texts and the product list.
            changePackeg(mPackage == PACKAGE.NORMAL_PKG ? PACKAGE.FICTION_PKG : PACKAGE.NORMAL_PKG);
        } else if (v.getId() == R.id.iapBtnIntroGoogleLinks) {
            Uri uri = Uri.parse("https://support.google.com/googleplay/answer/7205930");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (v.getId() == R.id.iapBtnIntroUpdate) {
            // Restoring first clears all package locks and then sends every purchase Play reports.
            // The button stays disabled for three seconds.
            introBtnUpdate.setEnabled(false);

            UserPreferencesManager.getInstance().clearIapLockedPkg();
            getIapHistory();
            // 防手誤點兩下

            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (introBtnUpdate != null) {
                            introBtnUpdate.setEnabled(true);
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * Only 1 and 2 are valid types, and any other value returns without change. Showing a section
     * also switches its arrow to point up, and hiding switches it to point down.
     */
    private void setContentsShown(int type, boolean show) {
        View container = null;
        ImageView arrow = null;

        switch (type) {
            case 1:
                container = introViewContents1;
                arrow = introArrow1;
                break;

            case 2:
                container = introViewContents2;
                arrow = introArrow2;
                break;

        }

        if (container == null || arrow == null) {
            return;
        }

        if (show) {
            container.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.icon_arrowup2);
        } else {
            container.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.icon_arrowdw2);
        }
    }

    /**
     * This does nothing unless the fragment is attached, because it reads resources and views.
     * Otherwise it stores the plan and redraws the banner, texts and list.
     */
    private void changePackeg(PACKAGE p) {
        if (!isAdded()) {
            return;
        }

        mPackage = p;
        setTitle();

        // Every plan switch resets the sections to section 1 collapsed and section 2 expanded.
        setContentsShown(1, false);
        setContentsShown(2, true);

        int resourceId = R.drawable.bn_romance_phone;
        int textTitle1 = R.string.iap_intro_title_1;
        int textContents1 = R.string.iap_intro_contents_1;

        // Each plan has its own banner, with a tablet version and a phone version. Only the
        // fiction plan changes the first title and contents.
        if (mPackage == PACKAGE.NORMAL_PKG) {
            resourceId = SystemManager.getInstance().isPad() ? R.drawable.bn_romance : R.drawable.bn_romance_phone;
        } else {
            resourceId = SystemManager.getInstance().isPad() ? R.drawable.bn_month : R.drawable.bn_month_phone;

            textTitle1 = R.string.iap_intro_title_2;
            textContents1 = R.string.iap_intro_contents_2;
        }
        bottomBanner.setImageResource(resourceId);

        introTextTitle1.setText(textTitle1);
        introTextContents1.setText(textContents1);

        introTextContents2.setText(R.string.iap_intro_contents_3);

        setProList();
    }

    /**
     * The toast is posted to the main handler, so callers on billing or bus threads can use it.
     */
    private void showToast(final String msg) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Listeners are removed before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        setListener(false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This tracks whether the bus handler is registered, so onPause calls unregister only after a
     * matching register in onResume.
     */
    private boolean isOttoRegistered = false;
    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(mEventBusHandler);
        isOttoRegistered = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        if(isOttoRegistered){
            BusProvider.getInstance().unregister(mEventBusHandler);
        }
        isOttoRegistered = false;
    }

    /**
     * Only a successful OTP with network access opens a page. The OTP is added to the target URL
     * as a query parameter.
     */
    public void onGetDefaultOTPEvent(final RequestEventSessionKey2OTP event) {
        if (event.type == RequestEventSessionKey2OTP.EventType.SUCCESS) {
            String otp = event.message;
            if (!SystemManager.checkNetWorkState(getContext())) {
                return;
            }

            if (otp != null && !otp.isEmpty() && mActionUrl != null) {
                String url;
                // The OTP is joined with "&" when the URL already has a query, appended directly
                // after a trailing "?", and otherwise added after a new "?". For example, "base"
                // becomes "base?OTP=123".
                if (mActionUrl.contains("?") && mActionUrl.contains("=")) {
                    url = mActionUrl + "&OTP=" + otp;
                } else {
                    if (mActionUrl.endsWith("?")) {
                        url = mActionUrl + "OTP=" + otp;
                    } else {
                        url = mActionUrl + "?OTP=" + otp;
                    }
                }

                // Only the monthly page is opened, with tracking parameters added after the OTP.
                // The target is then cleared, so a later OTP event does not open it again.
                if (mActionUrl.equals("https://www.bookstore.example/Homes/monthly")) {
                    Uri uri;
                    uri = Uri.parse(url + "&utm_source=EbookReader&utm_medium=servicePage&utm_campaign=Monthly&utm_content=subscription");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    mActionUrl = "";
                }
            }
        }
    }

    /**
     * This is the page to open when the next OTP arrives. The "more" button sets it, and it is
     * cleared after use.
     */
    String mActionUrl = "";
}
