/*
 * Hosts a two-page document upload screen, with the upload form on page 0 and the upload record
 * list on page 1, and two tab views kept in step with the pager. A submit from the form is handed
 * to the record page, which starts the upload, and the pager then moves to page 1. When the record
 * page reports that all uploads have finished while page 1 is showing, a dialog offers to go back
 * to the form or to leave. New intents and activity results are forwarded to the form fragment.
 * Leaving, whether by the back key, the top bar or the dialog, picks its target from the
 * enter_type extra.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.DocUploadEvent;
import com.selroria.bimview4phone.ui.fragment.UploadFragment;
import com.selroria.bimview4phone.ui.fragment.UploadRecordFragment;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.CustomViewPager;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.util.ArrayList;
import java.util.List;

public class UpLoadDocActivity extends MyLubanBaseActivity {
	
	private TopBar topBar;
	private TextView selectDocTab;
	private TextView uploadListTab;
	private CustomViewPager contentPager;
	
	private UploadFragment uploadFragment;
	private UploadRecordFragment uploadRecordFragment;
	private List<Fragment> fragments;
	
	/**
	 * Starts the screen carrying the attachment item and three fixed integer extras.
	 */
	public static void start(Context context, Attachments.AttachmentItem attachmentInfo) {
		Intent intent = new Intent(context, UpLoadDocActivity.class);
		intent.putExtra("enterType", 1);
		intent.putExtra("com.luban.entertype", 3);
		intent.putExtra("type_key_on_new_intent", 1);
		intent.putExtra("attachment_info", attachmentInfo);
		context.startActivity(intent);
	}
	
	@Override
	protected void bindView() {
		super.bindView();
		setContentView(R.layout.activity_doc_upload);
		topBar = (TopBar) getViewById(R.id.topbar_upload_doc);
		selectDocTab = (TextView) getViewById(R.id.tv_select_doc);
		uploadListTab = (TextView) getViewById(R.id.tv_upload_list);
		contentPager = (CustomViewPager) getViewById(R.id.upload_content);
	}
	
	@Override
	protected void initView() {
		super.initView();
		// The order of this list fixes the page indices used throughout: 0 is the upload form and
		// 1 the record list, the same positions selectTab expects.
		fragments = new ArrayList<Fragment>();
		topBar.init(R.drawable.topbar_back_selector, -1, -1, "",
				R.drawable.topbar_bg1);
		uploadFragment = new UploadFragment();
		uploadRecordFragment = new UploadRecordFragment();
		fragments.add(uploadFragment);
		fragments.add(uploadRecordFragment);
		
		// Both fragments must exist before the adapter is set, because getItem returns them from
		// the list rather than building new ones.
		contentPager.setAdapter(new UploadPagerAdapter(getSupportFragmentManager()));
		contentPager.setCurrentItem(0);
		selectTab(0);
		
		topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
			
			@Override
			public void onClick() {
				goBack();
			}
		});
		
		selectDocTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contentPager.setCurrentItem(0, true);
				selectTab(0);
			}
		});
		
		uploadListTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contentPager.setCurrentItem(1, true);
				selectTab(1);
			}
		});
		
		uploadFragment.setListener(new UploadFragment.UploadListener() {
			
			@Override
			public void submit(final DocUploadEvent.MupLoadDocInfo uploadInfo) {
				uploadRecordFragment.startUpload(uploadInfo);
				contentPager.setCurrentItem(1, true);
				selectTab(1);
			}
		});
		
		uploadRecordFragment.setUploadListener(new UploadRecordFragment.UploadsFinishedListener() {
			
			@Override
			public void onAllUploadsFinished() {
				// The completion dialog appears only while the record page is showing; if the user
				// is on the form page when uploads finish, nothing is shown.
				if (contentPager.getCurrentItem() == 1) {
					showCompleteDialog();
				}
			}
		});
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the form fragment receives new intents and results here; the record fragment is not
		// passed them.
		uploadFragment.handleIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uploadFragment.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Marks exactly one tab as selected; a position other than 0 or 1 would leave both tabs
	 * unselected.
	 */
	private void selectTab(int position) {
		selectDocTab.setSelected(position == 0);
		uploadListTab.setSelected(position == 1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed through goBack, so the default behaviour of simply finishing
		// does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void goBack() {
		// enter_type 1 returns to the component information screen and 2 to the project document
		// screen, each told through is_refresh whether the uploads are done. CLEAR_TOP removes any
		// activities above an existing instance of that screen. A missing extra reads as -1, and
		// the screen just finishes.
		switch (getIntent().getIntExtra("enter_type", -1)) {
			case 1 :
				Intent intent = new Intent(this, CompInformationActivity.class);
				intent.putExtra("is_refresh", uploadRecordFragment.isUploadDone());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			break;
			case 2 :
				Intent intent2 = new Intent(this, ProjDocActivity.class);
				intent2.putExtra("is_refresh", uploadRecordFragment.isUploadDone());
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
				finish();
			break;
			default :
				finish();
			break;
		}
	}
	
	private void showCompleteDialog() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt_title)).setMessage("上传任务已完成！")
				.setNegativeButton("继续上传资料", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						contentPager.setCurrentItem(0, true);
						selectTab(0);
					}
				}).setPositiveButton("关闭当前界面", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Repeats goBack's routing, so closing from the dialog lands on the same
						// screen with the same refresh flag as the back key.
						switch (getIntent().getIntExtra("enter_type", -1)) {
							case 1 :
								Intent intent = new Intent(UpLoadDocActivity.this, CompInformationActivity.class);
								intent.putExtra("is_refresh", uploadRecordFragment.isUploadDone());
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							break;
							case 2 :
								Intent intent2 = new Intent(UpLoadDocActivity.this, ProjDocActivity.class);
								intent2.putExtra("is_refresh", uploadRecordFragment.isUploadDone());
								intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent2);
								finish();
							break;
							default :
								finish();
							break;
						}
					}
				}).show();
	}
	
	class UploadPagerAdapter extends FragmentStatePagerAdapter {
		
		public UploadPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt instances from fragments instead of creating new ones; getCount
			// is that list's size, 2.
			return fragments.get(position);
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			contentPager.getCurrentItem();
		}
		
	}
	
}
