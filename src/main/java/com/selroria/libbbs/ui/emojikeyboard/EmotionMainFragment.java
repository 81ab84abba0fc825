/*
 * Fragment for the input panel under a topic or comment editor, with an emoji toggle, add-photo
 * and take-photo buttons, and an emoji grid. The host must call setInputView and setEditText
 * before the view is created, because onCreateView passes both into EmojiKeyboard. Photo clicks go
 * to OnPanelActionListener. Switching between emoji and keyboard is left to EmojiKeyboard, whose
 * callbacks swap the toggle icon.
 */
package com.selroria.libbbs.ui.emojikeyboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selroria.libbbs.R;
import com.selroria.mobileui.fragment.LbBaseFragment;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconGridFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论、话题里面的表情面板
 */
public class EmotionMainFragment extends LbBaseFragment {
    private OnPanelActionListener listener;
    private EmojiKeyboard keyboardHelper;
    private EditText editText;
    private View inputView;
    private ImageView emojiButton, addPhotoButton, takePhotoButton;
    private FrameLayout emojiconsLayout;
    private int selectedIndex = 0;
    private boolean isPanelVisible = true;
    public interface OnPanelActionListener {
        void onAddPhoto();
        void onTakePhoto();
    }

    public void setListener(OnPanelActionListener listener) {
        this.listener = listener;
    }

    public static EmotionMainFragment newInstance() {
        Bundle args = new Bundle();

        EmotionMainFragment fragment = new EmotionMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    List<Fragment> fragments = new ArrayList<>();

    public void setInputView(View contentView) {
        this.inputView = contentView;
    }

    public void setEditText(EmojiconEditText editText) {
        this.editText = editText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: initViews finds the views that initPanel hands to EmojiKeyboard.
        View rootView = inflater.inflate(R.layout.fragment_topic_input_panel, container, false);
        initViews(rootView);
        initPanel();
        initData();
        initListeners();
        return rootView;
    }

    /**
     * find views
     */
    private void initViews(View rootView) {
        emojiButton = (ImageView) rootView.findViewById(R.id.iv_emoji);
        addPhotoButton = (ImageView) rootView.findViewById(R.id.iv_addphoto);
        takePhotoButton = (ImageView) rootView.findViewById(R.id.iv_takephoto);
        emojiconsLayout = (FrameLayout) rootView.findViewById(R.id.emojicons);
    }

    protected void initPanel() {
        showEmojiGrid();
        // setPanel comes before setEditText because the keyboard callbacks registered there use
        // the panel.
        keyboardHelper = EmojiKeyboard.from(getActivity())
                .setPanel(emojiconsLayout)
                .setContentView(inputView)
                .setEditText(editText)
                .bindToggle(emojiButton)
                .setListener(new EmojiKeyboard.OnKeyboardStateListener() {

                    @Override
                    public void onKeyboardShown() {
                        // The icon shows the mode the toggle will switch to: emoji while the
                        // keyboard is up, keyboard while the panel is up.
                        emojiButton.setImageResource(R.drawable.iv_emoji_selector);
                    }

                    @Override
                    public void onPanelShown() {
                        emojiButton.setImageResource(R.drawable.iv_keyboard_selector);
                    }
                }).build();

        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when no listener has been set.
                if (listener != null)
                    listener.onAddPhoto();
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTakePhoto();
            }
        });
    }

    private void showEmojiGrid() {
        EmojiconGridFragment fragment = EmojiconGridFragment.a(6, null, false);
        // replace, rather than add, puts exactly one grid in the emojicons container each time the
        // view is created.
        getChildFragmentManager().beginTransaction().replace(R.id.emojicons, fragment).commit();
    }

    protected void initData() {
    }

    protected void initListeners() {
    }

    public boolean isEmotionShown() {
        // The null check covers calls made before onCreateView. isShown also requires every
        // ancestor to be visible.
        return emojiconsLayout != null && emojiconsLayout.isShown();
    }

    public void hideEmotion() {
        if (emojiconsLayout != null) {
            // Hides the panel directly without going through EmojiKeyboard, so the keyboard is not
            // brought back. The icon is reset to emoji.
            emojiconsLayout.setVisibility(View.GONE);
            emojiButton.setImageResource(R.drawable.iv_emoji_selector);
        }
    }
}
