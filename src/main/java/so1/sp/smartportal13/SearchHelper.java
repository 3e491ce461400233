/*
 * Wires an EditText to a clear button. The button is visible only while the box has text, tapping
 * it empties the box, and every text change is forwarded to an optional listener.
 */
package so1.sp.smartportal13;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * Search box helper: passes each change on, and shows the clear button while there is text.
 */
public class SearchHelper {
    public interface OnAfterTextChangedListener {
        void onAfterTextChanged(Editable s);
    }

    EditText edtSearch;
    ImageButton btnClear;
    OnAfterTextChangedListener listener;

    public SearchHelper(EditText edit, ImageButton clear) {
        edtSearch = edit;
        btnClear = clear;
        // Set once here, since the watcher reacts only to later changes.
        btnClear.setVisibility(edtSearch.length() > 0 ? View.VISIBLE : View.GONE);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through afterTextChanged too, which hides the button and tells the
                // listener.
                edtSearch.setText("");
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // No listener until setOnAfterTextChangedListener is called; changes before then
                // only update the button.
                if (listener != null) listener.onAfterTextChanged(s);
            }
        });
    }

    public void setOnAfterTextChangedListener(OnAfterTextChangedListener l) {
        listener = l;
    }
}
