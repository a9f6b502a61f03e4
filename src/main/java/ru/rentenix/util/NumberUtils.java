package ru.rentenix.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NumberUtils {

    /**
     * Codes start well above 123, the code the Play services error dialog uses, and the support
     * library's FragmentActivity accepts only the lower 16 bits.
     */
    private static final int FIRST_REQUEST_CODE = 1000;

    private static final AtomicInteger nextRequestCode = new AtomicInteger(FIRST_REQUEST_CODE);

    /**
     * Returns a request code no other call in this process has returned. The screens keep theirs
     * in static final fields, so the codes are handed out once per class load.
     */
    public static int generateNextRequestCode() {
        return nextRequestCode.getAndIncrement();
    }
}
