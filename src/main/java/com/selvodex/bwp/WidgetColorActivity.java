/*
 * Hosts a WidgetColorView and an options menu for editing, loading and saving widget color sets
 * kept in default shared preferences. Menu ids 1 to 4 created in onCreateOptionsMenu are routed by
 * onOptionsItemSelected to SettingDialog, EditCodeDialog, LoadDialog and SaveDialog, and
 * SaveDialog chains to SaveData. The dialogs clear the static WidgetColorView.gAutoDraw flag while
 * shown, and their handlers set it again on close. Handlers that change colors also call
 * gView.draw(). The view's animation is switched on in onResume and off in onPause.
 */
package com.selvodex.bwp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class WidgetColorActivity extends Activity {

	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	static WidgetColorActivity gActivity=null;
	
	private WidgetColorView gView;
	private TextView mTitleText;
	private SharedPreferences mPrefs;
	private Resources mRes;
	
	public void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState); 
		BI.timeTic=0;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mRes = getResources();
		gActivity = this;
		SetView();
	}
	
	public void finish() {
		super.finish();
		// Plays the rightin/rightout transition whenever the activity closes through finish,
		// including the home button.
		overridePendingTransition(R.anim.rightin, R.anim.rightout);
	}
	

	public void onConfigurationChanged(Configuration newConfig) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reapplies the saved PREF_LANGUAGE choice, with an empty default, before the superclass
		// handles the change.
		S.SetLocale(getResources(),S.GetStringPreference(prefs,"PREF_LANGUAGE",""));
		super.onConfigurationChanged(newConfig);
	}

	
	private void SetView(){
		// Called before setContentView so the layout is inflated afterwards.
		S.SetLocale(getResources(),S.GetStringPreference(mPrefs,"PREF_LANGUAGE",""));
		setContentView(R.layout.activity_widgetcolor);

		ActionBar mActionBar = getActionBar();
		int mActionBarOption =
		        ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
		mActionBar.setDisplayOptions(mActionBarOption);
		
		gView = (WidgetColorView) findViewById(R.id.widgetColor_view);
		gView.SetTitle(mActionBar);
	}
	protected void onResume() {
		BI.timeTic=0;
		// FirstInit runs on every resume, not only after creation, before animation restarts;
		// onPause turns animation off again.
		gView.FirstInit();
		gView.setAnimation(true);
		super.onResume();
	}
	protected void onPause() {
		gView.setAnimation(false);
		super.onPause();
	}
	//メニュー生成
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		 // メニューアイテム 引数groud＝グループID ,ID ,order＝並び順
		menu.add(0, 1, 0, R.string.menu_option)
		.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(0, 2, 0, R.string.menu_edit)
		.setIcon(android.R.drawable.ic_menu_edit);

		menu.add(0, 3, 0, R.string.menu_load)
		.setIcon(android.R.drawable.ic_menu_set_as);

		menu.add(0, 4, 0, R.string.menu_save)
		.setIcon(android.R.drawable.ic_menu_save);
	return true;
	}

	/**
	 * Error dialog shown by EditCodeDialog when the entered code has the wrong length.
	 */
	public void AlearMessage(){
		new AlertDialog.Builder(WidgetColorActivity.this)  
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.dialog_error)
		.setMessage(R.string.dialog_error_message)
		.setPositiveButton(android.R.string.ok, null)  
		.show();
	}

	public void EditCodeDialog(){
		final EditText saveas = new EditText(this);
		saveas.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		saveas.setImeOptions(EditorInfo.IME_ACTION_DONE);
		saveas.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		saveas.setSingleLine(false);
		saveas.setVerticalScrollBarEnabled(true);

		// Builds the current code from 6 groups of 7 colors (j skips 5, so 0 to 4 and 6 to 7),
		// with each missing preference defaulting to FFFFFFFF. With 8-character values this gives
		// 42 * 8 = 336 characters.
		String str="";
		for(int i=0;i<6;i++){
			for(int j=0;j<8;j++){
				if(j==5)j++;
				str+=S.GetStringPreference(mPrefs,S.GetPrefColorName(i,j),"FFFFFFFF");
			}
		}
		saveas.setText(str);

		LinearLayout layPop = new LinearLayout(this);  
		layPop.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		layPop.setPadding(20, 10, 20, 10);  
		layPop.addView(saveas);        

		AlertDialog.Builder builder = new AlertDialog.Builder(this); 

		//ダイアログを構築する
		builder.setTitle(R.string.menu_edit_title);
		builder.setView(layPop);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
			// OKボタンクリック処理
			public void onClick(DialogInterface dialog, int which) {
				String str2 = saveas.getText().toString();
				// Input accepted by S.CheckGenuine is stored as PREF_GENUINE_CODE, and the handler
				// returns without parsing it as colors.
				if(S.CheckGenuine(str2)){
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WidgetColorActivity.this);  
					S.SetStringPreference(pref, "PREF_GENUINE_CODE", str2);
					S.AlearMessage(WidgetColorActivity.this,"Check Genuine","Complete activation.",android.R.drawable.ic_dialog_info);
					return;
				}
				// Keeps only hex digits, so spaces, line breaks and other separators in the pasted
				// text are ignored.
				String newStr="";
				char ch;
				for(int i=0;i<str2.length();i++){  
					ch = str2.charAt(i);
					if(('0'<=ch && ch<='9') || ('a'<=ch && ch<='f') || ('A'<=ch && ch<='F')
							){
						newStr += ch;
					}
				}
				// 224桁のコードは先頭と末尾の56桁を補って336桁にする
				if(newStr.length()==224){
					// Each 56-character block is 7 colors, so the blocks at 0 and 168 raise 28
					// colors to 42.
					newStr = newStr + (String) newStr.subSequence(0, 56) + (String) newStr.subSequence(168, 224);
				}
				// Any other length shows the error dialog and stores nothing.
				if(newStr.length()!=336){
					AlearMessage();
					WidgetColorView.gAutoDraw=true;
					return;
				}
				int no=0;
				SharedPreferences.Editor ed = mPrefs.edit();
				for(int i=0;i<6;i++){
					for(int j=0;j<8;j++){
						if(j==5)j++;
						// Writes 8 characters per slot, advancing no inside the subSequence call.
						// The i, j order matches the read loop above, so a code round-trips.
						ed.putString(S.GetPrefColorName(i,j),(String) newStr.subSequence(no,no=no+8));
					}
				}
				ed.commit();
				WidgetColorView.gAutoDraw=true;
				gView.draw();
			}
		});
		// Sends the text currently in the box, edited or not, in a mailto: intent; a failure to
		// start it is shown as a toast.
		builder.setNeutralButton(R.string.button_sendmail, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_SUBJECT, mRes
							.getString(R.string.app_name));
					intent.putExtra(Intent.EXTRA_TEXT,
							saveas.getText().toString());
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), 
						e.getLocalizedMessage(), 
					Toast.LENGTH_LONG).  
					show();
				}
				WidgetColorView.gAutoDraw=true;
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				WidgetColorView.gAutoDraw=true;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				WidgetColorView.gAutoDraw=true;
			}
		});
		builder.show();
		// Cleared after show(); the button handlers and cancel listener above set it back when the
		// dialog closes.
		WidgetColorView.gAutoDraw=false;
	}
	
	/**
	 * Single-line field used by SaveData for the slot name.
	 */
	private EditText MakeFileNameEditText(String str){
		EditText et = new EditText(this);
		et.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et.setInputType( InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		et.setSingleLine(true);
		et.setVerticalScrollBarEnabled(false);
		et.setText(str);
		return et;
	}

	private void SaveData(int no) {
		final EditText te;
		final boolean isExisting;

		// -1 asks for a new save: the first of slots 0 to 99 for which S.CheckUserColorCode is
		// false is chosen.
		if (no == -1) {
			// 空いている最初のスロットに新規保存する
			no = 0;
			while (no < 100) {
				if (!S.CheckUserColorCode(mPrefs, no))
					break;
				no++;
			}
			// Default name shows the slot one-based, so slot 0 appears as #1.
			te = MakeFileNameEditText(mRes.getString(R.string.user_name)
					+ " #" + (no + 1));
			isExisting = false;
		} else {
			String str = S.LoadColorName(mPrefs, no);
			if(str.length()==0)
				te = MakeFileNameEditText(mRes.getString(R.string.user_name)
						+ " #" + (no + 1));
			else
				te = MakeFileNameEditText(str);
			isExisting = true;
		}
		// Final copy of the slot so the listeners below can use it.
		final int workId = no;

		//レイアウト(LinearLayout)オブジェクトを生成  
		LinearLayout layPop = new LinearLayout(this);  
		layPop.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		layPop.setPadding(20, 10, 20, 10);  
		layPop.addView(te);        

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_save);

		dialog.setView(layPop);      
		dialog.setPositiveButton(R.string.menu_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String str = te.getText().toString();
						S.SaveColorName(mPrefs, workId, str);
						S.SaveColorCode(mPrefs, workId);
						WidgetColorView.gAutoDraw = true;
					}
				});
		// Delete is offered only for a slot picked from SaveDialog's list, not for a new save.
		if (isExisting) {
			dialog.setNeutralButton(R.string.dialog_delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							S.DeleteColorCode(mPrefs, workId);
							WidgetColorView.gAutoDraw = true;
						}
					});
		}
		dialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						WidgetColorView.gAutoDraw = true;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				WidgetColorView.gAutoDraw = true;
			}
		});
		dialog.show();
	}

	public void SaveDialog(){
		WidgetColorView.gAutoDraw = false;
		final CharSequence[] items;
		final int[] mItemsId;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_save);

		// Two passes over 100 slots: the first counts slots to size the arrays, the second fills
		// names and the slot index for each row.
		int cnt=0;
		for(int i=0;i<100;i++){
			if(S.CheckUserColorCode(mPrefs,i)){
				cnt++;
			}
		}
		items = new String[cnt];
		mItemsId = new int[cnt];
		cnt=0;
		for(int i=0;i<100;i++){
			if(S.CheckUserColorCode(mPrefs,i)){
				items[cnt]=S.LoadColorName(mPrefs,i);
				if(items[cnt].length()==0)
					items[cnt]=mRes.getString(R.string.user_name)+" #"+(i+1);
				mItemsId[cnt]=i;
				cnt++;
			}
		}

		dialog.setItems(items,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item_which) {
				// Maps the clicked row back to its slot id through mItemsId.
				SaveData(mItemsId[item_which]);
				dialog.dismiss();
			}
		});
		// New is offered only while fewer than 100 slots are in use.
		if(cnt<100)
			//新規
			dialog.setPositiveButton(R.string.dialog_new,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						SaveData(-1);
					}
				});

		// 次のダイアログも開かないのでメインに戻る
		dialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WidgetColorView.gAutoDraw = true;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				WidgetColorView.gAutoDraw = true;
			}
		});
		dialog.show();
	}

	public void LoadDialog(){
			WidgetColorView.gAutoDraw=false;
			final CharSequence[] items;
			final int[] mItemsId;
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.menu_load);

			// Rows 0 and 1 are the two presets, so user slots start at row 2, and a preset click
			// passes its row number as the preset index.
			int cnt=2;
			for(int i=0;i<100;i++){
				if(S.CheckUserColorCode(mPrefs,i)){
					cnt++;
				}
			}
			items = new String[cnt];
			mItemsId = new int[cnt];

			items[0]=mRes.getString(R.string.preset_name_0);
			mItemsId[0]=0;
			items[1]=mRes.getString(R.string.preset_name_1);
			mItemsId[1]=1;
			cnt=2;
			for(int i=0;i<100;i++){
				if(S.CheckUserColorCode(mPrefs,i)){
				items[cnt]=S.LoadColorName(mPrefs,i);
				if(items[cnt].length()==0)
					items[cnt]=mRes.getString(R.string.user_name)+" #"+(i+1);
				mItemsId[cnt]=i;
				cnt++;
				}
			}

			dialog.setItems(items,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item_which) {
				if(item_which<2){
					S.PresetColorCode(mPrefs,item_which);
				}else{
					S.LoadColorCode(mPrefs,mItemsId[item_which]);
				}
				dialog.dismiss();
				WidgetColorView.gAutoDraw=true;
				gView.draw();
			}
			});

			// 次のダイアログも開かないのでメインに戻る
			dialog.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				WidgetColorView.gAutoDraw=true;
			}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				WidgetColorView.gAutoDraw=true;
			}
			});
			dialog.show();
	}

	public void SettingDialog(){
		WidgetColorView.gAutoDraw = false;
		final CharSequence[] items;
		final boolean[] checked;
		items = new String[2];
		checked = new boolean[2];
		items[0] = mRes.getString(R.string.menu_ani);
		// Checked states come from static WidgetColorView flags, and each toggle is applied at
		// once through gView; OK only sets gAutoDraw again.
		checked[0] = WidgetColorView.isAni;
		items[1] = mRes.getString(R.string.menu_autohide);
		checked[1] = WidgetColorView.isAutoHide;

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_option);
		dialog.setMultiChoiceItems(items, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (which == 0)
							gView.ToggleAni(isChecked);
						if (which == 1)
							gView.ToggleAutoHide(isChecked);
					}
				});
		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WidgetColorView.gAutoDraw = true;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				WidgetColorView.gAutoDraw = true;
			}
		});
		dialog.show();
	}


	//オプションメニュー選択時の動作を定義する。
	public boolean onOptionsItemSelected(MenuItem item) {
		//처리한 항목 별 처리를 분기한다。
		switch (item.getItemId()) {
		// Each menu action clears the info text before opening its dialog.
		case 1:
			gView.ClearInfoText();
			SettingDialog();
			return true;
		case 2:
			gView.ClearInfoText();
			EditCodeDialog();
			return true;
		case 3:
			gView.ClearInfoText();
			LoadDialog();
			return true;
		case 4:
			gView.ClearInfoText();
			SaveDialog();
			return true;
		// The up arrow enabled by DISPLAY_HOME_AS_UP in SetView closes the activity.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
