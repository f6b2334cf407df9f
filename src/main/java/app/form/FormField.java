/*
 * Wraps one form row (tag icon, text input, underline, error label and an optional eye icon) and
 * configures it for a given field type. setup() must run first: it stores the type that validate()
 * later passes to FormValidator and attaches the focus, editor-action and text listeners. Focus
 * changes and every edit go through applyFocusStyle(). Gaining focus or typing tints the row and
 * hides the error, while losing focus clears the tint and can trigger validation. Length limits
 * set through setLengthLimits() are only read when validate() runs.
 */
package app.form;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenex.nubo.R;

import app.device.ColorResolver;
import app.device.FormValidator;

public class FormField {

    private EditText inputField;
    private View underline;
    private TextView errorLabel;
    /**
     * Only made visible and clickable for PASSWORD_FIELD; its selected state records whether the
     * password is currently shown in plain text.
     */
    private ImageView eyeIcon;
    private ImageView tagIcon;

    private FormValidator.FieldType fieldType;
    /**
     * These defaults impose no length limit and an empty error text until setLengthLimits()
     * replaces them.
     */
    private int minLength = 0;
    private int maxLength = Integer.MAX_VALUE;
    private String errorText = "";

    public FormField(ImageView tag, EditText field, View underline, TextView error, ImageView eye) {
        this.tagIcon = tag;
        this.inputField = field;
        this.underline = underline;
        this.errorLabel = error;
        this.eyeIcon = eye;
    }

    /**
     * Used by the text watcher to force the focused style with validation turned off.
     */
    public static void updateFocusState(final FormField field, final boolean isFocused, boolean validateOnFocusChanged) {
        field.applyFocusStyle(isFocused, validateOnFocusChanged);
    }

    private void onEyeClick(final View v) {
        togglePasswordVisibility();
    }

    private void onFocusChanged(final boolean validateOnFocusLost, final View view, final boolean hasFocus) {
        applyFocusStyle(hasFocus, validateOnFocusLost);
    }

    private void togglePasswordVisibility() {
        // Selected means the text is currently visible, so a selected icon switches back to
        // masking. Starting unselected, a click applies HideReturns (plain text) and marks the
        // icon selected.
        final boolean isSelected = eyeIcon.isSelected();
        inputField.setTransformationMethod(isSelected ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
        // Keeps the caret after the last character once the transformation has changed.
        inputField.setSelection(inputField.length());
        eyeIcon.setSelected(!isSelected);
    }

    private void applyFocusStyle(final boolean hasFocus, final boolean validateOnFocusChanged) {
        if (hasFocus) {
            final int color = ColorResolver.getColor(R.color.light);
            tagIcon.setColorFilter(color);
            underline.setBackgroundColor(color);
            underline.invalidate();
            // INVISIBLE rather than GONE keeps the label's space, so the row does not shift in
            // height.
            errorLabel.setVisibility(View.INVISIBLE);
        } else {
            // Only the tag tint is cleared here; the underline keeps whatever colour it already
            // has unless validation restyles it.
            tagIcon.clearColorFilter();

            if (validateOnFocusChanged) {
                validate();
            }
        }
    }

    public String getText() {
        // Trimmed, so input made only of whitespace comes back as an empty string.
        return inputField.getText().toString().trim();
    }

    /**
     * Focus and editor-action listeners are replaced on each call, but addTextChangedListener adds
     * another watcher, so calling setup twice doubles the text-change handling.
     */
    public void setup(final FormValidator.FieldType fieldType, final boolean validateOnFocusLost, final Runnable onDoneRunnable) {
        this.fieldType = fieldType;

        // A null fieldType throws NullPointerException in this switch. Types not handled here keep
        // the icon and input type from the layout, and only PASSWORD_FIELD shows the eye icon.
        switch (fieldType) {
            case PASSWORD_FIELD:
                tagIcon.setImageResource(R.drawable.pw_input);
                inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // A password input type can switch the field to a monospace font; resetting to
                // DEFAULT keeps it matching the other fields.
                inputField.setTypeface(Typeface.DEFAULT);
                eyeIcon.setVisibility(View.VISIBLE);
                eyeIcon.setOnClickListener(this::onEyeClick);
                break;
            case EMAIL_FIELD:
                tagIcon.setImageResource(R.drawable.mail_input);
                inputField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                break;
            case NAME_FIELD:
                tagIcon.setImageResource(R.drawable.name_input);
                inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                break;
            case PHONE_FIELD:
                tagIcon.setImageResource(R.drawable.ic_contact_phone_tag);
                inputField.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case COMPANY_NAME_FIELD:
                tagIcon.setImageResource(R.drawable.ic_company_tag);
                inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                break;
        }

        inputField.setOnFocusChangeListener((view, hasFocus) -> onFocusChanged(validateOnFocusLost, view, hasFocus));

        inputField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onDoneRunnable.run();
            } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                onDoneRunnable.run();
            }

            // event is not consumed
            return false;
        });

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Any edit reapplies the focused style with validation off, which hides an error
                // the user has started to correct.
                updateFocusState(FormField.this, true, false);
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
    }

    public boolean validate() {
        // Returns FormValidator's verdict for the current type, limits and error text; any
        // restyling of the label or underline happens inside that call.
        return FormValidator.validate(fieldType, inputField, underline, errorLabel, minLength, maxLength, errorText);
    }

    /**
     * Shows a caller-supplied message and error underline without running validation.
     */
    public void showError(final String message) {
        errorLabel.setText(message);
        errorLabel.setVisibility(View.VISIBLE);
        FormValidator.setUnderlineError(underline);
    }

    /**
     * The new limits take effect on the next validate() call, not immediately.
     */
    public void setLengthLimits(int minLength, int maxLength, String errorText) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.errorText = errorText;
    }
}
