/*
 * Renders the settings list, where each SettingItem's menuId decides which controls a row shows.
 * menuId 5 gets its own layout with a seek bar for the non-Wi-Fi download limit, while every other
 * item shares one layout with a toggle button, a toggle image, a read indicator and a second text.
 * The GPS switch writes straight to AppPrefs; the no-disturb image and the limit seek bar report
 * to listeners set through the two setters. The GPS and no-disturb actions also call collectLog,
 * which binds a join point from the static part built in the static initializer and passes it to
 * AccountLogGroup.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.AccountLogGroup;
import com.selroria.bimview4phone.ui.activity.SettingActivity.SettingItem;
import com.selroria.bimview4phone.ui.view.SelectedToggleBtn;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

public class SettingAdapter extends BaseAdapter {

  private final LayoutInflater inflater;

  private final Context context;

  private List<SettingItem> settingItems;

  private OnDownloadLimitListener downloadLimitListener;

  private OnNoDisturbListener noDisturbListener;

  public void setDownloadLimitListener(OnDownloadLimitListener downloadLimitListener) {
    this.downloadLimitListener = downloadLimitListener;
  }

  public void setNoDisturbListener(OnNoDisturbListener noDisturbListener) {
    this.noDisturbListener = noDisturbListener;
  }

  public SettingAdapter(Context context, List<SettingItem>
      settingItems) {
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.settingItems = settingItems;
  }

  @Override
  public int getCount() {
    // If settingItems is null or size() throws, the failure is logged and the list shows zero
    // rows.
    int num = 0;

    try {

      num = settingItems.size();
    } catch (Exception e) {
      //print log
      Logger.error("jordan", "getCount failed！", e);
    }
    return num;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    // menuId 5 maps to type 1 and every other item maps to type 0, including a null entry.
    SettingItem settingItem = settingItems.get(position);
    if (settingItem != null) {
      switch (settingItem.menuId) {
        case 5:
          return 1;

        default:
          break;
      }
    }
    return 0;
  }

  @Override
  public Object getItem(int position) {
    // An out-of-range position returns null instead of throwing.
    if (position < 0 || position >= settingItems.size()) {
      return null;
    }
    return settingItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // The item is read before inflation because its menuId chooses the confirm-dialog text when a
    // type-0 view is first built.
    SettingItem settingItem = settingItems.get(position);
    if (convertView == null) {
      holder = new ViewHolder();
      //如果为“下载数据大小限制”，则特殊处理
      if (getItemViewType(position) == 1) {
        convertView = inflater.inflate(R.layout.account_set_list_item_nowify_file_download_limit, null);
        holder.nameView = (TextView) convertView.findViewById(R.id.account_set_list_function_name);
        holder.secondTextView = (TextView) convertView.findViewById(R.id.account_set_list_second_text);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
      } else {
        convertView = inflater.inflate(R.layout.account_set_list_item, null);
        holder.nameView = (TextView) convertView.findViewById(R.id.account_set_list_function_name);
        holder.secondTextView = (TextView) convertView.findViewById(R.id.account_set_list_second_text);
        holder.readIndicator = convertView.findViewById(R.id.v_item_isRead);
        holder.toggleImage = (ImageView) convertView.findViewById(R.id.toggle_btn);
        holder.toggleBtn = (SelectedToggleBtn) convertView.findViewById(R.id.account_set_list_toggle_btn);
        // This runs only when a view is first inflated, not when a recycled view is rebound.
        if (settingItem.menuId == 4) {
          holder.toggleBtn.setConfirmDialog(false, "确认关闭", "星桥 可以根据您的当前位置为您快速定位项目部");
        } else if (settingItem.menuId == 10) {
          holder.toggleBtn.setConfirmDialog(true, "确认关闭？", "你将收不到任何协作提醒");
        }
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.nameView.setText(settingItem.title);

    // An id with no case below leaves the row's control visibility as inflated or as last bound.
    switch (settingItem.menuId) {
      // These are plain navigation rows that show only the title.
      case 6:
      case 7:
      case 9:
        holder.toggleImage.setVisibility(View.GONE);
        holder.readIndicator.setVisibility(View.GONE);
        holder.secondTextView.setVisibility(View.INVISIBLE);
        holder.toggleBtn.setVisibility(View.INVISIBLE);
        break;
      case 4: // open gps button
        holder.toggleImage.setVisibility(View.GONE);
        holder.readIndicator.setVisibility(View.GONE);
        holder.secondTextView.setVisibility(View.INVISIBLE);
        holder.toggleBtn.setVisibility(View.VISIBLE);
        // The checked state is synced from AppPrefs before this bind's listener is attached, so
        // the sync does not go through the new listener.
        holder.toggleBtn.setChecked(AppPrefs.isGpsButtonEnabled());
        holder.toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            AppPrefs.setGpsButtonEnabled(isChecked);
            // Operations without a size log -1.
            collectLog(ProjectLogService.OperationType.GPS_SWITCH.getLabel(), -1);
          }
        });
        break;
      case 8: // check version
        holder.toggleImage.setVisibility(View.GONE);
        // The value must be a non-null Boolean, because unboxing it decides whether the
        // new-version dot shows.
        Boolean isNewVersion = (Boolean) settingItem.value;
        holder.secondTextView.setTextColor(Color.WHITE);
        holder.secondTextView.setBackgroundDrawable(null);
        holder.secondTextView.setText("v" + AppPackageUtils.getPackageName());
        holder.secondTextView.setTextColor(Color.BLACK);
        holder.readIndicator.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);
        holder.secondTextView.setVisibility(View.VISIBLE);
        holder.toggleBtn.setVisibility(View.INVISIBLE);
        break;
      case 2:
        // the second text shows the item's value when there is one
        boolean hasValue = settingItem.value != null && ((String) settingItem.value).length() > 0;
        holder.readIndicator.setVisibility(View.GONE);
        holder.secondTextView.setTextColor(Color.BLACK);
        holder.secondTextView.setText(hasValue ? (String) settingItem.value : "");
        holder.secondTextView.setVisibility(hasValue ? View.VISIBLE : View.INVISIBLE);
        holder.secondTextView.setBackgroundDrawable(null);
        holder.toggleBtn.setVisibility(View.INVISIBLE);
        holder.toggleImage.setVisibility(View.GONE);
        break;
      case 10: // no disturb
        holder.readIndicator.setVisibility(View.GONE);
        holder.secondTextView.setVisibility(View.INVISIBLE);
        // The value must be non-null and is compared with the text "true".
        boolean noDisturb = settingItem.value.equals("true");
        holder.toggleBtn.setVisibility(View.GONE);
        holder.toggleImage.setVisibility(View.VISIBLE);
        // The image shows only the bound value; a tap does not flip it, so it changes only when
        // the row is bound again with a new value.
        holder.toggleImage.setImageResource(noDisturb ? R.drawable.toggle_button_open
            : R.drawable.toggle_button_close);
        holder.toggleImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // This is called without a null check, so the no-disturb listener must be set before
            // the row can be tapped.
            noDisturbListener.onNoDisturbToggled();
            collectLog(ProjectLogService.OperationType.NO_DISTURB.getLabel(), -1);
          }
        });
        break;
      case 5: // no wifi download limit
        // The stored limit is used directly as the seek bar progress on a 0 to 25 scale. A limit
        // of 0 reads "始终" (always), 1 to 20 reads ">NM", and 21 to 25 reads "永不" (never). For
        // example, a stored 8 shows ">8M".
        int sizeLimit = AppPrefs.getNoWifiFileLimitSize();
        holder.seekBar.setMax(25);
        holder.seekBar.setProgress(sizeLimit);
        if (sizeLimit == 0) {
          holder.secondTextView.setText("始终");
        } else {
          holder.secondTextView.setText(sizeLimit > 20 ? "永不" : String.format(">%dM", sizeLimit));
        }
        final int pos = position;
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are reported, so the setProgress call during binding does not fire
            // the listener. The label is not updated here.
            if (downloadLimitListener != null && fromUser) {
              downloadLimitListener.onDownloadLimitChanged(pos, progress);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        break;
    }
    return convertView;
  }

  private class ViewHolder {
    TextView nameView;
    TextView secondTextView;
    SelectedToggleBtn toggleBtn;
    ImageView toggleImage;
    View readIndicator;
    SeekBar seekBar;
  }

  private static JoinPoint.StaticPart joinPoint;

  static {
    // The join-point static part must exist before any collectLog call, and running the setup in
    // the static initializer guarantees that.
    initJoinPoints();
  }

  private static void initJoinPoints() {
    // Describes the execution of collectLog, with its String and long parameters and void return,
    // so that each call can bind a join point to it.
    Factory jpf = new Factory("SettingAdapter.java", SettingAdapter.class);
    joinPoint =
        jpf.makeSJP("method-execution",
            jpf
                .makeMethodSig(
                    "2",
                    "collectLog",
                    "com.selroria.bimview4phone.ui.adapter.SettingAdapter",
                    "java.lang.String:long",
                    "function:size",
                    "",
                    "void"), 260);
  }

  private void collectLog(String opType, long size) {
    // The adapter is used as both this and target, and the long size is boxed for the join point's
    // argument list.
    JoinPoint joinPointBinding =
        Factory.makeJP(joinPoint, this, this, opType, Conversions.longObject(size));
    // The raw opType and size are passed alongside the join point.
    AccountLogGroup.getInstance().logSizedOperation(joinPointBinding, opType, size);
  }

  public interface OnNoDisturbListener {
    void onNoDisturbToggled();
  }

  public interface OnDownloadLimitListener {
    /**
     * limit is the seek bar progress, from 0 to 25; position is the row that produced it.
     */
    void onDownloadLimitChanged(int position, int limit);
  }
}
