package com.cyvoria.eReader;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.HomeModeRequestParam;
import com.cyvoria.eReader.fragment.HamikoFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyMainPageRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewPushMsgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRedirectRedemptionEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifySyncDateAfterRedemptionEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventFamilyCheck;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeModeDataEvent;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.viewmodel.AudioFlowViewModel;
import com.cyvoria.eReader.viveglass.ViveGlassListener;
import com.cyvoria.eReader.viveglass.ViveGlassesKitManager;
import com.htc.viveglass.sdk.KeyEvent;

public class MainActivityV5 extends AppCompatActivity implements OnFragmentAction,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG;

	public static AudioFlowViewModel audioViewModel;
	private static PlayerManager playerManager;

	private KollectDialogFragment passwordDialog = null;
	private Dialog check18XDialog = null;

	public String ga_category;
	public String ga_action;
	public String ga_label;

	private boolean isViveGlassesSdkInitialized;

	public void onSelectedCategory(SelectedCategoryEvent event) {
		if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD) {
			final ShePair<String, String> pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
			final String typeId = event.categoryId;
			final String typeName = event.extra;

			// Action log: [新首頁]書單分類點擊
			String sourceScreenCategory = pkg.first.equals("0") ? "購買的書/全部分類" : pkg.first + "/全部分類";
			BookLogManager.getInstance().saveLogNewHomeClickEvent(sourceScreenCategory, typeId, "");

			// Google Analytics
			if (pkg.first.equals("0")) {
				ga_category = "購買的書" + "_" + "全部分類";
			}else{
				ga_category = "書單"  + "_" + pkg.first + "_" + "全部分類";
			}
			ga_action = getString(R.string.action_open);
			ga_label = "分類" + "_" + typeId;
			HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");


			// Runs on the handler so the password dialog, the age prompt and any fragment change
			// happen after the event handler returns; pkg, typeId and typeName are captured final
			// so the deferred work sees the values from this event.
			mHandler.post(() -> {
				final String currentUser = SystemManager.getInstance().getCurrentUser();
				final boolean isModuleType = UserPreferencesManager.getInstance().getPrefHomeIsModuleType(currentUser);

				// Three paths lead to the same "remember type, then open or refresh" step: a
				// normal category goes straight through, an 18+ category with a stored protection
				// password needs that password, and an 18+ category without one needs the age
				// confirmation unless it was already given.
				if (!BookDBManager.is18xCategoryOrIsbn(typeId)) {
					UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
					if (isModuleType) {
						addFragment(ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false)
								, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					} else {
						BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
					}
				}
				else if (!UserPreferencesManager.getInstance().get18ProtectMiMa().isEmpty()) {
					final KollectDialogFragment dialog = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
					// The dialog is kept in passwordDialog until it is dismissed, and every
					// closing path sets the field back to null.
					passwordDialog = dialog;
					dialog.setTitle(getString(R.string.check_18x_password_dlg_title));
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.subview_input_password_v5, null, false);
					EditText edPass = view.findViewById(R.id.ed_pass_for_check);
					TextView txMsg = view.findViewById(R.id.tx_checkpass_err_message);
					Button button = view.findViewById(R.id.btn_get_focus);

					edPass.setOnFocusChangeListener((v, hasFocus) -> {
						if (hasFocus && txMsg.getVisibility() == View.VISIBLE) {
							txMsg.setVisibility(View.INVISIBLE);
							edPass.setTextColor(Color.parseColor("#333333"));
						}
					});

					edPass.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// The text watcher only clears the error on API levels from
							// VANILLA_ICE_CREAM up; on older versions only regaining focus clears
							// it.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
								if (!edPass.getText().isEmpty()) {
									txMsg.setVisibility(View.INVISIBLE);
									edPass.setTextColor(Color.parseColor("#333333"));
								}
							}
						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});

					dialog.setView(view);
					dialog.setLeftButton(getString(R.string.reader_button_no), leftView -> {
						dialog.dismiss();
						passwordDialog = null;
					});
					dialog.setRightButton(getString(R.string.reader_button_ok), rightView -> {
						// Focus is moved to the hidden button before the check, so that if the
						// password is wrong, tapping the field again fires the focus listener and
						// hides the error message.
						edPass.clearFocus();
						button.setFocusable(true);
						button.requestFocusFromTouch();

						final String inputText = edPass.getText().toString();
						// An empty entry does nothing and leaves the dialog open; because the
						// dialog cannot be cancelled, the only other way out is the left button.
						if (!inputText.isEmpty()) {
							if (inputText.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())) {
								dialog.dismiss();
								passwordDialog = null;
								UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
								if (isModuleType) {
									addFragment(ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false)
											, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
								} else {
									BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
								}
							} else {
								// A wrong password keeps the dialog open, colours the text red and
								// shows the error; the focus listener and the text watcher put it
								// back to dark grey.
								edPass.setTextColor(Color.parseColor("#B01D00"));
								txMsg.setVisibility(View.VISIBLE);
							}
						}
					});
					dialog.setCancelable(false);
					dialog.show(getSupportFragmentManager(), "KollectDialogFragment");
				}
				else {
					if (!UserPreferencesManager.getInstance().get18Alert()) {
						check18XDialog = new CustomAlertDialogBuilder(this, R.style.ShelfBookInfoDialog
								, getString(R.string.kbook_alert) + "\n\n" + getResources().getString(R.string.is_18_alert)
								, getResources().getString(R.string.no_18)
								, getResources().getString(R.string.is_18)
								, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
							@Override
							public void onLeftBtnOnClick() {
								// Refusing stores false, so the prompt appears again the next time
								// an 18+ category is chosen; accepting stores true and later
								// selections skip it.
								UserPreferencesManager.getInstance().is18Alert(false);
								check18XDialog = null;
							}

							@Override
							public void onRightBtnOnClick() {
								UserPreferencesManager.getInstance().is18Alert(true);
								check18XDialog = null;
								UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
								if (isModuleType) { //新顯示模式直接加入fragment 否則走舊作法回首頁
									ModuleBookListFragmentV5 analyze_fragment = ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false);
									addFragment(analyze_fragment
											, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
								} else {
									BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
								}
							}
						});
						check18XDialog.setCancelable(false);
						check18XDialog.show();
					} else {
						UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, typeId);
						if (isModuleType) { //新顯示模式直接加入fragment 否則走舊作法回首頁
							ModuleBookListFragmentV5 analyze_fragment = ModuleBookListFragmentV5.newInstance(pkg.first, typeId, typeName, false);
							addFragment(analyze_fragment
									, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						} else {
							BusProvider.getInstance().post(new NotifyMainPageRefreshEvent());
						}
					}
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public void onNotifyFamilyCheck(final RequestEventFamilyCheck event) {
	}

	public void refreshContents() {
	}

	protected static H mHandler;

	/**
	 * The new home counts as visible only when the last shelf position is 1 and neither the
	 * full-content fragment nor the search fragment is present.
	 */
	public boolean isNewHomeVisibled(){
		if(UserPreferencesManager.getInstance().getUserLastShelfPosition() == 1){
			Fragment tempFrag = getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
			Fragment tempFrag1 = getSupportFragmentManager().findFragmentByTag("add_search_frame");
			return tempFrag == null && tempFrag1 == null;
		}

		return false;
	}

	/**
	 * The renew flag moves between states: a paid user is set to 1; a logged-in, non-experience
	 * user who is not paid sees the expiry dialog once, and the flag is then set to 2 so it is not
	 * shown again.
	 */
	private void checkIfExpired() {
		PersonalLogic personalLogic = PersonalLogic.getInstance();
		if (!personalLogic.isLogin() || personalLogic.isExperience()) {
			return;
		}

		String user = SystemManager.getInstance().getCurrentUser();
		boolean isRegister = BookDBManager.getInst().isPaidUser(user);
		if (isRegister) {
			final int isConfirmRenewContact = UserPreferencesManager.getInstance().getPrefIsConfirmRenewContact(user);
			if (isConfirmRenewContact != 1) {
				UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(user, 1);
			}
			return;
		}

		final int isConfirmRenewContact = UserPreferencesManager.getInstance().getPrefIsConfirmRenewContact(user);

		if (isConfirmRenewContact != 2) {

			// Before the dialog is shown, the last selected package is reset to the default
			// monthly package, but only when a default package exists.
			if (PersonalLogic.getInstance().hasDefaultPKG()) {
				UserPreferencesManager.getInstance().saveUserLastSelectedPkg("PKG_10001", "月讀包全部書刊");
			}
			mHandler.post(() -> {
				final KollectDialogFragment dialog = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
				dialog.setCancelable(true);
				dialog.setTitle("提醒您，您的月讀包服務已終止，請前往書城官網續租，或按「取消」使用書城其他服務。");
				dialog.setLeftButton("取消", view -> dialog.dismiss());
				dialog.setRightButton("前往續租", view -> {
					dialog.dismiss();
					String gotoURL = "https://www.bookstore.example/Homes/monthly";
					SystemManager.getInstance().gotoBookStore(getActivity(), gotoURL, "");
				});
				dialog.show(getSupportFragmentManager(), "KollectDialogFragment");
				// The flag is written inside the posted block right after show(), so it only marks
				// the dialog as seen once it has actually been put up.
				UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(user, 2);
			});
		}
	}

	public void onNotifyServerAPIError(NotifyServerAPIErrorEvent event) {
		mHandler.post(() -> {
			final String message = getString(R.string.booklist_api_error_toast);
			final int duration = Toast.LENGTH_LONG;
			Toast.makeText(MainActivityV5.this, message, duration).show();
		});
	}

	public enum NEW_ARTICLE_OPEN {
		NONE
		, BY_ARTICLEFRAGMENT
		, BY_READER_EXTEND
	}

	public enum NEW_SUBSCRIBE_OPEN {
		NONE
		, BY_MAINACTIVITY
		, BY_DIALOGACTIVITY
	}

	public void onNotifyRedirectRedemptionEvent(NotifyRedirectRedemptionEvent event) {

		// The redirect waits 1.5 seconds rather than leaving right away.
		mHandler.postDelayed(
				() -> {
					SystemManager.getInstance().gotoBookStore(MainActivityV5.this
							, "https://www.bookstore.example/Experiences", null);

				}, 1500
		);

	}

	public void onNotifySyncDateAfterRedemptionEvent(NotifySyncDateAfterRedemptionEvent event) {

		mHandler.postDelayed(
				() -> {
					// Book-list sync after redemption is skipped for guests and experience
					// accounts. The audio list timestamp is cleared and the update state is set
					// only when syncBookList returns true.
					if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
						if (SyncDataLogic.getInstance().syncBookList(MainActivityV5.this, true)) {
							final String user = SystemManager.getInstance().getCurrentUser();
							PersonalLogic.getInstance().clearAudioBookListLastUpdate(user);
							SyncDataLogic.getInstance().setAPPUpdateStatus(user, SyncDataLogic.AppUpdateState.APP_UPDATEING);
						}
					}
				}, 1500
		);

	}

	public void onNotifyNewPushMsgEvent(NotifyNewPushMsgEvent event) {
		mHandler.post(() -> {
			String customMsg = event.getCustomMsg();
			// The message falls back in order: the event's own text, then the stored GCM message,
			// then a generic count message built from getMsgCount().
			if (customMsg == null || customMsg.isEmpty()) {
				customMsg = UserPreferencesManager.getInstance().getGCMMessage();
			}
			if (customMsg == null || customMsg.isEmpty()) {
				customMsg = "您有 " + event.getMsgCount() + " 個訊息通知，請至訊息中心查看。";
			}
			Toast.makeText(MainActivityV5.this, customMsg, Toast.LENGTH_SHORT).show();
		});
	}

	// 切換 Hamiko 畫面：不存在則新增，隱藏則顯示並重新載入，否則隱藏
	public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent event) {
		// One event toggles the panel: the first time it is added, if hidden it is shown and
		// reloaded with the keyword, and if visible it is hidden, in which case the keyword is
		// ignored.
		mHandler.post(() -> {
			FragmentManager fragmentManager = getSupportFragmentManager();
			HamikoFragment hamikoFragment = (HamikoFragment) fragmentManager.findFragmentByTag("HamikoFragment");
			if (hamikoFragment == null) {
				hamikoFragment = HamikoFragment.newInstance(false, event.getKeyword());
				fragmentManager.beginTransaction().add(R.id.hamiko_layout, hamikoFragment, "HamikoFragment").commit();
			} else {
				if (hamikoFragment.isHidden()) {
					fragmentManager.beginTransaction().show(hamikoFragment).commit();
					hamikoFragment.reload(event.getKeyword());
				} else {
					fragmentManager.beginTransaction().hide(hamikoFragment).commit();
				}
			}
		});
	}
	
	public void onNotifyGetHomeModeDataEvent(RequestEventGetHomeModeDataEvent event) {
		if (event.eventType == RequestEventGetHomeModeDataEvent.EventType.FAIL) {
			// A failed home-mode fetch is retried at once when online, otherwise after 5000 ms.
			// Each retry that fails raises this event again, so retries repeat until one succeeds.
			if (HBApplication.isNetworkConnectionOK) { //立即重新取得首頁模式資料
				SyncDataLogic.getInstance().getHomeModeData(new HomeModeRequestParam());
			} else { //5秒後重取.
				mHandler.postDelayed(() -> SyncDataLogic.getInstance().getHomeModeData(new HomeModeRequestParam()), 5000);
			}
		}
	}

	/**
	 * 初始化 VIVE 眼鏡連線。
	 * @return true 表示初始化成功，false 表示失敗或被阻斷。
	 */
	private boolean initViveGlassesConnection() {
		if (!UserPreferencesManager.getInstance().getPrefSupportViveGlasses()) {
			Log.d(TAG, "使用者未啟用 VIVE 眼鏡功能，中斷連線初始化。");
			return false;
		}

		// 1. 單例尚未建立時先行初始化
		if (ViveGlassesKitManager.getInstance() == null) {
			Log.w(TAG, "偵測到 ViveGlassesKitManager 尚未建立，立刻執行動態初始化...");
			ViveGlassesKitManager.init(this.getApplicationContext());
		}

		// 2. 獲取實例
		ViveGlassesKitManager viveGlassMgr = ViveGlassesKitManager.getInstance();
		if (viveGlassMgr == null) {
			Log.e(TAG, "初始化失敗：ViveGlassesKitManager 實例為 null！");
			return false;
		}

		// 3. 啟動前景服務、設定監聽器並開始連線
		startGlassesForegroundService();
		setViveGlassesListener();
		viveGlassMgr.startConnection();

		return true;
	}


	/**
	 * 設置 VIVE 眼鏡相關監聽器。
	 */
	private void setViveGlassesListener(){
		ViveGlassesKitManager viveGlassMgr = ViveGlassesKitManager.getInstance();
		if (viveGlassMgr == null) {
			Log.e(TAG, "眼鏡模組未就緒，暫時無法使用語音功能");
			return;
		}

		Log.d(TAG, "開始設定 VIVE 眼鏡監聽器...");
		viveGlassMgr.setViveGlassListener(new ViveGlassListener() {
			@Override
			public void onConnectionChanged(boolean status) {
				if (status) {
					Log.d(TAG, "VIVE Eagle已連線");
					// Connection callbacks may arrive off the main thread, so the toasts are
					// posted with runOnUiThread.
					runOnUiThread(() -> Toast.makeText(MainActivityV5.this, "VIVE Eagle已連線", Toast.LENGTH_SHORT).show());
				} else {
					Log.d(TAG, "未偵測到VIVE Eagle");
					runOnUiThread(() -> Toast.makeText(MainActivityV5.this, "未偵測到VIVE Eagle", Toast.LENGTH_SHORT).show());
				}
			}

			@Override
			public void onSpeechTranscribed(String text) {
				Log.d(TAG, "MainActivityV5收到語音事件! Text: " + text);
				if (text != null) {
					// The text is trimmed before matching; a null text or a text with no matching
					// command is ignored.
					Bundle targetBundle = matchVoiceCommandToBundle(text.trim());
					if (targetBundle != null) {
						// 回到 UI 執行緒以操作 View
						runOnUiThread(() -> handleShortcutIntent(targetBundle));
					}
				}
			}

			@Override
			public void onKeyEvent(KeyEvent keyEvent) {
				if (keyEvent != null) {

					Log.d(TAG, "MainActivityV5 收到眼鏡硬體按鍵事件! keyEvent: " + keyEvent.name());

					// Key events that arrive before audioViewModel is set are dropped; only
					// AIBUTTON is handled, and it toggles between pause and play based on the
					// current playing state.
					if (audioViewModel == null) {
						Log.w(TAG, "拒絕執行按鍵控制：audioViewModel 尚未初始化就緒。");
						return;
					}

					// AI 按鍵切換播放與暫停
					if (keyEvent == KeyEvent.AIBUTTON) {
						// The choice between Pause and Play is made when the event arrives, not
						// when the posted action runs.
						mHandler.post(audioViewModel.isCurrentlyPlaying() ? playerManager::Pause : playerManager::Play);
						return;
					}
				}
			}
		});
	}

	/**
	 * 觸發眼鏡喚醒流程。
	 * 確認設定、權限與單例存活後，開始語音轉錄；單例不存在時重新初始化連線。
	 */
	private void wakeupViveGlassesChain() {
		if (!UserPreferencesManager.getInstance().getPrefSupportViveGlasses()) {
			Log.d(TAG, "wakeupViveGlassesChain: 使用者未啟用 VIVE 眼鏡功能，放棄喚醒。");
			return;
		}

		if (!SystemManager.checkGlassesPermissions(this)) {
			Log.w(TAG, "wakeupViveGlassesChain: 權限不足，放棄喚醒，並重置初始化旗標。");
			// If permissions are missing, the initialized flag is cleared so a later wake-up
			// starts over instead of treating the SDK as ready.
			isViveGlassesSdkInitialized = false;
			return;
		}

		// 再次確認單例存活
		ViveGlassesKitManager viveGlassMgr = ViveGlassesKitManager.getInstance();
		if (viveGlassMgr == null) {
			Log.e(TAG, "wakeupViveGlassesChain: ViveGlassesKitManager 為 null，嘗試重新初始化連線。");
			// With no instance, the full connection setup runs and its result becomes the flag;
			// with an instance, only transcription is restarted.
			isViveGlassesSdkInitialized = initViveGlassesConnection();
		} else {
			Log.i(TAG, "主動觸發 VIVE Eagle 眼鏡健康度檢查與連線喚醒...");
			viveGlassMgr.prepareAndStartTranscription();
		}
	}

	// 問卷目前停用，固定不顯示
	private boolean show423ContestQuestionnaire() {
		return false;
	}

	@Override
	public Activity getActivity() {
		// The activity returns itself, so code written against getActivity() also works here.
		return this;
	}
}
