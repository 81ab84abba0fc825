/*
 * Shows a drawing pad where the user writes a signature in black, red or blue, and uploads it
 * after a confirmation dialog. Visibility of the hint text works as the pad's empty flag: the
 * pad's listener hides it when a stroke starts and shows it again on clear, and apply is refused
 * while it is visible. Confirming saves the pad bitmap as a JPEG to a path fixed for the instance,
 * then runs AddSignatureJob behind a busy indicator. The job's AddSignatureEvent arrives on the
 * main thread; on success it deletes the local file and returns the uploaded picture's uuid to the
 * caller.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.AddSignatureEvent;
import com.selroria.bimview4phone.jobs.AddSignatureJob;
import com.selroria.bimview4phone.ui.view.SignaturePad;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.imgedit.view.IMGColorGroup;
import com.selroria.mylubancommon.imgedit.view.IMGColorRadio;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.ProjDocUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.UUID;

/**
 * Listens to the color group itself through onCheckedChanged, so each color pick updates both the
 * pen and the highlight rings.
 */
public class SignatureActivity extends MyLubanBaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	private TopBar topBar;
	private SignaturePad signaturePad;
	private IMGColorGroup colorGroup;
	private TextView rewriteText;
	private TextView cancelText;
	private TextView applyText;
	private TextView hintText;
	private IMGColorRadio blackRadio;
	private IMGColorRadio redRadio;
	private IMGColorRadio blueRadio;

	/**
	 * Pixel value cropBitmap treats as empty; 0 is the color int with all ARGB channels zero, a
	 * fully transparent pixel, so any drawn pixel differs from it.
	 */
	private int blankPixel = 0;

	/**
	 * Chosen once when the activity object is created, so every save and upload of this instance
	 * uses the same random name and path, and a retry after a failed upload overwrites the same
	 * file.
	 */
	private String fileName = UUID.randomUUID().toString() + ".jpg";
	private String filePath = ProjDocUtils.getCameraDirectory() + File.separator
			+ fileName;

	/**
	 * Uses request code 1; a successful upload finishes this screen with result code 100 and the
	 * uuid under the extra picture_uuid.
	 */
	public static void start(Activity activity) {
		Intent intent = new Intent(activity, SignatureActivity.class);
		activity.startActivityForResult(intent, 1);
	}

	@Override
	protected void setContentView() {
		super.setContentView();

		setContentView(R.layout.activity_signature);
	}

	@Override
	protected void initView() {
		super.initView();

		topBar = (TopBar) findViewById(R.id.topbar_signature);
		topBar.init(R.drawable.topbar_back_selector, -1, -1, "手写签名",
				R.drawable.topbar_bg2);

		signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		colorGroup = (IMGColorGroup) findViewById(R.id.cg_colors);
		rewriteText = (TextView) findViewById(R.id.tv_rewrite);
		cancelText = (TextView) findViewById(R.id.tv_cancle);
		applyText = (TextView) findViewById(R.id.tv_apply);
		hintText = (TextView) findViewById(R.id.tv_signature_hint);
		blackRadio = (IMGColorRadio) findViewById(R.id.signature_cr_black);
		redRadio = (IMGColorRadio) findViewById(R.id.signature_cr_red);
		blueRadio = (IMGColorRadio) findViewById(R.id.signature_cr_blue);

		// Only the black ring is highlighted at start; onCheckedChanged moves the highlight when
		// another color is chosen.
		blackRadio.setStrokeColor(ContextCompat.getColor(this,
				R.color.common_main_txt_select_color));

		setupListeners();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Empties the bundle after the base class filled it, so a recreated activity restores no
		// saved view state and starts with a blank pad.
		outState.clear();
	}

	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	@Override
	protected void initUI() {
		super.initUI();
	}

	@Override
	protected boolean isFixedOrientationVertical() {
		return false;
	}

	private void setupListeners() {
		topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
			@Override
			public void onClick() {
				finish();
			}
		});

		colorGroup.setOnCheckedChangeListener(this);
		rewriteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signaturePad.clear();
			}
		});

		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		applyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hint stays visible until the first stroke, so a visible hint means nothing
				// has been drawn.
				if (hintText.getVisibility() == View.VISIBLE) {
					Toast.makeText(SignatureActivity.this, "请添加一个签名",
							Toast.LENGTH_SHORT).show();

				} else {
					showConfirmDialog();
				}
			}
		});

		// Touches that land on the hint are fed to the pad so a stroke can begin there; returning
		// false leaves the event unconsumed by the hint.
		hintText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				signaturePad.onTouchEvent(motionEvent);
				return false;
			}
		});

		signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onStartSigning() {
				if (hintText.getVisibility() == View.VISIBLE)
					hintText.setVisibility(View.GONE);
			}

			@Override
			public void onSigned() {
			}

			@Override
			public void onClear() {
				// Clearing the pad, through the rewrite button or otherwise, shows the hint again,
				// so apply is refused until a new stroke starts.
				hintText.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Runs only after the user confirms the dialog. If writing the file throws, the stack trace is
	 * printed and no job starts; the busy indicator's cancel listener does nothing.
	 */
	private void submitSignature() {
		try {
			if (saveSignature(filePath)) {
				AddSignatureEvent.LocalRequestArg localRequestArg = new AddSignatureEvent.LocalRequestArg();
				localRequestArg.path = filePath;
				localRequestArg.fileName = fileName;
				startJobWithBusyIndicator(new AddSignatureJob(localRequestArg),
						"正在上传签名", new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
							}
						});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success deletes the local JPEG, passes the server uuid back and closes. Failure keeps the
	 * file and this screen so the user can apply again, and shows the error only when it was not
	 * already handled.
	 */
	public void onEventMainThread(AddSignatureEvent.LocalResponseResult event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			File file = new File(filePath);
			if (file.exists())
				file.delete();

			Intent intent = new Intent();
			intent.putExtra("picture_uuid", event.uuid);
			setResult(100, intent);
			finish();

		} else {
			if (!event.isExceptionHandled) {
				showToast(event.getErrMsg());
			}
		}
	}

	/**
	 * Save used by the upload: the full pad bitmap, no cropping, no padding, plain file output.
	 */
	public boolean saveSignature(String filePath) throws IOException {
		return saveSignature(filePath, false, 0, false);
	}

	/**
	 * Takes the pad bitmap, crops it to the drawn area when trim is set, compresses it to JPEG at
	 * quality 100 in memory, then replaces any file at the path. With protect the path gains a
	 * .sign suffix and the bytes go through ShuffledFileOutputStream. Returns true whenever no
	 * exception is thrown; an IOException from opening or writing goes to the caller, and once
	 * opened the stream is closed even if the write fails.
	 */
	public boolean saveSignature(String filePath, boolean trim,
			int trimPadding, boolean protect) throws IOException {
		Bitmap bitmap = signaturePad.getSignatureBitmap();
		if (trim) {
			bitmap = cropBitmap(bitmap, trimPadding);
		}

		if (protect) {
			filePath = filePath + ".sign";
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG stores no alpha channel, so transparent areas are not kept as transparency in the
		// file.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		byte[] saveBuffer = baos.toByteArray();

		if (saveBuffer != null) {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}

			OutputStream os;
			if (protect) {
				os = new ShuffledFileOutputStream(file);
			} else {
				os = new FileOutputStream(file);
			}
			try {
				os.write(saveBuffer);
			} finally {
				os.close();
			}
		}
		return true;
	}

	// Cuts off the blank rows and columns around the signature, keeping the given padding
	private Bitmap cropBitmap(Bitmap bitmap, int padding) {
		// Four scans, each stopping at the first row or column holding a pixel other than
		// blankPixel: rows from the top, rows from the bottom, then columns from the left and from
		// the right, the column scans reading only height rows starting at top. If a scan finds
		// nothing its bound keeps the starting value set here.
		int top = 0;
		int left = 0;
		int bottom = bitmap.getHeight();
		int right = bitmap.getWidth();
		// One-row buffer shared by both row scans; it is replaced by a one-column buffer once the
		// height is known.
		int[] pixs = new int[right];
		for (int y = 0; y < bottom; y++) {
			bitmap.getPixels(pixs, 0, right, 0, y, right, 1);
			boolean end = false;
			for (int px : pixs) {
				if (px != blankPixel) {
					top = y;
					end = true;
					break;
				}
			}

			if (end) {
				break;
			}
		}

		for (int y = bottom - 1; y >= 0; y--) {
			bitmap.getPixels(pixs, 0, right, 0, y, right, 1);
			boolean end = false;
			for (int px : pixs) {
				if (px != blankPixel) {
					bottom = y;
					end = true;
					break;
				}
			}

			if (end) {
				break;
			}
		}

		int height = bottom - top;
		pixs = new int[height];
		for (int x = 0; x < right; x++) {
			bitmap.getPixels(pixs, 0, 1, x, top, 1, height);
			boolean end = false;
			for (int px : pixs) {
				if (px != blankPixel) {
					left = x;
					end = true;
					break;
				}
			}

			if (end) {
				break;
			}
		}

		for (int x = right - 1; x > 0; x--) {
			bitmap.getPixels(pixs, 0, 1, x, top, 1, height);
			boolean end = false;
			for (int px : pixs) {
				if (px != blankPixel) {
					right = x;
					end = true;
					break;
				}
			}

			if (end) {
				break;
			}
		}

		// Negative padding counts as none, and the bounds are clamped to the bitmap. Example:
		// width 500, content columns 40 to 300, padding 10 give left 30 and right 310, so the crop
		// starts at x 30 and is 280 wide; content at column 5 clamps left to 0.
		if (padding < 0)
			padding = 0;
		left = (left - padding) > 0 ? (left - padding) : 0;
		top = (top - padding) > 0 ? (top - padding) : 0;
		right = right + padding > bitmap.getWidth() - 1 ? bitmap.getWidth() - 1
				: right + padding;
		bottom = bottom + padding > bitmap.getHeight() - 1 ? bitmap.getHeight() - 1
				: bottom + padding;

		return Bitmap.createBitmap(bitmap, left, top, right - left,
				bottom - top);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The pen takes whatever color the group reports as checked; the branches below only move
		// the highlight ring to the chosen radio and make the other two transparent. An id
		// matching none of the three leaves the rings as they were.
		signaturePad.setPenColor(colorGroup.getCheckColor());
		if (checkedId == R.id.signature_cr_black) {
			blackRadio.setStrokeColor(ContextCompat.getColor(this,
					R.color.common_main_txt_select_color));
			redRadio.setStrokeColor(ContextCompat.getColor(this,
					android.R.color.transparent));
			blueRadio.setStrokeColor(ContextCompat.getColor(this,
					android.R.color.transparent));
		} else if (checkedId == R.id.signature_cr_red) {
			blackRadio.setStrokeColor(ContextCompat.getColor(this,
					android.R.color.transparent));
			redRadio.setStrokeColor(ContextCompat.getColor(this,
					R.color.common_main_txt_select_color));
			blueRadio.setStrokeColor(ContextCompat.getColor(this,
					android.R.color.transparent));
		} else if (checkedId == R.id.signature_cr_blue) {
			blackRadio.setStrokeColor(ContextCompat.getColor(this,
					android.R.color.transparent));
			redRadio.setStrokeColor(ContextCompat.getColor(this,
					android.R.color.transparent));
			blueRadio.setStrokeColor(ContextCompat.getColor(this,
					R.color.common_main_txt_select_color));
		}

		// Redraws the group so the new ring colors show.
		colorGroup.postInvalidate();
	}

	/**
	 * Warns that a signature cannot be changed once added; only the positive button submits, and
	 * the negative button just closes the dialog.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = "签名添加完成后<font color='#eb2c2c'>不可修改</font>，如需调整请联系 后台管理员 至后台处理";
		Spanned msg = Html.fromHtml(text);
		builder.setTitle("重要提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						submitSignature();
					}
				});
		builder.setNegativeButton("取消", null);
		builder.create().show();

	}

	// Writes a random byte substitution table as header and maps every following byte through it
	public static class ShuffledFileOutputStream extends FileOutputStream {
		/**
		 * Filled with the identity and then shuffled in the constructor; swapping only reorders
		 * values, so it stays a permutation of 0 to 255 and each output byte maps back to exactly
		 * one input byte.
		 */
		byte[] table = new byte[256];

		public ShuffledFileOutputStream(File file) throws IOException {
			super(file);

			// Each slot is swapped with a random slot, and the unseeded Random gives each file its
			// own table. The two marker bytes and the table go through super.write, which skips
			// the override below, so the header is stored unmapped ahead of all data.
			for (int i = 0; i < 256; i++) {
				table[i] = (byte) i;
			}

			Random r = new Random();
			for (int i = 0; i < table.length; i++) {
				int index = r.nextInt(256);
				byte tmp = table[i];
				table[i] = table[index];
				table[index] = tmp;
			}

			super.write(new byte[] { 0x1a, 0x2a }, 0, 2);
			super.write(table, 0, 256);
		}

		@Override
		public void write(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			// Maps each byte in the range through the table and writes the result back into the
			// caller's array before passing it on. The & 0xFF turns the signed byte into an index
			// from 0 to 255; byte -1, for example, reads table[255].
			for (int i = byteOffset; i < byteOffset + byteCount; i++) {
				buffer[i] = table[buffer[i] & 0xFF];
			}
			super.write(buffer, byteOffset, byteCount);
		}
	}

}
