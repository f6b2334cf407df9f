package app.device;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenex.nubo.R;

/**
 * Checks form fields and marks the ones in error: the underline turns red and the error text shows.
 */
public final class FormValidator {

    public enum FieldType {
        PASSWORD_FIELD,
        EMAIL_FIELD,
        NAME_FIELD,
        PHONE_FIELD,
        COMPANY_NAME_FIELD
    }

    private FormValidator() {
    }

    public static void setUnderlineError(View underline) {
        underline.setBackgroundColor(underline.getContext().getResources().getColor(R.color.error_red));
    }

    public static void clearUnderlineError(View underline) {
        underline.setBackgroundColor(underline.getContext().getResources().getColor(R.color.cool_gray));
    }

    /**
     * A name holds letters, digits, spaces and . - _ ' only, and not only spaces.
     */
    public static boolean isValidName(String name) {
        return name.trim().length() > 0 && name.matches("[\\p{L}\\p{N} .'_-]+");
    }

    /**
     * @return the error text for the value, or 0 when it is valid
     */
    private static int check(FieldType type, String value, boolean optional, int minLength, int maxLength) {
        if (value.isEmpty()) {
            return optional ? 0 : R.string.FieldRequired;
        }
        if (value.length() < minLength) {
            return R.string.FieldTooShort;
        }
        if (value.length() > maxLength) {
            return R.string.FieldTooLong;
        }
        if (type == FieldType.EMAIL_FIELD && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            return R.string.InvalidEmail;
        }
        if (type == FieldType.PHONE_FIELD && !Patterns.PHONE.matcher(value).matches()) {
            return R.string.InvalidPhone;
        }
        return 0;
    }

    /**
     * Marks the field when its value is not valid for its type; a matchField must hold the same
     * value.
     */
    public static boolean validate(Context context, EditText field, EditText matchField, View underline,
                                   TextView error, FieldType type, boolean optional, int minLength) {
        return validateField(context, field, matchField, underline, error, type, optional, minLength, Integer.MAX_VALUE);
    }

    /**
     * As validate, with a longest length too.
     */
    public static boolean validateField(Context context, EditText field, EditText matchField, View underline,
                                        TextView error, FieldType type, boolean optional, int minLength, int maxLength) {
        String value = field.getText().toString().trim();
        int message = check(type, value, optional, minLength, maxLength);
        if (message == 0 && matchField != null && !value.equals(matchField.getText().toString().trim())) {
            message = R.string.FieldsDoNotMatch;
        }
        if (message == 0) {
            clearUnderlineError(underline);
            error.setVisibility(View.INVISIBLE);
            return true;
        }
        setUnderlineError(underline);
        error.setText(context.getString(message));
        error.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Marks the field when its value is not valid for its type, or when its length is outside
     * minLength..maxLength, which shows lengthError.
     */
    public static boolean validate(FieldType type, EditText field, View underline, TextView error,
                                   int minLength, int maxLength, String lengthError) {
        String value = field.getText().toString().trim();
        int message = check(type, value, false, 0, Integer.MAX_VALUE);
        String text = message == 0 ? null : field.getContext().getString(message);
        if (text == null && (value.length() < minLength || value.length() > maxLength)) {
            text = lengthError;
        }
        if (text == null) {
            clearUnderlineError(underline);
            error.setVisibility(View.INVISIBLE);
            return true;
        }
        setUnderlineError(underline);
        error.setText(text);
        error.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Highlights the field's tag while it has focus, and checks a filled field when it loses it.
     */
    public static void onFocusChanged(Context context, boolean hasFocus, FieldType type, ImageView tag,
                                      EditText field, View underline, TextView error, EditText matchField,
                                      int flags) {
        updateFieldState(context, hasFocus, type, tag, field, underline, error, matchField, 0, Integer.MAX_VALUE);
    }

    /**
     * As onFocusChanged, for a field of minLength to maxLength characters; the tag may be null.
     */
    public static void updateFieldState(Context context, boolean hasFocus, FieldType type, ImageView tag,
                                        EditText field, View underline, TextView error, EditText matchField,
                                        int minLength, int maxLength) {
        if (tag != null) {
            tag.setSelected(hasFocus);
        }
        if (!hasFocus && field.length() > 0) {
            validateField(context, field, matchField, underline, error, type, false, minLength, maxLength);
        }
    }
}
