// Stand-in for the Emojicon library (io.github.rockerhieu.emojicon), which no registry serves:
// a grid of emoji with a backspace key at the end. A tapped emoji goes to the parent fragment
// or the activity as OnEmojiconClickedListener; backspace to OnEmojiconBackspaceClickedListener.
package io.github.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment extends Fragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private static final String BACKSPACE = "\u232b";

    /**
     * A grid of the given number of columns showing the emoji, or the emoticons block
     * (U+1F600 to U+1F64F) when null. The emoji are always drawn by the system font, so
     * useSystemDefault changes nothing here.
     */
    public static EmojiconGridFragment a(int columns, Emojicon[] emojicons, boolean useSystemDefault) {
        EmojiconGridFragment fragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        args.putInt("columns", columns);
        ArrayList<String> list = new ArrayList<>();
        if (emojicons == null) {
            for (int cp = 0x1F600; cp <= 0x1F64F; cp++) {
                list.add(new String(Character.toChars(cp)));
            }
        } else {
            for (Emojicon emojicon : emojicons) {
                list.add(emojicon.getEmoji());
            }
        }
        args.putStringArrayList("emojis", list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<String> cells = new ArrayList<>(getArguments().getStringArrayList("emojis"));
        cells.add(BACKSPACE);
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(getArguments().getInt("columns"));
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, cells) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, convertView, parent);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object host = getParentFragment() != null ? getParentFragment() : getActivity();
                Object activity = getActivity();
                if (position == cells.size() - 1) {
                    Object target = host instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener ? host : activity;
                    if (target instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
                        ((EmojiconsFragment.OnEmojiconBackspaceClickedListener) target).onEmojiconBackspaceClicked(view);
                    }
                } else {
                    Object target = host instanceof OnEmojiconClickedListener ? host : activity;
                    if (target instanceof OnEmojiconClickedListener) {
                        ((OnEmojiconClickedListener) target).onEmojiconClicked(new Emojicon(cells.get(position)));
                    }
                }
            }
        });
        return grid;
    }
}
