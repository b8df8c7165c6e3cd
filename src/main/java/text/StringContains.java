package text;

import kotlin.text.StringsKt;

/** Kotlin's String.take and isBlank for the Java adapters. */
public final class StringContains {
    public static String take(int n, String s) { return StringsKt.take(s, n); }

    public static boolean isBlank(String s) { return StringsKt.isBlank(s); }
}
