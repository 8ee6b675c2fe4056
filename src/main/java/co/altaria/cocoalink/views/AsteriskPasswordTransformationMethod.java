/*
 * Masks password text by showing an asterisk for every character while leaving the real text
 * unchanged. getTransformation wraps the source in a view-only CharSequence that takes its length
 * and subsequences from the source but whose charAt always returns '*'.
 */
package co.altaria.cocoalink.views;

import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PasswordCharSequence(source);
    }

    private class PasswordCharSequence implements CharSequence {
        private CharSequence mSource;

        private PasswordCharSequence(CharSequence source) {
            mSource = source;
        }

        public int length() {
            return mSource.length();
        }

        @NonNull
        public CharSequence subSequence(int start, int end) {
            // This delegates to the source, so a subsequence holds the real characters rather than
            // asterisks.
            return mSource.subSequence(start, end);
        }

        public char charAt(int index) {
            return '*';
        }
    }
}
