/*
 * Keeps the user on a waiting screen while the old database is migrated on a background thread. It
 * finishes with RESULT_OK when DatabaseTransfer reports completion. onResume starts the transfer
 * one time only. Tapping the screen asks whether to give up, and giving up also finishes with
 * RESULT_OK. The back key is ignored, so the dialog and the finish callback are the only ways out.
 */
package com.cyvoria.eReader.activity.upgrade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.migrate.cvt340_400.DatabaseTransfer;

public class WaitingDataTransferActivity extends BaseActivity {
	private Handler mHandler;
	private TextView tv;
	private String mCount;
	/**
	 * Guards against starting a second transfer thread when the activity is resumed again.
	 */
	private boolean mTransferStarted;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting_transfer_db);

		RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.WaitingDatalayout);

		tv  = (TextView) findViewById(R.id.wating_data_tv);
		tv.setText("舊資料庫升級中！" +"\n"+"您有"+mCount+"本書正在進行移轉～"+"\n"+"（約需"+mCount+"分鐘，請稍候…）");
		MainLayout.setOnTouchListener(OnTouchListener);

		// Created on the main thread in onCreate, before onResume starts the transfer that is
		// given this handler.
		mHandler = new Handler();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the transfer thread on the first resume only, so returning to the foreground
		// does not start another one.
		if (!mTransferStarted) {
			mTransferStarted = true;
			convertFile();
		}

	}

	/******break message box******/
	private View.OnTouchListener OnTouchListener =new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int action = motionEvent.getAction();
			// Returning true consumes every event, so the ACTION_UP after each ACTION_DOWN
			// arrives. Each tap shows a new dialog.
			switch(action){
			case MotionEvent.ACTION_DOWN:
				Log.d("Lee Morgan", "touch down!!");

				break;

			case MotionEvent.ACTION_UP:

				new AlertDialog.Builder(WaitingDataTransferActivity.this)
				.setMessage("您的舊資料庫正在進行移轉，\n是否放棄？")				
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){

					}
				})
				.setNegativeButton("確定放棄", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which){
						cancelConvert();
						setResult(RESULT_OK,null);
						finish();
					}
				})

				.show();
								
				break;
			} 
			return true;    
		}
	};


	/**
	 * Left empty so the back key cannot leave the screen during the migration.
	 */
	@Override
	public void onBackPressed() { 
	}


	private void convertFile(){
		new Thread(){
			@Override
			public void run() {
				try {
					// Waits 2000 ms before creating the transfer. If the thread is interrupted,
					// the transfer is never created.
					Thread.sleep(2000);		// 短暫延遲資料轉換
					// The DatabaseTransfer instance is not kept. Completion is reported only
					// through this listener.
					new DatabaseTransfer(WaitingDataTransferActivity.this, mHandler, new DatabaseTransfer.DatabaseTransferListener() {
						
						@Override
						public void onTransferFinish() {
							setResult(RESULT_OK,null);
							finish();							
						}
					});

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void cancelConvert() {
		new Thread(){
			@Override
			public void run() {
			}
		}.start();
	}
}
