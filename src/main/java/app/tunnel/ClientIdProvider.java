/*
 * Builds a client identifier of the form "113;<version>;<sdk>" from a fixed version name and the
 * device's Android SDK level.
 */
package app.tunnel;

import android.os.Build;

public final class ClientIdProvider implements kotlin.jvm.functions.Function0 {
    @Override
    public final Object invoke() {
        int sdkInt = Build.VERSION.SDK_INT;
        StringBuilder builder = new StringBuilder();
        // Keep only letters, digits and "._-" from the version name
        for (int index = 0; index < 5; index++) {
            char ch = "0.3.8".charAt(index);
            if ('a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || '0' <= ch && ch <= '9'
                    || kotlin.text.StringsKt.contains("._-", ch, false)) {
                builder.append(ch);
            }
        }
        String raw = builder.toString();
        char[] strip = {'.', '_', '-'};
        int length = raw.length();
        int i = 0;
        // Skips leading '.', '_' and '-' characters; if every character is one of them, the result
        // becomes empty.
        while (true) {
            if (i >= length) {
                raw = "";
                break;
            }
            if (!kotlin.collections.ArraysKt.contains(strip, raw.charAt(i))) {
                raw = raw.subSequence(i, raw.length()).toString();
                break;
            }
            i++;
        }
        // Caps the version at 20 characters and falls back to "0" when nothing is left, so the
        // middle field is never empty.
        String version = kotlin.text.StringsKt.take(raw, 20);
        if (version.length() == 0) {
            version = "0";
        }
        // Example: "0.3.8" passes the filter unchanged and starts with a digit, so nothing is
        // stripped; on SDK 34 the result is "113;0.3.8;34".
        return "113;" + version + ";" + sdkInt;
    }
}
