// Stand-in for the Emojicon library (io.github.rockerhieu.emojicon), which no registry serves:
// typing a picked emoji into an edit text, and deleting back over one.
package io.github.rockerhieu.emojicon;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

public final class EmojiconsFragment {

    /** Implemented by the activity that gets backspace taps from the emoji grid. */
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private EmojiconsFragment() {
    }

    /** Replaces the selection (or inserts at the cursor) with the emoji. */
    public static void input(EditText editText, Emojicon emojicon) {
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /** Deletes the selection, or the one character (a whole emoji too) before the cursor. */
    public static void backspace(EditText editText) {
        Editable text = editText.getText();
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (start < 0) {
            return;
        }
        if (start == end) {
            if (start == 0) {
                return;
            }
            start = Character.offsetByCodePoints(text, end, -1);
        }
        text.delete(start, end);
    }
}
