/*
 * Reformats a date field as the user types, inserting dashes so digits become YYYY-MM-DD and
 * removing a trailing dash left after a deletion. Only afterTextChanged acts; each change it makes
 * to the Editable runs the watcher again, and the patterns are chosen so that the changed text
 * matches none of them.
 */
package com.talvevik.beep.util;

import android.text.Editable;
import android.text.TextWatcher;

// YYYY-MM-DD 와 같은 포맷 만들기 위한, expiration date.
public class ExpirationTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String input = s.toString();

        // 끝에 남은 '-' 는 지운다 (예: 2018-1 에서 1 을 지웠을 때)
        if (input.matches("\\d{4}+-") || input.matches("\\d{4}+-\\d{2}+-")) {
            s.delete(s.length() - 1, s.length());
        } else {
            // 입력 중 '-' 자동 삽입
            // 20181 -> 2018-1, 2018-113 -> 2018-11-3, 20181103 -> 2018-11-03
            if (input.matches("\\d{5}+")) {
                s.insert(s.length() - 1, "-");

            } else if (s.length() == 8 && input.matches("\\d{4}+-\\d{3}")) {
                s.insert(s.length() - 1, "-");

            } else if (input.matches("\\d{8}+")) {
                // Eight plain digits, such as pasted "20181103": the first dash at index 4 shifts
                // the month right by one, so the second dash goes at 7 rather than 6, giving
                // "2018-11-03".
                s.insert(4, "-");
                s.insert(7, "-");
            }
        }
    }
}
