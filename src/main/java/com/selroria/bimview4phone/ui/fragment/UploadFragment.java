/*
 * Builds a document-upload form: the user attaches files, links them to a project, components or
 * component types, picks a folder, tags and a picture quality, and the finished request goes to a
 * listener. onCreateView binds the views and then initData reads launch extras, wires click
 * handlers that open pickers and dialogs, and loads the current department from BranchCache.
 * Picker results arrive through onActivityResult (department, tags, attachments) and handleIntent
 * (relations, quality, folder), and all of them write into one shared uploadDocInfo. The upload
 * button turns attachments into upload files, validates them, checks the network and then submits
 * at once or after a traffic warning, clearing the attachments afterwards.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.DocUploadEvent;
import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.logaspectj.DocLogService;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity;
import com.selroria.bimview4phone.ui.activity.ChooseCompTypeActivity;
import com.selroria.bimview4phone.ui.activity.ChoosePicQualityActivity;
import com.selroria.bimview4phone.ui.activity.SGDGraphActivity;
import com.selroria.bimview4phone.ui.activity.SelectFolderActivity;
import com.selroria.bimview4phone.ui.activity.SelectLabelActivity;
import com.selroria.bimview4phone.ui.activity.SelectProjectActivity;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.ui.activity.BaseActivity;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.ui.activity.ChooseDeptActivity;
import com.selroria.mylubancommon.ui.activity.LubanActivity;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.HorizontalListView;
import com.selroria.mylubancommon.ui.view.attachment.Attachments.AttachmentItem;
import com.selroria.mylubancommon.ui.view.attachment.LBAttachmentView;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * The host activity must be castable to LubanActivity, BaseActivity, MyLubanBaseActivity and
 * LbBaseActivity, because the handlers below cast getActivity() to each of these to show toasts or
 * launch pickers.
 */
public class UploadFragment extends BVBaseFragment {

	private HorizontalListView tagListView;
	private TextView connModelText;
	private TextView locationText;
	private TextView labelText;
	private RelativeLayout picQualityLayout;
	private TextView picQualityText;
	private Button uploadButton;
	private RelativeLayout folderLayout;
	private TextView folderText;
	private RelativeLayout tagSelectLayout;
	private LBAttachmentView attachmentView;

	/**
	 * Set only by applyProjInfo. The relation dialog, openCompSelect and openCompTypeSelect all
	 * dereference it, so a project must be linked before those paths run.
	 */
	private CreateCollaborationEvent.ProjInfo projInfo;
	/**
	 * Starts as the cached branch id from loadCurrentDept and changes only when the department
	 * picker returns a different id. It scopes the project and folder pickers.
	 */
	private String deptId;
	private Integer projDocId;
	/**
	 * Read from the "com.luban.entertype" extra, defaulting to -1. Value 3 enables the department
	 * picker and the fixed project-picker dialog, and value 2 disables the relation dialog and
	 * keeps the relation text grey.
	 */
	private Integer enterType;
	private String projSubtype;
	private String modelFileUuid;
	private UploadListener listener;

	/**
	 * Current tag selection. refreshTagList mirrors it into uploadInfo.tagList, which is what is
	 * actually sent.
	 */
	private List<GetTagListEvent.TagInfo> tags = new ArrayList<GetTagListEvent.TagInfo>();

	/**
	 * 2 is the default and matches the initial "流畅模式(推荐)" label. toUploadFiles and
	 * estimateTrafficText treat 1 as full-size upload.
	 */
	private int picQuality = 2;
	private DocUploadEvent.MupLoadDocInfo uploadDocInfo;
	/**
	 * Same object as uploadDocInfo.docUploadInfo (linked in initData), so writes through either
	 * reference land in the submitted request.
	 */
	private DocUploadEvent.UploadDocInfo uploadInfo;
	/**
	 * Set by toUploadFiles when an attachment path no longer exists on disk. The upload click
	 * handler reads it and clears it.
	 */
	private boolean hasMissingFiles;

	/**
	 * submit is called without a null check, so setListener must be called before the user can
	 * press upload.
	 */
	public interface UploadListener {
		void submit(DocUploadEvent.MupLoadDocInfo uploadDocInfo);
	}

	public void setListener(UploadListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_upload_doc, container, false);
		// initViews must run before initData because initData dereferences every view it binds.
		initViews(root);
		initData();
		return root;
	}


	protected void initViews(View root) {
		try {
			// Loads the FFmpeg binary with no response handler. On devices that do not support it,
			// the stack trace is printed and the form still builds.
			FFmpeg.getInstance(AppContext.getContext()).loadBinary((FFmpegLoadBinaryResponseHandler) null);
		} catch (FFmpegNotSupportedException e) {
			e.printStackTrace();
		}
		connModelText = (TextView) root.findViewById(R.id.tv_conn_modle_upload);
		labelText = (TextView) root.findViewById(R.id.tv_conn_label);
		picQualityLayout = (RelativeLayout) root.findViewById(R.id.rlly_conn_pic_quality);
		picQualityText = (TextView) root.findViewById(R.id.iv_unconn_pic_quality);
		uploadButton = (Button) root.findViewById(R.id.upLoad_bt);
		folderLayout = (RelativeLayout) root.findViewById(R.id.rlly_conn_folder);
		folderText = (TextView) root.findViewById(R.id.tv_conn_folder);
		tagListView = (HorizontalListView) root.findViewById(R.id.tlv_tags);
		tagSelectLayout = (RelativeLayout) root.findViewById(R.id.rlly_select_tag);
		locationText = (TextView) root.findViewById(R.id.tv_location);
		attachmentView = (LBAttachmentView) root.findViewById(R.id.lbav_upload_doc);
	}

	protected void initData() {
		projSubtype = getActivity().getIntent().getStringExtra(
				"com.luban.ProjNavigationActivity.subtype");
		modelFileUuid = getActivity().getIntent().getStringExtra(
				"com.luban.ProjNavigationActivity..modelfileuuid");
		// Falls back to 12 when the extra is absent. The value is only forwarded to the graph
		// screen in openCompSelect.
		projDocId = getActivity().getIntent().getIntExtra("proj_ducid", 12);
		enterType = getActivity().getIntent().getIntExtra("com.luban.entertype", -1);

		uploadDocInfo = new DocUploadEvent.MupLoadDocInfo();
		uploadInfo = new DocUploadEvent.UploadDocInfo();
		// Linking the inner info here is what lets uploadInfo writes show up in uploadDocInfo.
		uploadDocInfo.docUploadInfo = uploadInfo;

		AttachmentItem attachmentItem = (AttachmentItem) getActivity().getIntent().getSerializableExtra(
				"attachment_info");
		// A file passed in by the launcher is pre-attached, and the button label shows the count
		// out of 100.
		if (attachmentItem != null) {
			attachmentView.addAttachment(attachmentItem);
			uploadButton.setText(String.format("开始上传(%s/100)", attachmentView.getAttachment().size()));
		}
		picQualityText.setText("流畅模式(推荐)");

		connModelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Captured when the dialog opens, so the meaning of each item index depends on the
				// relation that existed at that moment.
				final int relType = uploadDocInfo.docUploadInfo.relType;
				// With entry type 3, each item opens the project picker in mode 1, 2 or 3, always
				// with second argument 2 and the current department.
				if (enterType == 3) {
					new AlertDialog.Builder(getActivity())
							.setItems(R.array.connect_model_types, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									switch (which) {
									case 0:
										SelectProjectActivity.start(getActivity(), 1, 2, deptId);
										break;
									case 1:
										SelectProjectActivity.start(getActivity(), 2, 2, deptId);
										break;
									case 2:
										SelectProjectActivity
												.start(getActivity(), 3,
														2, deptId);
										break;
									default:
										break;
									}
								}
							}).show().setCanceledOnTouchOutside(true);
				} else if (enterType != 2) {
					// When a project is already linked (relType 1) the second array is shown,
					// where item 0 picks components and item 1 picks component types. Otherwise
					// item 0 links the whole project, item 1 picks components and item 2 picks
					// types. Example: with relType 2, tapping item 0 sets relType to 1 and the
					// text shows "工程", because no name is passed.
					new AlertDialog.Builder(getActivity())
							.setItems(relType != 1 ? R.array.connect_model_types : R.array.connect_model_types2,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
											case 0:
												if (relType == 1)
													openCompSelect();
												else {
													// Reuses the projInfo from the last applyProjInfo
													// and drops any component list, turning the relation
													// back into a plain project link.
													uploadDocInfo.docUploadInfo.deptId = (projInfo.deptId == null ? null
															: projInfo.deptId);
													uploadDocInfo.docUploadInfo.ppid = projInfo.ppid;
													uploadDocInfo.docUploadInfo.relList = null;
													uploadDocInfo.docUploadInfo.relType = 1;
													applyRelTypeHint(uploadDocInfo.docUploadInfo.relType, null);
												}

												break;
											case 1:
												if (relType != 1) {
													openCompSelect();
												} else
													openCompTypeSelect();
												break;
											case 2:
												openCompTypeSelect();
												break;
											}
										}
									}).show().setCanceledOnTouchOutside(true);
				}
			}
		});

		// The row and the tag strip below both open the same picker, so the selection can be
		// edited whichever one is visible.
		tagSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTagSelect();
			}
		});

		tagListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTagSelect();
			}
		});

		folderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Started without a request code, so onActivityResult never sees this picker. A
				// folder choice is applied through handleIntent type 6.
				Intent intent = new Intent(getActivity(), SelectFolderActivity.class);
				intent.putExtra("key_intent_deptid", deptId);
				UploadFragment.this.startActivity(intent);
			}
		});

		picQualityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current quality is passed so the picker can show it. The new choice comes
				// back through handleIntent type 5.
				Intent intent = new Intent(getActivity(), ChoosePicQualityActivity.class);

				intent.putExtra("choose_type", picQuality);
				UploadFragment.this.startActivity(intent);
			}
		});

		uploadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The file list is rebuilt from the attachment view on every click. Missing files
				// are left out and raise hasMissingFiles.
				uploadDocInfo.docLocationURL = toUploadFiles(attachmentView.getAttachment());
				// The flag is reset before returning so the next click re-checks the files from
				// scratch.
				if (hasMissingFiles) {
					((LubanActivity) getActivity()).showToast("部分文件不存在，请确认！");
					hasMissingFiles = false;
					return;
				}

				boolean isReady = checkUploadReady();

				if (isReady) {
					// 1 means no network and only shows a toast. 2 (Wi-Fi) submits and logs at
					// once. 3 asks for confirmation with a traffic estimate first.
					switch (getNetworkType()) {
					case 1:
						((BaseActivity) getActivity()).showToast(AppStrings.NO_NETWORK_TIP);
						break;
					case 2:
						listener.submit(uploadDocInfo);
						// Must run before resetUploadState, because the reset empties
						// docLocationURL, whose size is logged here. ppid and relType are unboxed
						// here, and checkUploadReady has already ensured they are non-null.
						collectLog(uploadDocInfo.docUploadInfo.ppid, uploadDocInfo.docUploadInfo.relType, picQuality,
								getFileTypeCodes(uploadDocInfo), uploadDocInfo.docLocationURL.size());
						resetUploadState();
						break;
					case 3:
						showTrafficWarning();
						break;
					}
				}
			}
		});

		// With entry type 1, the launch intent itself is replayed through handleIntent to preset a
		// relation. A passed folder node is then wrapped in a synthetic type-6 intent to preset
		// the folder.
		if (getActivity().getIntent().getIntExtra("enterType",
				0) == 1) {

			handleIntent(getActivity().getIntent());

			ProLabelEvent.Node node = (ProLabelEvent.Node) getActivity().getIntent()
					.getSerializableExtra("uploadFolder");
			if (node != null) {
				Intent intent = new Intent();
				intent.putExtra("type_key_on_new_intent", 6);
				intent.putExtra("folder_name", node.name);
				intent.putExtra("folder_value", node.value);
				handleIntent(intent);
			}
		}

		// Runs after any preset handling and assigns deptId, which the pickers and the
		// department-change check rely on.
		loadCurrentDept();
		locationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only entry type 3 may change department. Request code 10 is matched in
				// onActivityResult.
				if (enterType == 3) {
					ChooseDeptActivity.start(UploadFragment.this, 10);
				}
			}
		});


		attachmentView.setOnOperateListener(new LBAttachmentView.OnOperateListener() {
			@Override
			public void onAddClick() {
				attachmentView.showItemsDialog(new LBPhotoView.DialogItemClickListener() {
					@Override
					public void onDialogItemClick(DialogInterface dialog, int which) {
						// Dialog item indices map to camera, album, photo chooser and file
						// chooser, in that order.
						switch (which) {
						case 0:
							attachmentView.takePhoto();
							break;
						case 1:
							attachmentView.pickFromAlbum();
							break;
						case 2:
							attachmentView.openPhotoChooser();
							break;
						case 3:
							attachmentView.openFileChooser();
							break;
						}
					}
				});
			}

			@Override
			public void onItemDelete(AttachmentItem item, int position) {
				attachmentView.removeAttachment(position);
				// The label is refreshed after every removal so the count stays in step with the
				// view.
				uploadButton.setText(String.format("开始上传(%s/100)", attachmentView.getAttachment().size()));
			}

			@Override
			public void onItemClick(AttachmentItem item, int position) {
				// Type 1 items are photos and open the editor. Types 4 and 5 (video and document
				// in toUploadFiles) open the file itself. Other types do nothing.
				switch (item.type) {
				case 1:
					// The editor works by photo index, so the position in the mixed list is
					// converted first.
					attachmentView.editPhoto(getPhotoIndex(position));
					break;
				case 4:
				case 5:
					attachmentView.openFile(item.filePath);
					break;
				default:
					break;
				}
			}

			@Override
			public void onItemLongClick(AttachmentItem item, int position) {
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The attachment view consumes its own request codes, and the label is refreshed before
		// the null check so results without data still update the count.
		attachmentView.handleActivityResult(requestCode, resultCode, data);
		uploadButton.setText(String.format("开始上传(%s/100)", attachmentView.getAttachment().size()));

		if (data == null) {
			return;
		}

		switch (requestCode) {
		case 10:
			// The department picker reports success with result code 10.
			if (resultCode == 10) {
				CompInfo.CompItem deptInfo = (CompInfo.CompItem) data
						.getSerializableExtra("ChooseDeptActivity.deptInfo");
				final String currentLoc = deptInfo.name;
				locationText.setText(currentLoc);
				// Relations are cleared and the text reset only when the department actually
				// changes. Picking the same department keeps the existing link.
				if (!deptId.equals(deptInfo.id)) {
					clearRelations();
					updateSelectionText(1, "请选择");
					deptId = deptInfo.id;
				}
			}
			break;
		case 0:
			// Result 1 replaces the whole selection. Result 2 carries a map from tag id to name:
			// an empty name removes that tag, a non-empty name renames it, and tags absent from
			// the map are kept. Example: {"a":"", "b":"X"} drops tag a and renames b to X.
			if (resultCode == 1) {
				tags.clear();
				List<GetTagListEvent.TagInfo> sList = (List<GetTagListEvent.TagInfo>) data
						.getSerializableExtra("extra_select_tags");
				tags.addAll(sList);
			} else if (resultCode == 2) {
				// An explicit iterator lets tags be removed while looping without a
				// ConcurrentModificationException.
				Iterator<GetTagListEvent.TagInfo> i = tags.iterator();

				Map<String, String> editList = (Map<String, String>) data
						.getSerializableExtra("extra_edit_select_tags");

				while (i.hasNext()) {
					GetTagListEvent.TagInfo tag = i.next();
					String tKey = tag.tagId;

					if (editList.get(tKey) != null && TextUtils.isEmpty(editList.get(tKey)))
						i.remove();
					if ((editList.get(tKey) != null) && !TextUtils.isEmpty(editList.get(tKey)))
						tag.tagName = editList.get(tKey);
				}
			}
			// Runs for any request-0 result with data, so uploadInfo.tagList is rebuilt from the
			// updated tags.
			refreshTagList();
			break;
		}

	}

	public void handleIntent(Intent intent) {
		// 1 sets a relation, 5 sets picture quality and 6 sets the folder. Any other value is
		// ignored.
		int typeOfIntent = intent.getIntExtra("type_key_on_new_intent", -1);
		switch (typeOfIntent) {
		case 1:
			// 1 links a project, 2 links components and 3 links component types. Any other value
			// only resets the relation text to the placeholder.
			switch (intent.getIntExtra("type_key", -1)) {
			case 1:
				applyProjInfo(intent, 1, true);
				break;
			case 2:
				applyCompRelations(intent);
				break;
			case 3:
				applyCompTypeRelations(intent);
				break;
			default:
				applyRelTypeHint(0, null);
				break;
			}
			break;
		case 5:
			// Falls back to 2 if the extra is absent. Any value other than 2 shows the
			// original-file label.
			picQuality = intent.getIntExtra("picqu_value", 2);
			uploadDocInfo.picQuality = picQuality;
			picQualityText.setText(picQuality == 2 ? "流畅模式(推荐)" : "原文件模式");
			break;
		case 6:
			uploadInfo.pathId = intent.getStringExtra("folder_value");
			updateSelectionText(3, intent.getStringExtra("folder_name"));
			break;
		}
	}

	private void loadCurrentDept() {
		// Uses the branch cached in BranchCache as the starting department for both the label and
		// deptId.
		final CompInfo.CompItem ci = BranchCache.getInstance().getConfig();
		final String currentLoc = ci.name;
		locationText.setText(currentLoc);
		deptId = ci.id;
		// The arrow drawable is removed when the location cannot be changed, which is every entry
		// type except 3.
		if (enterType != 3)
			locationText.setCompoundDrawables(null, null, null, null);
	}

	private void applyProjInfo(Intent intent, int relType, boolean canShowName) {
		// Old relList, weavetime and relType are cleared first so a newly linked project never
		// inherits them. ppid and deptId are overwritten just below.
		clearRelations();
		projInfo = (CreateCollaborationEvent.ProjInfo) intent.getSerializableExtra("proj");
		uploadDocInfo.docUploadInfo.deptId = (projInfo.deptId == null ? null : projInfo.deptId);
		uploadDocInfo.docUploadInfo.ppid = projInfo.ppid;
		uploadDocInfo.docUploadInfo.relType = relType;
		if (canShowName)
			applyRelTypeHint(uploadDocInfo.docUploadInfo.relType, projInfo.projName);
	}

	private void applyCompRelations(Intent intent) {
		List<GraphDefine.CompInfo> compInfoList = (List<GraphDefine.CompInfo>) intent
				.getSerializableExtra("comp");

		List<DocUploadEvent.DocRela> docRelas = new ArrayList<DocUploadEvent.DocRela>();
		// A null or empty list leaves all state untouched, so the previous relation stays in
		// place.
		if (compInfoList != null && !compInfoList.isEmpty()) {
			for (GraphDefine.CompInfo ci : compInfoList) {
				DocUploadEvent.DocRela rela = new DocUploadEvent.DocRela();
				rela.attrname = ci.compName;
				rela.compclass = ci.bigCatalog;
				rela.subclass = ci.smallCatalog;
				rela.floor = ci.floor;
				rela.prof = ci.major;
				rela.handle = ci.guid;

				docRelas.add(rela);
			}

			// applyProjInfo clears relList, so the new list is assigned after it. Reversing the
			// order would wipe the components just built.
			applyProjInfo(intent, 2, false);
			applyRelTypeHint(uploadDocInfo.docUploadInfo.relType, null);
			uploadDocInfo.docUploadInfo.relList = docRelas;
		}
	}

	/**
	 * Mirrors applyCompRelations for component-type bindings, with relType 3 and the type-specific
	 * field names.
	 */
	private void applyCompTypeRelations(Intent intent) {
		List<CollaborationEntity.CoBind> compInfoList = (List<CollaborationEntity.CoBind>) intent
				.getSerializableExtra("comptype");
		List<DocUploadEvent.DocRela> docRelas = new ArrayList<DocUploadEvent.DocRela>();
		if (compInfoList != null && !compInfoList.isEmpty()) {
			for (CollaborationEntity.CoBind ci : compInfoList) {
				DocUploadEvent.DocRela rela = new DocUploadEvent.DocRela();
				rela.attrname = ci.attrname;
				rela.compclass = ci.compClass;
				rela.subclass = ci.subClass;
				rela.floor = ci.floor;
				rela.prof = ci.spec;
				rela.handle = ci.handle;

				docRelas.add(rela);

			}

			// Same ordering as for components: relType 3 is set and relList cleared first, then
			// the new list is stored.
			applyProjInfo(intent, 3, false);
			applyRelTypeHint(uploadDocInfo.docUploadInfo.relType, null);
			uploadDocInfo.docUploadInfo.relList = docRelas;
		}

	}

	/**
	 * Maps a relation type to the relation text. Type 1 shows the project name, or "工程" when the
	 * name is empty.
	 */
	private void applyRelTypeHint(int type, String inserted) {
		switch (type) {
		case 1:
			updateSelectionText(1,
					TextUtils.isEmpty(inserted) ? "工程" : inserted);
			break;
		case 0:
			updateSelectionText(1, "请选择");
			break;
		case 2:
			updateSelectionText(1, "构件");
			break;
		case 3:
			updateSelectionText(1, "构件类型");
			break;
		}
	}

	// id 1: relation text, id 3: folder text
	private void updateSelectionText(int id, String content) {
		if (id == 1) {
			connModelText.setText(content);
			// Only a real choice outside entry type 2 gets the highlight colour. The placeholder
			// text, and any text under entry type 2, stays grey.
			if (!content.equals("请选择") && enterType != 2) {
				connModelText
						.setTextColor(getResources().getColor(R.color.common_main_txt_select_color));

			} else {
				connModelText.setTextColor(Color.parseColor("#808080"));
				// In the grey branch, "构件" loses its arrow. Any other text gets the arrow back and
				// resets relType to 0, which makes checkUploadReady ask for a relation again.
				if (content.equals("构件"))
					connModelText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				else {
					connModelText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.arrow_right_iv_selector, 0);
					uploadDocInfo.docUploadInfo.relType = 0;
				}
			}
		} else if (id == 3) {
			folderText.setText(content);
			// The folder text is highlighted unless it is the "请选择" placeholder.
			if (!content.equals("请选择"))
				folderText.setTextColor(getActivity().getResources().getColor(
						R.color.common_main_txt_select_color));
			else
				folderText.setTextColor(Color.parseColor("#808080"));
		}
	}

	/**
	 * Checks files, then the relation (relType and ppid both non-null and non-zero), then the
	 * folder. Only the first failure is shown as a toast. Tags are optional.
	 */
	private boolean checkUploadReady() {

		boolean isReady = true;

		if (uploadDocInfo.docLocationURL == null || uploadDocInfo.docLocationURL.isEmpty()) {
			((BaseActivity) getActivity()).showToast("请选择需要上传的文件！");
			isReady = false;
		} else if (uploadDocInfo.docUploadInfo.relType == null
				|| uploadDocInfo.docUploadInfo.relType == 0
				|| uploadDocInfo.docUploadInfo.ppid == null
				|| uploadDocInfo.docUploadInfo.ppid == 0) {
			((BaseActivity) getActivity()).showToast("请选择资料关联信息！");
			isReady = false;
		} else if (TextUtils.isEmpty(uploadDocInfo.docUploadInfo.pathId)) {
			((BaseActivity) getActivity()).showToast("请选择上传目录！");
			isReady = false;
		}

		return isReady;
	}

	private void showTrafficWarning() {
		// The dialog cannot be dismissed by touch or back, so the user must choose. Confirming
		// submits and resets without calling collectLog.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getResources()
						.getString(R.string.prompt_title))
				.setMessage(
						String.format("上传图片需%s流量，是否继续上传?",
								estimateTrafficText(uploadDocInfo.docLocationURL, uploadDocInfo.picQuality)))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						listener.submit(uploadDocInfo);
						resetUploadState();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Sums the bytes expected on the wire. At quality 1 every file counts in full. Otherwise a
	 * file over 307,200 bytes counts at 15%, so a 1,000,000-byte file adds 150,000 while a 200 KB
	 * file counts in full.
	 */
	private String estimateTrafficText(List<DocUploadEvent.UploadFile> paths, int picQuality) {
		long traffic = 0;
		if (!paths.isEmpty()) {
			for (DocUploadEvent.UploadFile path : paths) {
				long size = FileUtil.getFileSize(path.localPath);
				// The compound assignment narrows the double result back to long, dropping any
				// fraction.
				traffic += picQuality == 1 ? size : size > 300 * 1024 ? size * 0.15 : size;
			}
		}
		return FileUtil.formatFileSize(traffic);
	}

	// 1: no network, 2: wifi, 3: other network
	private int getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Only the active network's transport type is examined. Its connected state is not
		// checked.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo == null ? 1
				: activeNetInfo == null || activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI ? 3
						: 2;
	}

	/**
	 * Describes collectLog's signature, parameter types and names, for the logging service. It is
	 * built once in the static block and reused on every call.
	 */
	private static final JoinPoint.StaticPart collectLogJoinPoint;

	static {
		Factory factory = new Factory("UploadFragment.java", UploadFragment.class);
		collectLogJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.fragment.UploadFragment",
						"int:int:int:java.lang.String:int", "ppid:relType:picQuType:docType:picCount", "", "void"),
				775);
	}

	private void collectLog(int ppid, int reltype, int picqutype, String doctypeCode, int count) {
		// The arguments are boxed into a JoinPoint so DocLogService receives this fragment and the
		// call's arguments alongside the plain values.
		JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this,
				new Object[] { Conversions.intObject(ppid), Conversions.intObject(reltype),
						Conversions.intObject(picqutype), doctypeCode, Conversions.intObject(count) });
		DocLogService.getInstance().collectLog(joinPoint, ppid, reltype, picqutype, doctypeCode, count);
	}

	private void resetUploadState() {
		// Clears only the files and the attachment view, then sets the label to 0. Relations,
		// folder, tags and quality stay set for the next upload.
		uploadDocInfo.docLocationURL.clear();
		attachmentView.replaceAttachments(null);
		uploadButton.setText(String.format("开始上传(%s/100)", 0));
	}

	private void clearRelations() {
		// ppid and deptId are not cleared here, so the relation check in checkUploadReady still
		// depends on relType becoming non-zero again.
		uploadDocInfo.docUploadInfo.relList = null;
		uploadDocInfo.docUploadInfo.weavetime = null;
		uploadDocInfo.docUploadInfo.relType = null;
	}

	private void openCompSelect() {
		// Opens the model graph in component-selection mode for the linked project. projInfo.ppid
		// must be non-null because it is unboxed for the id extra.
		final Intent intent = new Intent(getActivity(), SGDGraphActivity.class);
		intent.putExtra("select_comp", true);
		intent.putExtra("com.luban.ProjNavigationActivity.projname", projInfo.projName);
		intent.putExtra("com.luban.ProjNavigationActivity.id", (long) projInfo.ppid.intValue());
		intent.putExtra("com.luban.ProjNavigationActivity.type", projInfo.projType);
		intent.putExtra("com.luban.ProjNavigationActivity.subtype", projSubtype);
		intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelFileUuid);
		intent.putExtra("hey_deptid", projInfo.deptId);
		intent.putExtra("proj_deptname", projInfo.deptName);
		intent.putExtra("select_type", 2);
		final MyLubanBaseActivity activity = (MyLubanBaseActivity) getActivity();
		intent.putExtra("proj_ducid", projDocId);
		SGDGraphActivity.startGraph(activity, projInfo.ppid, intent);
	}

	private void openCompTypeSelect() {
		// A copy is built so projType can be passed as a String without touching the stored
		// projInfo. Request code 2 is passed to the type picker.
		CreateCollaborationEvent.ProjInfo projInfo_ = new CreateCollaborationEvent.ProjInfo();
		projInfo_.deptId = projInfo.deptId;
		projInfo_.ppid = projInfo.ppid;
		projInfo_.projType = String.valueOf(projInfo.projType);
		projInfo_.projName = projInfo.projName;
		projInfo_.deptName = projInfo.deptName;
		ChooseCompTypeActivity.launch((LbBaseActivity) getActivity(), projInfo_, 2);
	}

	private void openTagSelect() {
		Intent intent = new Intent(getActivity(), SelectLabelActivity.class);
		// The current tags are passed so the picker can pre-select them. ppid is added only when
		// it is set and not -1. Request code 0 matches the tag case in onActivityResult.
		intent.putExtra("extra_select_tags", (Serializable) tags);
		if (uploadInfo != null && uploadInfo.ppid != null && !uploadInfo.ppid.equals(Integer.valueOf(-1))) {
			intent.putExtra("extra_ppid", uploadInfo.ppid);
		}
		startActivityForResult(intent, 0);
	}

	private void refreshTagList() {
		if (!tags.isEmpty()) {
			labelText.setVisibility(View.GONE);
			tagListView.setVisibility(View.VISIBLE);
			tagListView.setAdapter(new SimpleAdapter<GetTagListEvent.TagInfo>(getActivity(),
					R.layout.listitem_doc_tag, tags) {
				@Override
				protected void convert(AdapterHelper helper, GetTagListEvent.TagInfo item) {
					String tagName = item.tagName;
					// Names longer than four characters are cut to four plus "...", so
					// "Foundation" shows as "Foun...".
					if (tagName.length() > 4) {
						tagName = item.tagName.substring(0, 4) + "...";
					}
					helper.setText(R.id.tv_tag, tagName);
				}
			});
			// The list of tag ids sent with the upload is rebuilt from scratch each time so it
			// matches tags exactly.
			uploadInfo.tagList.clear();
			for (GetTagListEvent.TagInfo item : tags) {
				uploadInfo.tagList.add(item.tagId);
			}
		} else {
			labelText.setVisibility(View.VISIBLE);
			tagListView.setVisibility(View.GONE);
			uploadInfo.tagList.clear();
		}
	}

	/**
	 * Type 5 becomes DOC, type 1 a raw or thumbnail photo and type 4 a full video or video
	 * thumbnail, with the choice depending on picQuality being 1. Anything else becomes UNKNOWN.
	 * Files missing from disk are skipped and set hasMissingFiles, which the caller must clear. A
	 * null or empty input gives an empty list.
	 */
	private List<DocUploadEvent.UploadFile> toUploadFiles(List<AttachmentItem> attachments) {
		List<DocUploadEvent.UploadFile> files = new ArrayList<DocUploadEvent.UploadFile>();
		DocUploadEntity.DOC_TYPE fileType;
		if (attachments != null && !attachments.isEmpty()) {
			for (AttachmentItem item : attachments) {
				switch (item.type) {
				case 5:
					fileType = DocUploadEntity.DOC_TYPE.DOC;
					break;
				case 1:
					fileType = uploadDocInfo.picQuality == 1 ? DocUploadEntity.DOC_TYPE.PHOTO_RAW
							: DocUploadEntity.DOC_TYPE.PHOTO_THUMB;
					break;
				case 4:
					fileType = uploadDocInfo.picQuality == 1 ? DocUploadEntity.DOC_TYPE.VIDEO
							: DocUploadEntity.DOC_TYPE.VIDEO_THUMB;
					break;
				default:
					fileType = DocUploadEntity.DOC_TYPE.UNKNOWN;
					break;
				}
				if (FileUtil.fileExists(item.filePath)) {
					files.add(new DocUploadEvent.UploadFile(item.name, item.filePath, item.url, fileType));
				} else {
					hasMissingFiles = true;
				}
			}
		}
		return files;
	}

	/**
	 * Counts photos among the items at indices 0 to position. Example: types [5,1,4,1] with
	 * position 3 count photos at indices 1 and 3, returning 1. A position outside the list breaks
	 * at once, and Math.max turns the -1 into 0.
	 */
	private int getPhotoIndex(int position) {
		int index = -1;
		List<AttachmentItem> attachments = attachmentView.getAttachment();
		for (int i = 0; i <= position; i++) {
			if (position >= attachments.size()) {
				break;
			}
			AttachmentItem item = attachments.get(i);
			if (item.type == 1) {
				index++;
			}
		}
		return Math.max(0, index);
	}

	/**
	 * Collects the distinct category codes in first-seen order: photos 1, documents 2, videos 3.
	 * Example: photo, document, photo gives "1,2". The contains test works because each code is a
	 * single digit.
	 */
	private String getFileTypeCodes(DocUploadEvent.MupLoadDocInfo uploadDocInfo) {
		StringBuilder codes = new StringBuilder();
		if (uploadDocInfo != null && uploadDocInfo.docLocationURL != null) {
			for (DocUploadEvent.UploadFile uploadFile : uploadDocInfo.docLocationURL) {
				switch (uploadFile.fileType) {
				case DOC:
					if (!codes.toString().contains("2")) {
						codes.append("2,");
					}
					break;
				case PHOTO_RAW:
				case PHOTO_THUMB:
					if (!codes.toString().contains("1")) {
						codes.append("1,");
					}
					break;
				case VIDEO:
				case VIDEO_THUMB:
					if (!codes.toString().contains("3")) {
						codes.append("3,");
					}
					break;
				default:
					break;
				}
			}
		}
		// Drops the trailing comma. An empty builder returns "" rather than calling substring with
		// -1.
		return codes.length() == 0 ? "" : codes.toString().substring(0, codes.length() - 1);
	}
}
