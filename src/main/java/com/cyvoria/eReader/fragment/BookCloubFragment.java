/*
 * Shows a book club web page in a WebView, loading a URL that carries an AES-encrypted token built
 * from the current user and session id. FeedApiURL's test or stage flag chooses the host, and the
 * load is posted to a main-thread Handler once the view exists. Clicked links pass through
 * doOverrideUrlLoading, which turns book, month-book, audiobook and blog links into calls on
 * MainActivityV5 or starts of ExchangeOTPActivity, and lets the WebView load any other link.
 * System back and the header button both pop the fragment only when the WebView is gone or its
 * onBackPressed returns true.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.view.AdvancedWebView;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BookCloubFragment extends BaseFragment implements View.OnClickListener
{

	private static final String TAG = "BookCloubFragment";

	private View rootView;
	private LinearLayout fullContainer;
	private TextView txTitle;
	private LinearLayout btGoBack;
	private FrameLayout webviewContainer;
	private AdvancedWebView mWebView;
	private Handler mHandler;
	/**
	 * Holds the URL built in init; it stays empty until that posted task runs.
	 */
	private String mUrl = "";

	/**
	 * Sets an empty argument bundle, so getArguments returns a bundle and not null.
	 */
	public static BookCloubFragment newInstance()
	{
		BookCloubFragment fragment = new BookCloubFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return (fragment);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onDestroyView()
	{
		// Releases the WebView before the view hierarchy goes away, then nulls the field so the
		// back handlers treat it as gone.
		if (mWebView != null)
		{
			mWebView.stopLoading();
			mWebView.loadUrl("about:blank"); // 停止任何正在加载的页面
			mWebView.clearCache(true); // 清除缓存
			mWebView.clearHistory(); // 清除历史记录
			mWebView.destroy(); // 销毁 WebView
			mWebView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Registered with this fragment as lifecycle owner, so the callback is active only while
		// the fragment is started and is removed when the fragment is destroyed.
		requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
				if (mWebView == null || mWebView.onBackPressed())
				{
					FragmentActivity activity = getActivity();
					if (activity != null)
					{
						activity.getSupportFragmentManager().popBackStack();
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_bookcloub, container, false);
		mHandler = new Handler(Looper.getMainLooper());
		if (getActivity() != null && getActivity() instanceof MainActivityV5)
		{
			MainActivityV5 activity = (MainActivityV5) getActivity();
			// Turns off refresh in MainActivityV5 through its static setter while this page is
			// shown.
			MainActivityV5.setRefreshEnable(false);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		findView();
		init();
	}

	private void findView()
	{
		fullContainer = rootView.findViewById(R.id.fullContainer);
		txTitle = rootView.findViewById(R.id.fragment_header_title);
		btGoBack = rootView.findViewById(R.id.btGoBack);
		webviewContainer = rootView.findViewById(R.id.webviewContainer);

		txTitle.setText("書單分享");

		// The WebView is built in code and added to webviewContainer rather than inflated, so
		// onDestroyView is where it is released.
		mWebView = new AdvancedWebView(requireContext());
		// Long presses are consumed and long-click is disabled, so pressing and holding opens no
		// selection or context menu.
		mWebView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});
		mWebView.setLongClickable(false);
		mWebView.setWebViewClient(new mWebViewClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// With caching off, every visit fetches the page again; pinch zoom works but the on-screen
		// zoom buttons stay hidden.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webviewContainer.addView(mWebView);
	}

	private void init()
	{
		// Posted to the main looper, so the token is built and the page loaded after onViewCreated
		// has returned.
		mHandler.post(() ->
		{
			// If encryption fails the token is an empty string and the page still loads with an
			// empty app_token; the username is URI-encoded because it goes into the query string.
			String appToken = createBookClubAppToken(SystemManager.getInstance().getCurrentUser(),
				UserPreferencesManager.getInstance().getSessionId());
			String lbsLoginTPUUsername = Uri.encode(UserPreferencesManager.getInstance().getLBSLoginTPUUsername());

			// Test takes precedence over stage; any other setting uses the production host.
			if (FeedApiURL.isTest())
			{
				mUrl = String.format("https://api.lab.bookclub.example/BookClub?app_token=%s&third_party_user_name=%s", appToken, lbsLoginTPUUsername);
			} else if (FeedApiURL.isStage())
			{
				mUrl = String.format("https://api.uat.bookclub.example/BookClub?app_token=%s&third_party_user_name=%s", appToken, lbsLoginTPUUsername);
			} else
			{
				mUrl = String.format("https://api.bookclub.example/BookClub?app_token=%s&third_party_user_name=%s", appToken, lbsLoginTPUUsername);
			}
			mWebView.loadUrl(mUrl);
		});
	}

	private class mWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.d(TAG, "onPageStarted url = " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			//頁面載入完才顯示webView
			Log.d(TAG, "onPageFinished url = " + url);
			super.onPageFinished(view, url);
			// The container is made visible when a page finishes loading.
			if (webviewContainer != null)
			{
				webviewContainer.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
		{
			return super.shouldInterceptRequest(view, request);
		}

		/**
		 * Older platforms call this string overload and newer ones the request overload; both go
		 * to doOverrideUrlLoading, so the routing is the same.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d(TAG, "shouldOverrideUrlLoading v1 url = " + url);
			return doOverrideUrlLoading(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			String url = request.getUrl().toString();
			Log.d(TAG, "shouldOverrideUrlLoading v2 url = " + url);
			return doOverrideUrlLoading(url);
		}

		/**
		 * Returns true when the app handles the URL itself and the WebView must not load it, and
		 * false to let the WebView navigate. Branches are tested in order, so a URL containing
		 * "?book=" always goes to ExchangeOTPActivity, whatever else it holds.
		 */
		private boolean doOverrideUrlLoading(String url)
		{
			if (url.contains("?book="))
			{
				Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
				intent.putExtra("bookStoreAddress",url);
				startActivity(intent);
				return true;
			} else if (url.contains("?monthbook="))
			{
				Uri uri = Uri.parse(url);
				String monthbook = uri.getQueryParameter("monthbook");
				if (monthbook == null || monthbook.isEmpty())
				{
					Pattern pattern = Pattern.compile("monthbook=(\\d{10})");
					Matcher matcher = pattern.matcher(url);
					if (matcher.find())
					{
						monthbook = matcher.group(1); // 这里是匹配到的数字
						Log.d("TAG", "monthbook = " + monthbook);
					} else
					{
						Log.d("TAG", "no monthbook found");
					}
				}
				// With an id, MainActivityV5 opens the book info page, but only if it is the host
				// activity; otherwise nothing opens and true is still returned. Without an id, the
				// raw URL goes to ExchangeOTPActivity.
				if (monthbook != null && !monthbook.isEmpty())
				{
					if (getActivity() != null && getActivity() instanceof MainActivityV5)
					{
						// Copied into a local that is never reassigned, so the posted lambda can
						// capture it.
						String bookId = monthbook;
						mHandler.post(() ->
						{
							Bundle bookInfo = new Bundle();
							bookInfo.putString("openType", "openinfo");
							bookInfo.putString("bookId", bookId);
							((MainActivityV5) getActivity()).serverOpenBook("Hamiko", bookInfo);
						});
					}
				}else
				{
					Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
					intent.putExtra("bookStoreAddress",url);
					startActivity(intent);
				}
				return true;
			} else if (url.contains("audiobook=") && url.contains("cat_id="))
			{
				Uri uri = Uri.parse(url);
				String audiobook = uri.getQueryParameter("audiobook");
				String cat_id = uri.getQueryParameter("cat_id");
				// The fallback needs ten digits after audiobook= and six after cat_id=, in that
				// order; "audiobook=1234567890&x=1&cat_id=123456" yields 1234567890 and 123456. If
				// it fails to match, the parsed values are kept unchanged.
				if (audiobook == null || audiobook.isEmpty() || cat_id == null || cat_id.isEmpty())
				{
					Pattern pattern = Pattern.compile("audiobook=(\\d{10}).*?cat_id=(\\d{6})");
					Matcher matcher = pattern.matcher(url);
					if (matcher.find())
					{
						audiobook = matcher.group(1); // 这里是匹配到的数字
						cat_id = matcher.group(2);
					}
					Log.d("TAG", "audiobook = " + audiobook);
					Log.d("TAG", "cat_id = " + cat_id);
				}
				if (audiobook != null && !audiobook.isEmpty() && cat_id != null && !cat_id.isEmpty())
				{
					if (getActivity() != null && getActivity() instanceof MainActivityV5)
					{
						String bookId = audiobook;
						String categoryId = cat_id;
						mHandler.post(() ->
						{
							Bundle argument = new Bundle();
							argument.putString("categoryId", categoryId);
							argument.putString("bookId", bookId);
							((MainActivityV5) getActivity()).serverOpenAudioBook("Hamiko", argument);
						});
					}
				}else
				{
					Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
					intent.putExtra("bookStoreAddress",url);
					startActivity(intent);
				}
				return true;
			} else if (url.startsWith("https://app.blog.bookstore.example") && url.contains("p="))
			{
				// A blog link needs this host prefix and a p= parameter; if p has no value, the
				// URL goes to ExchangeOTPActivity instead.
				Uri uri = Uri.parse(url);
				String blogId = uri.getQueryParameter("p");
				if (blogId != null && !blogId.isEmpty())
				{
					if (getActivity() != null && getActivity() instanceof MainActivityV5)
					{
						mHandler.post(() ->
						{
							Bundle argument = new Bundle();
							argument.putString("blogId", blogId);
							((MainActivityV5) getActivity()).serverOpenBlog("Hamiko", argument);
						});
					}
				}else
				{
					Intent intent = new Intent(requireActivity(), ExchangeOTPActivity.class);
					intent.putExtra("bookStoreAddress",url);
					startActivity(intent);
				}
				return true;
			} else
			{
				return false;
			}
		}
	}

	/**
	 * Encrypts "app_<memberId>_<sessionId>" with AES/CBC/PKCS5Padding under the privateKey bytes
	 * and a fresh random 16-byte IV. It puts the IV ahead of the ciphertext, so the receiver can
	 * split it off as the first 16 bytes, and encodes the result as URL-safe Base64 with no
	 * wrapping or padding. A 30-byte plaintext pads to 32 bytes of ciphertext, 48 bytes in all,
	 * which encode to 64 characters. On any exception the trace is printed and "" is returned.
	 */
	public String createBookClubAppToken(String memberId, String sessionId)
	{
		try
		{
			// 設置密鑰 (Key)，必須是 16、24 或 32 個字節長。
			String privateKey = "YOUR_16BYTE_KEY!";
			byte[] privateKeyBytes = privateKey.getBytes(StandardCharsets.UTF_8);

			// 初始化向量 (IV)
			byte[] ivBytes = new byte[16]; // AES 的 IV 必須為 16 個字節
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(ivBytes);

			// 明文數據
			String data = "app" + "_" + memberId + "_" + sessionId;

			byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);

			// 初始化加密器
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(privateKeyBytes, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));

			// 加密
			byte[] encryptedBytes = cipher.doFinal(dataBytes);

			// 將 IV 和加密後數據組合
			byte[] combined = new byte[ivBytes.length + encryptedBytes.length];
			System.arraycopy(ivBytes, 0, combined, 0, ivBytes.length);
			System.arraycopy(encryptedBytes, 0, combined, ivBytes.length, encryptedBytes.length);

			// Base64 URL Safe 無填充 編碼
			String uid = Base64.encodeToString(combined, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

			return uid;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Attaches or removes the header back click and a touch handler on fullContainer that consumes
	 * all touches; onStart attaches them and onStop removes them, so they respond only while the
	 * fragment is started.
	 */
	private void setupListener(boolean isHookListener)
	{
		if (btGoBack != null)
		{
			btGoBack.setOnClickListener((isHookListener) ? BookCloubFragment.this : null);
		}

		if (fullContainer != null)
		{
			fullContainer.setOnTouchListener((isHookListener) ? (view, motionEvent) -> true : null);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		setupListener(true);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		setupListener(false);
	}

	@Override
	public void onClick(View v)
	{
		// The header back button applies the same rule as the system back callback.
		if (v.getId() == R.id.btGoBack)
		{
			if (mWebView == null || mWebView.onBackPressed())
			{
				FragmentActivity activity = getActivity();
				if (activity != null)
				{
					activity.getSupportFragmentManager().popBackStack();
				}
			}
		}
	}
}
