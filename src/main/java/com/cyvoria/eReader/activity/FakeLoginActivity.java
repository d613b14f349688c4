/*
 * Lets the user pick one of several preset identifiers in a radio group and log in with it through
 * an HTTP GET to a fixed web-login endpoint, showing loading, success and failure dialogs. A click
 * starts a LoginTask, whose background step parses the JSON reply with Gson and, on result code
 * "0", stores the returned user and session fields through UserPreferencesManager. Back on the UI
 * thread, an accepted login starts a user-package sync and keeps its ticket in pkgTicket. The
 * receiver registered in onCreate matches that ticket against package-list broadcasts: SUCCEED
 * leads to showContentPage and the success dialog, while ERROR, TIMEOUT and SESSION_FAIL show the
 * failure dialog. Each dialog's button finishes the activity and reports the outcome to
 * PersonalLogic.
 */
package com.cyvoria.eReader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.book.data.UserPKG;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.server.data.ServerLoginFromWeb;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class FakeLoginActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private static final String TAG = FakeLoginActivity.class.getSimpleName();

	/**
	 * Dialog ids used by showDialog and onCreateDialog; LoginTask also returns them as its result,
	 * so DLG_LOGIN_LOADING doubles as the "login accepted" value.
	 */
	private static final int DLG_LOGIN_SUCCESS = 0;

	private static final int DLG_LOGIN_LOADING = 1;

	private static final int DLG_LOGIN_FAIL = 2;

	/**
	 * String.format fills this template with DEVICE first and the selected uuid second.
	 */
	public static final String WEB_LOGIN = "http://203.0.113.10/users/loginFromWeb?device=%s&uuid=%s";

	/**
	 * Null when no recognised option is checked, which makes onClick ignore the login button.
	 */
	private String uuid;

	private ProgressDialog loadingDlg;

	/**
	 * Holds the running login; onPostExecute resets it to null, and until then onClick refuses to
	 * start another.
	 */
	private LoginTask task;

	private static String DEVICE = "";

	/**
	 * Package-list broadcasts are acted on only when their ticket equals this value, which is set
	 * after the login is accepted.
	 */
	private long pkgTicket = -1;
	private BroadcastReceiver pkgReceiver = null;

	static {
		// Evaluated once, when the class loads, from SystemManager's pad check.
		DEVICE = SystemManager.getInstance().isPad() ? "gpad" : "gphone";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fake_login);
		
		// onDestroy unregisters the receiver and sets this field back to null.
		if(pkgReceiver == null){
			pkgReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					//判斷是否為此handler發出的請求
					RequestEvent.GetMRPackageList event = (RequestEvent.GetMRPackageList)intent.getExtras().getSerializable("event");
					long ticket = intent.getExtras().getLong("ticket");
					
					// The ticket check limits handling to the sync this activity started, since
					// other requests can broadcast the same action.
					if(pkgTicket == ticket){
						// Any event value that has no case here is ignored and leaves the loading
						// dialog shown.
						switch(event){
							case SUCCEED:
								dismissDialog(DLG_LOGIN_LOADING);
								showContentPage();
								return;
							case ERROR:
								dismissDialog(DLG_LOGIN_LOADING);
								// The isFinishing check keeps the failure dialog from being shown
								// on an activity that is already closing.
								if(!isFinishing()){
									showDialog(DLG_LOGIN_FAIL);
								}
								return;
							case TIMEOUT:
								dismissDialog(DLG_LOGIN_LOADING);
								if(!isFinishing()){
									showDialog(DLG_LOGIN_FAIL);
								}
								return;
							case SESSION_FAIL:
								dismissDialog(DLG_LOGIN_LOADING);
								if(!isFinishing()){
									showDialog(DLG_LOGIN_FAIL);
								}
								return;
						}
					}
				}
			};
			// The action string is the GET_MR_PACKAGE_LIST request type's toString form.
			IntentFilter intentFilter = new IntentFilter(RequestType.GET_MR_PACKAGE_LIST.toString());
			CommunicationsManager.getInstance().registerReceiver(pkgReceiver, intentFilter);
		}
		

		RadioGroup rg = (RadioGroup) findViewById(R.id.fake_login_group);
		rg.setOnCheckedChangeListener(this);
		findViewById(R.id.login).setOnClickListener(this);
	}
	
	@Override
    protected void onDestroy() {
		CommunicationsManager.getInstance().unRegisterReceiver(pkgReceiver);
		pkgReceiver = null;
	    super.onDestroy();
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each radio id maps to a fixed uuid string that is sent as the uuid query parameter.
		if (checkedId == R.id.login_10018)
			uuid = "1";
		else if (checkedId == R.id.login_10099)
			uuid = "2";
		else if (checkedId == R.id.login_10018_expired)
			uuid = "3";
		else if (checkedId == R.id.guest)
			uuid = "4";
		else
			uuid = null;
	}

	@Override
	public void onClick(View v) {
		// && binds tighter than ||, so a click is ignored when nothing is selected or when a task
		// is held and not cancelled.
		if (uuid == null || task != null && !task.isCancelled())
			return;

		// A new task is created for each login because an AsyncTask instance can be executed only
		// once.
		task = new LoginTask();
		task.execute(uuid);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DLG_LOGIN_SUCCESS:
			// The dialog cannot be cancelled, so the user must press the button, which finishes
			// the activity and reports LOGIN_SUCCESS.
			dlg = new AlertDialog.Builder(this).setMessage("您已成功登入。").setCancelable(false)
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_SUCCESS);
						}
					}).create();
			break;
		case DLG_LOGIN_LOADING:
			// onCreateDialog builds the loading dialog as a plain ProgressDialog and keeps it in
			// loadingDlg.
			loadingDlg = new ProgressDialog(this);
			loadingDlg.setMessage("載入中...");
			dlg = loadingDlg;
			break;
		case DLG_LOGIN_FAIL:
			dlg = new AlertDialog.Builder(this).setMessage("登入失敗，請連繫客服").setPositiveButton("確定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This dialog can appear after doInBackground has already saved login data,
					// when the package sync fails, so that data is cleared before LOGIN_FAIL is
					// reported.
					UserPreferencesManager.getInstance().clearData();
					finish();
					PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
				}
			}).create();
			break;
		}
		return dlg;
	}

	/*
	 * try to parse account.
	 */
	private void showContentPage() {
		// The stored account is URL-decoded; if the encoding is unsupported, the raw value is
		// kept.
		String loginUser = UserPreferencesManager.getInstance().getAccount();
		try {
			loginUser = URLDecoder.decode(loginUser, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		List<String> userRecord = PersonalLogic.getInstance().getAllUserId();
		if (!userRecord.contains(loginUser)) {

			List<UserPKG> packages = new ArrayList<UserPKG>();
			UserPKG pkg = new UserPKG(loginUser, "");
			pkg.available = false;
			pkg.type = "free";
			packages.add(pkg);

		}

		// 每次登入成功後都將書櫃版本清空，強制再抓一次書櫃資料
		UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");

		// The book-list version is emptied on the line above, so this sync cannot skip the fetch.
		SyncDataLogic.getInstance().syncBookList(false);
		HBApplication.getAppContext().getContentResolver()
				.update(BookMutliCmdProvider.URI_GetRecommendBook, null,
						null, null);

		// Only shown if the activity is still alive when the sync broadcast arrives.
		if (!isFinishing())
			showDialog(DLG_LOGIN_SUCCESS);
	}

	class LoginTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// The loading dialog is shown here and again from doInBackground's posted runnable.
			showDialog(DLG_LOGIN_LOADING);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On an accepted login the result is DLG_LOGIN_LOADING, so the loading dialog is
			// dismissed and then shown again while the package sync runs.
			dismissDialog(DLG_LOGIN_LOADING);
			showDialog(result);
			// on success the loading dialog stays up until the package sync finishes
			if(result == DLG_LOGIN_LOADING){
				
				//登入成功後，同步書櫃
				String userId = SystemManager.getInstance().getCurrentUser();
				pkgTicket = SyncDataLogic.getInstance().syncUserPackageInfo(userId);
			}
			// Clearing the task lets onClick start another login.
			task = null;
		}

		@Override
		protected Integer doInBackground(String... params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(DLG_LOGIN_LOADING);
				}
			});

			// For example, on a pad with uuid "1" the query becomes device=gpad&uuid=1.
			String url = String.format(WEB_LOGIN, DEVICE, params[0]);

			HttpGet httpRequest = new HttpGet(url);
			// 60 * 1000 = 60000 ms, used for both the socket read timeout and the connect timeout.
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 60 * 1000); // Timeout
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 60 * 1000);

			HttpResponse httpResponse;
			try {
				httpResponse = HttpClientHelper.getHttpClient().execute(
						httpRequest);
				dismissDialog(DLG_LOGIN_LOADING);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream inputStream = httpResponse.getEntity()
							.getContent();
					Gson gson = new Gson();
					// The body is read fully into a string and then wrapped back into a stream for
					// Gson.
					String contentString = LogSystemManager
							.InputStreamTOString(inputStream);
					Reader reader = new InputStreamReader(LogSystemManager
							.StringTOInputStream(contentString));

					ServerLoginFromWeb loginFromWeb = gson.fromJson(reader,
							ServerLoginFromWeb.class);
					String resutloCode = loginFromWeb.getResultCode();

					// Only result code "0" counts as success; any other code, or a status other
					// than 200, yields DLG_LOGIN_FAIL.
					if ("0".equals(resutloCode)) {

						UserPreferencesManager.getInstance().saveData(
								loginFromWeb.getUser_id(),
								loginFromWeb.getSessionKey(), "",
								"",
								loginFromWeb.getAccount(),
								loginFromWeb.getTpa_id(),
								loginFromWeb.getMsisdn(),
								loginFromWeb.getChtsn(),
								loginFromWeb.getSubno());
						return DLG_LOGIN_LOADING;

					} else {
						return DLG_LOGIN_FAIL;
					}
				} else {
					return DLG_LOGIN_FAIL;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached after any caught exception, such as a network error or a JSON parse failure,
			// so every failure path ends in the failure dialog.
			return DLG_LOGIN_FAIL;
		}
	}

}
