/*
 * Shows a dialog with the message extra under the app name; Yes opens the url extra in
 * WebviewActivity under the linkurl key, No just closes this activity.
 */
package com.EvleNor.shopPR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class DialogActivity extends Activity {
	
	private String dataMessage;
	private String dataUrl;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
        dataMessage = intent.getStringExtra("message");
        // Kept in a field because the Yes listener reads it later.
        dataUrl = intent.getStringExtra("url");
		
		// メッセージのダイアログを表示
        AlertDialog.Builder pushDialog = new AlertDialog.Builder(DialogActivity.this);
		pushDialog.setTitle(R.string.app_name);
		pushDialog.setMessage(dataMessage);
		pushDialog.setIcon(R.drawable.ic_launcher);
		pushDialog.setCancelable(true);
		
		pushDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 受け取ったURLをWebviewActivityで開く
		    	Intent login = new Intent(DialogActivity.this, WebviewActivity.class);
		    	login.putExtra("linkurl", dataUrl);
		    	startActivity(login);
				// Finishing after starting WebviewActivity takes this dialog-only activity off the
				// back stack.
				finish();
            }
        });
		pushDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		pushDialog.show();
	}
}
