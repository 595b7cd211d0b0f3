/*
 * Suggests full email addresses in an AutoCompleteTextView. When the text ends with its first '@',
 * the dropdown gets the field text followed by each entry of the email string array. When there is
 * no '@' or it is the first character, the dropdown is emptied.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.weldarix.tycushotapps.R;

/**
 * 类 <code>AutoCompleteTextWatcher</code> 联想词  <br>
 *
 */
public class AutoCompleteTextWatcher implements TextWatcher {

    private Context mContext;

    /**
     * Endings loaded once from the email resource array; each one is appended to the trimmed field
     * text to form one suggestion.
     */
    private String emailArray[];

    private AutoCompleteTextView mAutoCompleteTextView;

    public AutoCompleteTextWatcher(Context context, AutoCompleteTextView autoCompleteTextView) {
        mContext = context;
        mAutoCompleteTextView = autoCompleteTextView;
        emailArray = mContext.getResources().getStringArray(R.array.email);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text changes nothing, so whatever adapter was set before stays.
        if (s.length() > 0) {
            int index = TextUtils.indexOf(s, '@');
            // TextUtils.indexOf finds the first '@'. For example "bob@" gives 3, which equals the
            // length minus one, so suggestions are built. "bob@g" leaves the current adapter in
            // place to filter.
            if (index > 0) {
                // Offer email domains when '@' is the last character
                if (index == s.length() - 1) {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.simple_dropdown_item_1line);
                    for (String arrayS : emailArray) {
                        arrayAdapter.add(mAutoCompleteTextView.getText().toString().trim() + arrayS);
                    }
                    mAutoCompleteTextView.setAdapter(arrayAdapter);
                }
            } else {
                // Clear the prompt
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.simple_dropdown_item_1line);
                mAutoCompleteTextView.setAdapter(arrayAdapter);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
