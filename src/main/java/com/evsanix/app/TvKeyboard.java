/*
 * An on-screen keyboard for remote-control input. It pairs an EditText, whose system soft keyboard
 * is suppressed, with a four-row grid of keys that edit its text at the cursor, plus a "Concluir"
 * key. Every text change is reported to the listener's changed. submit is reached from any editor
 * action or from "Concluir". Once all rows exist, the grid keys are linked for D-pad focus by view
 * id.
 */
package com.evsanix.app;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TvKeyboard extends LinearLayout {
    interface Listener { void changed(String text); void submit(String text); }

    final EditText input;
    /**
     * Shift state. It switches both the letter labels and the case of the letters inserted.
     */
    private boolean upper;
    private final Listener listener;
    /**
     * Each letter key is tagged with its lowercase letter, so shift can relabel the key without
     * losing the original.
     */
    private final List<TextView> letters = new ArrayList<>();

    /**
     * limit caps the length through a LengthFilter. value is set before the TextWatcher is
     * attached, so the initial text never calls changed.
     */
    TvKeyboard(Context context, String hint, String value, int limit, Listener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setTag("tv_keyboard");
        input = EvsanixUi.input(context, hint, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTag("tv_keyboard_input");
        input.setId(View.generateViewId());
        // The field can take focus without opening the system keyboard, which leaves input to this
        // grid.
        input.setShowSoftInputOnFocus(false);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        input.setText(value);
        input.setSelection(input.length());
        input.setTextSize(16);
        addView(input, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(context, 44)));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TvKeyboard.this.input.getError() != null) TvKeyboard.this.input.setError(null);
                TvKeyboard.this.listener.changed(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Every editor action submits, whatever its action id. A hardware Enter reaches here on
        // both its key down and its key up, and submits once, on the up.
        input.setOnEditorActionListener((v, action, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_UP)
                TvKeyboard.this.listener.submit(TvKeyboard.this.input.getText().toString());
            return true;
        });

        // Each row holds one action key, seven letters, a spacer and three digits. So every list
        // in grid has 11 keys, and a column index means the same position in each row.
        String[] letterRows = {"abcdefg", "hijklmn", "opqrstu", "vwxyz-_"};
        String[] actions = {"⇧", "Espaço", "⌫", "Limpar"};
        String[] digits = {"123", "456", "789", "@.0"};
        List<List<TextView>> grid = new ArrayList<>();
        for (int row = 0; row < 4; row++) {
            final int actionIndex = row;
            LinearLayout keyRow = EvsanixUi.row(context);
            keyRow.setPadding(0, EvsanixUi.dp(context, 3), 0, 0);
            addView(keyRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EvsanixUi.dp(context, 36)));
            List<TextView> keys = new ArrayList<>();
            grid.add(keys);
            // The action key's behaviour depends on its row: 0 toggles shift, 1 inserts a space, 2
            // deletes backward and 3 clears the field, which calls changed with "".
            addKey(keyRow, keys, key(actions[row], () -> {
                if (actionIndex == 0) {
                    upper = !upper;
                    for (TextView letter : letters) {
                        String base = (String) letter.getTag();
                        letter.setText(upper ? base.toUpperCase(Locale.ROOT) : base);
                    }
                } else if (actionIndex == 1) insert(" ");
                else if (actionIndex == 2) backspace();
                else this.input.setText("");
            }), 1.6f);
            for (char source : letterRows[row].toCharArray()) {
                String letter = String.valueOf(source);
                TextView button = key(letter, () -> insert(upper ? letter.toUpperCase(Locale.ROOT) : letter));
                button.setTag(letter);
                letters.add(button);
                addKey(keyRow, keys, button, 1f);
            }
            // The spacer is not added to keys, so left and right focus jumps straight from the
            // last letter to the first digit.
            keyRow.addView(new View(context), new LayoutParams(EvsanixUi.dp(context, 7), 1));
            for (char digit : digits[row].toCharArray()) {
                String text = String.valueOf(digit);
                addKey(keyRow, keys, key(text, () -> insert(text)), 1f);
            }
        }
        // Wire D-pad focus between neighbouring keys of the grid.
        for (int row = 0; row < grid.size(); row++) {
            List<TextView> keys = grid.get(row);
            for (int column = 0; column < keys.size(); column++) {
                TextView key = keys.get(column);
                // The first and last keys of a row point to themselves, so moving past either edge
                // keeps focus in place.
                key.setNextFocusLeftId(keys.get(Math.max(0, column - 1)).getId());
                key.setNextFocusRightId(keys.get(Math.min(keys.size() - 1, column + 1)).getId());
                // Up from the first row returns to the text field.
                int up = row > 0 ? grid.get(row - 1).get(Math.min(column, grid.get(row - 1).size() - 1)).getId()
                        : input.getId();
                key.setNextFocusUpId(up);
                // The last row sets no down target, so the default focus search decides where
                // focus goes from there.
                if (row + 1 < grid.size()) key.setNextFocusDownId(
                        grid.get(row + 1).get(Math.min(column, grid.get(row + 1).size() - 1)).getId());
            }
        }
        TextView done = key("Concluir", () -> this.listener.submit(this.input.getText().toString()));
        done.setTag("tv_keyboard_submit");
        LayoutParams doneParams = new LayoutParams(EvsanixUi.dp(context, 112), EvsanixUi.dp(context, 34));
        doneParams.topMargin = EvsanixUi.dp(context, 8);
        doneParams.gravity = Gravity.RIGHT;
        addView(done, doneParams);
    }

    private TextView key(String label, Runnable action) {
        TextView button = EvsanixUi.text(getContext(), label, 13, EvsanixUi.WHITE, false);
        // The focus wiring refers to keys by id, so each key needs a generated one.
        button.setId(View.generateViewId());
        button.setGravity(Gravity.CENTER);
        button.setBackground(EvsanixUi.round(getContext(), 0xff383873, 4, true));
        EvsanixUi.remoteTarget(button, 4);
        button.setClickable(true);
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void addKey(LinearLayout row, List<TextView> keys, TextView key, float weight) {
        LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        params.rightMargin = EvsanixUi.dp(getContext(), 3);
        row.addView(key, params);
        keys.add(key);
    }
    /**
     * Replaces the selection with value, or inserts at the cursor when nothing is selected. A -1
     * bound is clamped to 0 and reversed bounds are ordered. With "abc" and the cursor at 3,
     * insert("d") gives "abcd".
     */
    private void insert(String value) {
        int start = Math.max(0, input.getSelectionStart()), end = Math.max(0, input.getSelectionEnd());
        input.getText().replace(Math.min(start, end), Math.max(start, end), value);
    }

    /**
     * Deletes the selection if there is one, otherwise one code point before the cursor. So with
     * "a" plus a two-unit emoji and the cursor at 3, prior is 1 and both units go in one press.
     */
    private void backspace() {
        int start = Math.max(0, input.getSelectionStart()), end = Math.max(0, input.getSelectionEnd());
        if (start != end) {
            input.getText().delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (start <= 0) return;
        int prior = Character.offsetByCodePoints(input.getText(), start, -1);
        input.getText().delete(prior, start);
    }
}
