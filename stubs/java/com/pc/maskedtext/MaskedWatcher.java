// Stand-in for the MaskedText library (not served by any registry): formats an EditText to a
// mask where '#' is one typed character and any other mask character is an inserted literal.
package com.pc.maskedtext;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedWatcher implements TextWatcher {
    private final EditText editText;
    private final String mask;
    private boolean onlyNumbers;
    private boolean selfChange;

    public MaskedWatcher(EditText editText, String mask) {
        this.editText = editText;
        this.mask = mask;
        editText.addTextChangedListener(this);
    }

    public void setAcceptOnlyNumbers(boolean onlyNumbers) {
        this.onlyNumbers = onlyNumbers;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) return;
        // Typed characters are everything that is not a mask literal (literals are re-inserted).
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '#' && mask.indexOf(c) >= 0) continue;
            if (onlyNumbers && !Character.isDigit(c)) continue;
            raw.append(c);
        }
        StringBuilder out = new StringBuilder();
        for (int m = 0, r = 0; m < mask.length() && r < raw.length(); m++) {
            out.append(mask.charAt(m) == '#' ? raw.charAt(r++) : mask.charAt(m));
        }
        if (out.toString().equals(s.toString())) return;
        selfChange = true;
        s.replace(0, s.length(), out);
        selfChange = false;
        editText.setSelection(s.length());
    }
}
